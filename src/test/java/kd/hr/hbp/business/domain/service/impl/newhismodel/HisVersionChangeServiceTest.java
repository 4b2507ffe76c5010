/*
 * Checks how saving a version reshapes an object's timeline. A later version ends the previous one
 * the day before and numbers them in order. A period inside one version splits it in three, and
 * drafts are stored apart and refused when they overlap. At most one pending version is allowed,
 * and the planned date follows the user's time zone against the system's. Versions are read
 * ordered by start date, and the current row is the one whose id equals the boid. The tests rely
 * on that current row tracking the latest effective version.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.date;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.day;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.param;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.row;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.saveNew;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.stored;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TimeZone;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

class HisVersionChangeServiceTest {

    private static final String EFFECTING = EnumHisDataVersionStatus.EFFECTING.getStatus();

    @BeforeEach
    void setUp() {
        HisTestData.reset();
    }

    /**
     * Version rows only, ordered by bsed through stored().
     */
    private static DynamicObject[] versions() {
        return stored(ENTITY, new QFilter("iscurrentversion", "=", "0"));
    }

    /**
     * The current row is looked up by id equal to the boid, which the tests expect to hold.
     */
    private static DynamicObject current(long boId) {
        return stored(ENTITY, new QFilter("id", "=", boId))[0];
    }

    @Test
    void savesAnEffectiveVersionThenALaterOne() {
        DynamicObject firstRow = row("clerk", day(-10), null);
        firstRow.getDynamicObjectCollection("jobentry").addNew().set("task", "filing");
        HisResponse<VersionChangeRespData> first = HisVersionChangeService.getInstance()
                .hisVersionChange(param(true, firstRow));
        assertNotNull(first.getData().getEventId());
        long boId = first.getData().getNewDynamicObjects()[0].getLong("boid");
        // The entry boid is read back from firstRow itself, so the save writes it into the row it
        // was given.
        long entryBoId = firstRow.getDynamicObjectCollection("jobentry").get(0).getLong("entryboid");

        DynamicObject secondRow = version(boId, "manager", day(-5), null);
        // Carrying the same entry boid marks the second version's entry row as the same row.
        secondRow.getDynamicObjectCollection("jobentry").addNew().set("entryboid", entryBoId);
        HisVersionChangeService.getInstance().hisVersionChange(param(true, secondRow));

        DynamicObject[] versions = versions();
        assertEquals(2, versions.length);
        // The first version now ends on day -6, the day before the new start on day -5, and it is
        // invalided.
        assertEquals(day(-6), versions[0].getDate("bsled"));
        assertEquals(EnumHisDataVersionStatus.INVALIDED.getStatus(), versions[0].getString("datastatus"));
        assertEquals(EFFECTING, versions[1].getString("datastatus"));
        // Version numbers follow start order: V0001, then V0002.
        assertEquals("V0001", versions[0].getString("hisversion"));
        assertEquals("V0002", versions[1].getString("hisversion"));
        // the entry row keeps one entry boid in every version and in the current row
        for (DynamicObject dy : new DynamicObject[]{versions[0], versions[1], current(boId)}) {
            assertEquals(entryBoId, dy.getDynamicObjectCollection("jobentry").get(0).getLong("entryboid"));
        }
        DynamicObject current = current(boId);
        assertTrue(current.getBoolean("iscurrentversion"));
        assertEquals("manager", current.getString("duty"));
        // sourcevid points at the newest version, and firstbsed keeps the earliest start, day -10.
        assertEquals(versions[1].getLong("id"), current.getLong("sourcevid"));
        assertEquals(day(-10), current.getDate("firstbsed"));
        // Each of the two saves created its own event.
        assertEquals(2, stored("hrcs_hisevent").length);
        // the first version is in the trail of both events: created, then ended
        assertEquals(2, stored("hrcs_hisversionevent", new QFilter("versionid", "=", versions[0].getLong("id"))).length);
    }

    @Test
    void periodInsideAVersionSplitsItInThree() {
        long boId = saveNew("clerk", date("2020-01-01"));

        // The inserted period runs from 2021-01-01 to 2021-06-30, inside the open version that
        // started on 2020-01-01.
        HisVersionChangeService.getInstance().hisVersionChange(param(true, version(boId, "acting", date("2021-01-01"), date("2021-06-30"))));

        DynamicObject[] versions = versions();
        assertEquals(3, versions.length);
        // The old version is cut at 2020-12-31, and a copy of it resumes on 2021-07-01 with duty
        // clerk and in effect. The current row therefore still reads clerk.
        assertEquals(date("2020-12-31"), versions[0].getDate("bsled"));
        assertEquals("acting", versions[1].getString("duty"));
        assertEquals(date("2021-07-01"), versions[2].getDate("bsed"));
        assertEquals("clerk", versions[2].getString("duty"));
        assertEquals(EFFECTING, versions[2].getString("datastatus"));
        assertEquals("clerk", current(boId).getString("duty"));
    }

    @Test
    void plannedDateFollowsUserAndSystemTimeZones() {
        TimeZone sys = KDDateUtils.getSysTimeZone();
        // The user zone is 8 hours behind the system zone, so changebsed is expected 8 hours after
        // the parsed date.
        KDDateUtils.setUserTimeZone(new java.util.SimpleTimeZone(sys.getRawOffset() - 8 * 3600_000, "user"));
        saveNew("clerk", date("2020-01-01"));
        assertEquals(date("2020-01-01").getTime() + 8 * 3600_000, versions()[0].getDate("changebsed").getTime());
    }

    @Test
    void plannedDateOfASummerDateLandsOnTheUsersMidnight() {
        TimeZone sys = KDDateUtils.getSysTimeZone();
        // This zone adds an hour of daylight saving from April 1 to October 1. July 1 falls inside
        // that window, so the expected changebsed is the user's own midnight computed by Calendar
        // rather than a fixed 8-hour shift.
        TimeZone user = new java.util.SimpleTimeZone(sys.getRawOffset() - 8 * 3600_000, "user",
                java.util.Calendar.APRIL, 1, 0, 7200_000, java.util.Calendar.OCTOBER, 1, 0, 7200_000);
        KDDateUtils.setUserTimeZone(user);
        saveNew("clerk", date("2020-07-01"));
        java.util.Calendar midnight = java.util.Calendar.getInstance(user);
        midnight.clear();
        midnight.set(2020, java.util.Calendar.JULY, 1);
        assertEquals(midnight.getTime(), versions()[0].getDate("changebsed"));
    }

    @Test
    void onlyOnePendingVersionIsAllowed() {
        long boId = saveNew("clerk", day(-10));
        // A pending version on day 10 is accepted; a second one on day 20 is refused.
        HisVersionChangeService.getInstance().hisVersionChange(param(true, version(boId, "lead", day(10), null)));
        assertThrows(KDBizException.class, () -> HisVersionChangeService.getInstance()
                .hisVersionChange(param(true, version(boId, "head", day(20), null))));
    }

    @Test
    void periodFromAVersionStartThatMovesItIntoTheFutureCountsItAsPending() {
        long boId = saveNew("clerk", day(-10));
        // After this save the object has an effective version from day -10 and a pending one from
        // day 10.
        HisVersionChangeService.getInstance().hisVersionChange(param(true, version(boId, "lead", day(10), null)));
        // the first version would start on day 6, a second pending version
        KDBizException ex = assertThrows(KDBizException.class, () -> HisVersionChangeService.getInstance()
                .hisVersionChange(param(true, version(boId, "acting", day(-10), day(5)))));
        // The refusal uses the single-pending-version message, not an overlap message.
        assertEquals("操作失败，该基础资料只允许有一条“待生效”数据版本。", ex.getMessage());
    }

    @Test
    void savesADraftAndRefusesAnOverlappingOne() {
        long boId = saveNew("clerk", day(-10));

        // With the false flag the row is stored as a draft of the object, and the current row is
        // marked as modified.
        HisVersionChangeService.getInstance().hisVersionChange(param(false, version(boId, "draft", day(5), day(30))));

        DynamicObject[] drafts = stored(ENTITY, new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus()));
        assertEquals(1, drafts.length);
        assertEquals("draft", drafts[0].getString("duty"));
        assertEquals(boId, drafts[0].getLong("boid"));
        assertTrue(current(boId).getBoolean("ismodify"));
        // A second draft from day 20 to 40 overlaps the stored draft from day 5 to 30 and is
        // refused.
        KDBizException ex = assertThrows(KDBizException.class, () -> HisVersionChangeService.getInstance()
                .hisVersionChange(param(false, version(boId, "draft2", day(20), day(40)))));
        assertEquals("保存失败，与已有“暂存”数据版本的生/失效日期重叠。", ex.getMessage());
    }
}
