/*
 * Tests the history data status sync, which makes versions whose start date has passed effective
 * for the given apps, after the app's validation service has refused or accepted each object.
 * setUp stores a biz cloud, an app and a task config that names the test entity and its validation
 * service. Each test creates due objects, registers a validator under the app's dispatch key, runs
 * the helper and checks the stored versions, current rows, events and error rows. A batch whose
 * event save fails must leave data unchanged, and the error log must end up holding only the
 * latest refusals.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.ENTITY;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.day;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusValidateResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntityValidateErrorMsgBo;
import kd.hr.hbp.business.domain.repository.HisRestTestData;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

class HisSynDataStatusServicerHelperTest {

    private static final String TO_BE_EFFECT = EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus();

    /** The validation service an application configures for the entity: it refuses the boids given. */
    public static class Validator {

        /**
         * Boids to refuse; each gets a "locked" message in the validation result.
         */
        private final List<Long> refused;

        Validator(Long... refused) {
            this.refused = Arrays.asList(refused);
        }

        public HrApiResponse<HisEntitySyncStatusResultBo> validate(HisEntitySyncStatusParamBo param) {
            HisEntitySyncStatusValidateResultBo result = new HisEntitySyncStatusValidateResultBo();
            // Answers only for the first entity asked for, which is enough here because the config
            // lists a single entity.
            result.setEntityNumber(param.getEntityNumberList().get(0));
            refused.forEach(boId -> result.getHisEntityValidateErrorMsgBoList().add(new HisEntityValidateErrorMsgBo(boId, "locked")));
            HisEntitySyncStatusResultBo data = new HisEntitySyncStatusResultBo();
            data.getHisEntitySyncStatusValidateResultBoList().add(result);
            return HrApiResponse.success(data);
        }
    }

    @BeforeEach
    void setUp() {
        HisRestTestData.reset();
        // Cloud number HRTEST and app number hrapp match the dispatch key hrtest.hrapp under which
        // the tests register the validator.
        save("bos_devportal_bizcloud", "c1", "number", "HRTEST");
        save("bos_devportal_bizapp", "app1", "number", "hrapp", "bizcloud", "c1");
        DynamicObject config = save("hrcs_taskconfig", 1L, "number", "sync", "bizapp", "app1");
        // taskbizapp ties the config to app1, the id param() passes. entryentity pairs the test
        // entity with the validation service name.
        config.getDynamicObjectCollection("taskbizapp").addNew().set("fbasedataid", "app1");
        DynamicObject service = config.getDynamicObjectCollection("entryentity").addNew();
        service.set("entity", ENTITY);
        service.set("entityservice", "IHisJobSyncValidateService");
        SaveServiceHelper.save(new DynamicObject[] {config});
    }

    /** An object effective from 10 days ago with a version pending from tomorrow, then 2 days pass. */
    private static long dueObject(String number) {
        long boId = HisRestTestData.saveNew(number, "clerk", day(-10));
        HisRestTestData.saveVersion(boId, number, "manager", day(1));
        // Shifting by -2 moves the pending version from day(1) to day(-1), so it is already due
        // when the sync runs.
        HisRestTestData.shiftDays(boId, -2);
        return boId;
    }

    private static HisSyncStatusParamBo param() {
        HisSyncStatusParamBo param = new HisSyncStatusParamBo();
        // The param carries only app ids; the entity and its validation service are found through
        // the task config saved in setUp.
        param.setAppIds(new ArrayList<>(List.of("app1")));
        return param;
    }

    private static List<Long> syncedBoIds(HrApiResponse<HisSyncStatusResponseBo> response) {
        // Keeps only the boids the response reports as synced for the test entity.
        return response.getData().getHisSyncStatusEntityDataBoList().stream()
            .filter(bo -> ENTITY.equals(bo.getEntityNumber()))
            .flatMap(bo -> bo.getBoIds().stream()).collect(Collectors.toList());
    }

    private static DynamicObject[] versions(long boId) {
        // Versions are the rows with iscurrentversion 0. The tests read index 0 as the first
        // version and index 1 as the pending one.
        return stored(ENTITY, new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", "0"));
    }

    @Test
    void dueVersionsBecomeEffectiveExceptForRefusedBoIds() {
        long synced = dueObject("JOB-1");
        long refused = dueObject("JOB-2");
        DispatchServiceHelper.register("hrtest.hrapp", "IHisJobSyncValidateService", new Validator(refused));

        HrApiResponse<HisSyncStatusResponseBo> response = HisSynDataStatusServicerHelper.synByBo(param());

        assertEquals(List.of(synced), syncedBoIds(response));
        DynamicObject[] versions = versions(synced);
        // The old version is invalided and gets a brled date, while the pending one becomes
        // effecting.
        assertEquals(EnumHisDataVersionStatus.INVALIDED.getStatus(), versions[0].getString("datastatus"));
        assertNotNull(versions[0].getDate("brled"));
        assertEquals(EnumHisDataVersionStatus.EFFECTING.getStatus(), versions[1].getString("datastatus"));
        DynamicObject current = stored(ENTITY, new QFilter("id", "=", synced))[0];
        // The current row takes the pending version's duty and points at that version through
        // sourcevid.
        assertEquals("manager", current.getString("duty"));
        assertEquals(versions[1].getLong("id"), current.getLong("sourcevid"));
        // Exactly one history event is stored, marked as executed automatically.
        assertEquals(1, stored("hrcs_hisevent",
            new QFilter("executeway", "=", EventOperateEnums.EVENT_EXECUTE_AUTO.getValue())).length);

        // The refused object keeps its pending version and gets one error row carrying the
        // validator's message.
        assertEquals(TO_BE_EFFECT, versions(refused)[1].getString("datastatus"));
        DynamicObject[] errors = stored("hrcs_hissyncerror");
        assertEquals(1, errors.length);
        assertEquals(refused, errors[0].getLong("boid"));
        assertEquals("locked", errors[0].getString("errormsg"));
    }

    @Test
    void failedBatchIsRolledBackAndNotReportedAsSynced() {
        long boId = dueObject("JOB-1");
        // This validator refuses nothing, so any failure can only come from saving the event.
        DispatchServiceHelper.register("hrtest.hrapp", "IHisJobSyncValidateService", new Validator());
        // The event group now names an event entity that has no metadata, so saving the event fails.
        save("bos_entityobject", "hrtest_noevent", "number", "hrtest_noevent");
        // Reads the event entity registration the sync uses and points it at an entity that has
        // metadata rows but no entity metadata.
        DynamicObject group = stored("hrcs_evententityreg")[0];
        group.set("evententity", "hrtest_noevent");
        SaveServiceHelper.save(new DynamicObject[] {group});

        // The failed batch reports no boid, and both its version status change and its current-row
        // update are undone.
        assertEquals(List.of(), syncedBoIds(HisSynDataStatusServicerHelper.synByBo(param())));
        assertEquals(TO_BE_EFFECT, versions(boId)[1].getString("datastatus"));
        assertEquals("clerk", stored(ENTITY, new QFilter("id", "=", boId))[0].getString("duty"));
    }

    @Test
    void errorLogKeepsOnlyTheCurrentRefusals() {
        // Rows for boids 11 and 12 from an earlier run; the new result refuses 11 again and 13 for
        // the first time.
        save("hrcs_hissyncerror", 1L, "entitynumber", ENTITY, "boid", 11L, "errormsg", "old");
        save("hrcs_hissyncerror", 2L, "entitynumber", ENTITY, "boid", 12L, "errormsg", "old");
        HisEntitySyncStatusValidateResultBo result = new HisEntitySyncStatusValidateResultBo();
        result.getHisEntityValidateErrorMsgBoList().add(new HisEntityValidateErrorMsgBo(11L, "new"));
        result.getHisEntityValidateErrorMsgBoList().add(new HisEntityValidateErrorMsgBo(13L, "first"));
        Map<String, HisEntitySyncStatusValidateResultBo> results = new HashMap<>();
        results.put(ENTITY, result);

        HisSynDataStatusServicerHelper.writeErrorLog(results);

        Map<Long, String> errors = Arrays.stream(stored("hrcs_hissyncerror"))
            .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getString("errormsg")));
        // 11 carries the new message, 13 is added, and 12 is gone because it was not refused this
        // time.
        assertEquals(Map.of(11L, "new", 13L, "first"), errors);
    }

    @Test
    void deprecatedSyncOfAppsReturnsTheSyncedCurrentRows() {
        long boId = dueObject("JOB-1");

        // synBaseData takes app ids and returns, per entity number, the current rows it synced.
        Map<String, DynamicObject[]> synced = HisSynDataStatusServicerHelper.synBaseData(List.of("app1"));

        assertEquals(boId, synced.get(ENTITY)[0].getLong("boid"));
        assertEquals(EnumHisDataVersionStatus.EFFECTING.getStatus(), versions(boId)[1].getString("datastatus"));
    }
}
