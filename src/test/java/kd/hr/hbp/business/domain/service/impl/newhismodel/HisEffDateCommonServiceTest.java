/*
 * Checks the date rules of the effective-date service. Status is derived from a start and end
 * date, and two ranges that touch on one day count as overlapping. A gap between an old version's
 * end and a new start is reported. Stored drafts are checked for overlap only when the caller
 * asks. The tests also cover cutting today to an entity's date mask and reading the current
 * version's start. The service is one shared instance, and stored data is cleared before each
 * test.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.date;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisValidateRespBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class HisEffDateCommonServiceTest {

    private final HisEffDateCommonService service = HisEffDateCommonService.getInstance();

    @BeforeEach
    void setUp() {
        HisTestData.reset();
    }

    /**
     * The index is the row's position in the request; -1 marks a range that is already stored and
     * has no request row.
     */
    private static EffStartEndDateBo range(int index, Date start, Date end) {
        EffStartEndDateBo bo = new EffStartEndDateBo();
        bo.setDataEntityIndex(index);
        bo.setEffectStartDate(start);
        bo.setEffectEndDate(end);
        return bo;
    }

    @Test
    void statusFollowsTheDates() {
        // A start tomorrow is to-be-effective, and a range ending today is still in effect. A
        // range that ended yesterday is invalided, while a start after its end yields null rather
        // than a status.
        assertEquals(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), service.calcDataStatus(day(1), day(5)));
        assertEquals(EnumHisDataVersionStatus.EFFECTING.getStatus(), service.calcDataStatus(day(-5), day(0)));
        assertEquals(EnumHisDataVersionStatus.INVALIDED.getStatus(), service.calcDataStatus(day(-5), day(-1)));
        assertNull(service.calcDataStatus(day(5), day(1)));
    }

    @Test
    void overlappingRangesAndGapsAreReported() {
        // Both ranges include 2022-06-30, so they overlap, and the single result pairs with row
        // index 1, the later range.
        List<HisValidateRespBo> overlaps = service.validateVersionDateSection("hrtest_hisjob", new EffStartEndDateBo[]{
                range(0, date("2022-01-01"), date("2022-06-30")), range(1, date("2022-06-30"), date("2022-12-31"))}, 1L);
        assertEquals(1, overlaps.size());
        assertEquals(Integer.valueOf(1), overlaps.get(0).getRowPair().getValue());

        List<EffStartEndDateBo> old = Collections.singletonList(range(-1, date("2022-01-01"), date("2022-06-30")));
        // A start of 07-01 right after the old end of 06-30 is continuous and returns null. A
        // start of 07-05 leaves 07-01 to 07-04 uncovered and returns an error for row index 0.
        assertNull(service.validateVersionDisconnect(new EffStartEndDateBo[]{range(0, date("2022-07-01"), date("2022-12-31"))}, old, 1L));
        HisValidateRespBo gap = service.validateVersionDisconnect(new EffStartEndDateBo[]{range(0, date("2022-07-05"), date("2022-12-31"))}, old, 1L);
        assertTrue(gap.isError());
        assertEquals(Collections.singleton(0), gap.getDataEntityIndexSet());
    }

    @Test
    void storedDraftsAreComparedOnlyWhenAskedAndOnce() {
        long boId = HisTestData.saveNew("clerk", day(-10));
        // The false flag saves a draft running from day 5 to day 30 next to the object's effective
        // version.
        HisVersionChangeService.getInstance().hisVersionChange(HisTestData.param(false, HisTestData.version(boId, "draft", day(5), day(30))));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrtest_hisjob");
        // A range from day 40 to 50 misses the draft, while 10 to 20 lies inside it and gives one
        // result. With the flag false, the same range gives nothing.
        assertTrue(service.validateTempVersionDateSection(helper, drafts(boId, range(0, day(40), day(50))), true, null).isEmpty());
        assertEquals(1, service.validateTempVersionDateSection(helper, drafts(boId, range(0, day(10), day(20))), true, null).size());
        assertTrue(service.validateTempVersionDateSection(helper, drafts(boId, range(0, day(10), day(20))), false, null).isEmpty());
    }

    /**
     * The map and list are mutable copies of the immutable Map.of and List.of results.
     */
    private static Map<Long, List<EffStartEndDateBo>> drafts(long boId, EffStartEndDateBo range) {
        return new HashMap<>(Map.of(boId, new ArrayList<>(List.of(range))));
    }

    @Test
    void nowIsCutToTheMaskOfTheStartDate() {
        // For hrtest_hisjob, "now" is today with the time cut off; for hrtest_hismonth it is the
        // first day of the current month.
        assertEquals(HRDateTimeUtils.splitYYYY_MM_DD(new Date()), service.getNowMaskDate("hrtest_hisjob"));
        assertEquals(HRDateTimeUtils.getFirstDayOfCurrentMonth(), service.getNowMaskDate("hrtest_hismonth"));
    }

    @Test
    void currentVersionStartIsRead() {
        long boId = HisTestData.saveNew("clerk", day(-3));
        assertEquals(day(-3), service.getCurrentVersionEffStartDate("hrtest_hisjob", boId));
        // A boid of 0 has no current version, so null comes back.
        assertNull(service.getCurrentVersionEffStartDate("hrtest_hisjob", 0L));
    }
}
