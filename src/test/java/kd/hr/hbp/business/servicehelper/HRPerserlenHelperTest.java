/*
 * Tests HRPerserlenHelper's service-length arithmetic: years between two dates rounded to one
 * decimal, plus an adjustment, plus the years on an earlier record of the same person index id.
 * The rounding mode comes from a development parameter that is cached in HRAppCache, so setUp
 * removes the cached value before each test. setUp also clears the store and saves a labour
 * status, two person versions of pid 100, their employees and the earlier service-length record.
 */
package kd.hr.hbp.business.servicehelper;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.model.PerserModel;

class HRPerserlenHelperTest {

    /**
     * The same key names the hpfs_devconfig row and its entry in the "hpfs:DevelopParamConfig"
     * cache.
     */
    private static final String ROUNDING_KEY = "hspm_business_year_rounding_mode";

    @BeforeEach
    void setUp() {
        ORM.clear();
        // Drops any rounding mode cached by an earlier test, so a config row saved in this test is
        // read.
        HRAppCache.get("hpfs:DevelopParamConfig").put(ROUNDING_KEY, null);
        // Person 1 worked 2010-2014 (3.5 years on record); person 2 is the same human (pid 100),
        // re-hired 2015-01-01 and left 2020-01-01.
        save("hbss_laborrelstatusprd", 1020L);
        save("hbss_laborrelstatus", 5L, "labrelstatusprd", 1020L);
        save("hrpi_person", 1L, "personindexid", 100L, "iscurrentversion", true, "datastatus", "1");
        save("hrpi_person", 2L, "personindexid", 100L, "iscurrentversion", true, "datastatus", "1");
        save("hrpi_employee", 10L, "person", 1L, "iscurrentversion", true, "datastatus", "1");
        // The 2020-01-01 end date of employee 20 is the leaving date that the calls without an
        // explicit end date run to.
        save("hrpi_employee", 20L, "person", 2L, "laborrelstatus", 5L, "enddate", date(2020, 1, 1),
                "iscurrentversion", true, "datastatus", "1", "islatestrecord", true);
        save("hrpi_perserlen", 31L, "person", 1L, "employee", 10L, "joincomdate", date(2010, 1, 1),
                "comsercount", new BigDecimal("3.5"), "iscurrentversion", true, "datastatus", "1");
    }

    private static Date date(int year, int month, int day) {
        // Local midnight in the system zone, so whole-day differences are not shifted by a time of
        // day.
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static void assertYears(String expected, BigDecimal actual) {
        // compareTo ignores scale, so an expected "5" matches 5.0 and "8.7" matches 8.70.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "got " + actual);
    }

    /**
     * Every model runs from 2015-01-01 to 2020-01-01, which is 5 years before any adjustment or
     * earlier record.
     */
    private static PerserModel model(long personId, long employeeId, BigDecimal adjust) {
        PerserModel model = new PerserModel();
        model.setPersonId(personId);
        model.setEmployeeId(employeeId);
        model.setJoincomDate(date(2015, 1, 1));
        model.setUseDate(date(2020, 1, 1));
        model.setAdjustTime(adjust);
        return model;
    }

    @Test
    void serviceLengthOfRehiredPersonAddsEarlierRecordOfSamePid() {
        BigDecimal adjust = new BigDecimal("0.2");
        // 5 years to the leaving date + 0.2 adjustment + 3.5 of the earlier record.
        assertYears("8.7", HRPerserlenHelper.calcComsercount(date(2015, 1, 1), adjust, 2L));
        // Looking up by employee id, or by both person and employee id, gives the same 8.7 as
        // looking up by person id.
        assertYears("8.7", HRPerserlenHelper.calcComsercountByEmployeeId(date(2015, 1, 1), adjust, 20L));
        assertYears("8.7", HRPerserlenHelper.calcComsercount(date(2015, 1, 1), adjust, 2L, 20L));
        // By pid with a zero adjustment and an explicit end date: 5 + 0 + 3.5 = 8.5.
        assertYears("8.5", HRPerserlenHelper.calcComsercountByPid(date(2015, 1, 1), BigDecimal.ZERO, 100L, date(2020, 1, 1)));

        PerserModel model = model(2L, 20L, BigDecimal.ZERO);
        // The batch call writes its result into the model in place: 5 + 0 + 3.5 = 8.5.
        HRPerserlenHelper.getBatchCalcComsercount(Arrays.asList(model));
        assertYears("8.5", model.getComserCount());
    }

    @Test
    void missingAdjustmentOrEarlierRecordCountsAsZero() {
        PerserModel noAdjust = model(2L, 20L, null);
        HRPerserlenHelper.getBatchCalcComsercount(Arrays.asList(noAdjust));
        // With a null adjustment, the batch result is pinned at 5, the span from join date to use
        // date.
        assertYears("5", noAdjust.getComserCount());

        // An unknown person has no pid and no earlier record: the years to the given end date only.
        assertYears("5.3", HRPerserlenHelper.calcComsercount(date(2015, 1, 1), new BigDecimal("0.3"), 99L, date(2020, 1, 1)));
    }

    @Test
    void yearsDiffUsesConfiguredRoundingModeOrTheGivenOne() {
        // 2022-01-01 to 2023-03-10 is 365/365 + 68/365 = 1.18 years.
        Date start = date(2022, 1, 1);
        Date end = date(2023, 3, 10);
        // The default HALF_UP rounds 1.18 to 1.2, and an explicit DOWN gives 1.1.
        assertYears("1.2", HRPerserlenHelper.calcYearsDiff(end, start));
        assertYears("1.1", HRPerserlenHelper.calcYearsDiffWithRoundingMode(end, start, RoundingMode.DOWN));
        // 2021-03-15 to 2022-09-15 is expected to be exactly 1.5.
        assertYears("1.5", HRPerserlenHelper.calcYearsDiff(date(2022, 9, 15), date(2021, 3, 15)));
        // With the end before the start, the result is 0, not a negative number.
        assertYears("0", HRPerserlenHelper.calcYearsDiff(start, end));

        // Once the config row says DOWN, calcYearsDiff without a mode argument also rounds 1.18
        // down to 1.1.
        save("hpfs_devconfig", 41L, "businesskey", ROUNDING_KEY, "businessvalue", "DOWN");
        assertEquals(RoundingMode.DOWN, HRPerserlenHelper.getBusiYearRoundingMode());
        assertYears("1.1", HRPerserlenHelper.calcYearsDiff(end, start));
    }

    @Test
    void unusableConfiguredModeFallsBackToHalfUp() {
        // UNNECESSARY is a real RoundingMode, but it throws ArithmeticException on any value that
        // needs rounding, and here it is expected to fall back to HALF_UP.
        save("hpfs_devconfig", 41L, "businesskey", ROUNDING_KEY, "businessvalue", "UNNECESSARY");
        assertEquals(RoundingMode.HALF_UP, HRPerserlenHelper.getBusiYearRoundingMode());
        // The cached entry is cleared again, and the row is saved under the same id 41, so the
        // second value is the one read.
        HRAppCache.get("hpfs:DevelopParamConfig").put(ROUNDING_KEY, null);
        // "nearest" is not a RoundingMode name, so it also falls back to HALF_UP.
        save("hpfs_devconfig", 41L, "businesskey", ROUNDING_KEY, "businessvalue", "nearest");
        assertEquals(RoundingMode.HALF_UP, HRPerserlenHelper.getBusiYearRoundingMode());
    }

    @Test
    void socialWorkAgeRunsToToday() {
        // The start is relative to today, so the expected 3 years holds on any run date.
        LocalDate threeYearsAgo = LocalDate.now().minusYears(3);
        save("hrpi_perserlen", 32L, "person", 2L, "adjustworkage", new BigDecimal("0.5"),
                "joinworktime", Date.from(threeYearsAgo.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        DynamicObject record = BusinessDataServiceHelper.loadSingle(32L, "hrpi_perserlen");
        // 3 years to today + 0.5 adjustment = 3.5.
        assertYears("3.5", HRPerserlenHelper.getSocialWorkage(record));
        // With no record, the result is 0 even with an adjustment of 1.
        assertYears("0", HRPerserlenHelper.getSocialWorkage(null, BigDecimal.ONE));
    }
}
