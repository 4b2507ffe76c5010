package kd.hr.hbp.business.domain.repository;

import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionChangeService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Data the history tests of the sync, timeline, event and duplicate-check jobs put into the
 * stand-in: the history templates and an application's history entity (app "app1") in
 * bos_entitymeta, its event group, and versions saved through the history save service.
 */
public final class HisRestTestData {

    public static final String ENTITY = "hrtest_hisjob";

    public static final String EVENT_GROUP = "hrtest_eventgroup";

    public static final String[] EVENT_ENTITIES = {"hrcs_hisevent", "hrcs_hisbusievent", "hrcs_hisversionevent"};

    private static final String[] TEMPLATES = {"hbp_linetimeseqtpl", "hbp_hisbusidetimeseqtpl", "hbp_hisbutimeseqtpl",
        "hbp_histimeseqtpl", "hbp_hisbugrptimeseqtpl", "hbp_hisgrptimeseqtpl", "hbp_hisbutreetimeseqtpl",
        "hbp_histreetimeseqtpl", "hbp_orimintimeseqtpl", "hbp_oritimeseqtpl"};

    private HisRestTestData() {
    }

    /** Empties the store and registers the templates (ids T0..T9), the entity and its event group. */
    public static void reset() {
        ORM.clear();
        KDDateUtils.setUserTimeZone(null);
        RequestContext.set(new RequestContext());
        for (int i = 0; i < TEMPLATES.length; i++) {
            save("bos_entitymeta", "T" + i, "number", TEMPLATES[i], "inheritpath", i == 0 ? "" : "T0");
        }
        save("bos_entitymeta", "E1", "number", ENTITY, "inheritpath", "T0,T3", "bizapp", "app1",
            "modeltype", "BaseFormModel");
        save("bos_entityobject", ENTITY, "number", ENTITY);
        for (String number : EVENT_ENTITIES) {
            save("bos_entityobject", number, "number", number);
        }
        save("hrcs_evententityreg", 1L, "number", EVENT_GROUP, "evententity", EVENT_ENTITIES[0],
            "busevententity", EVENT_ENTITIES[1], "hisevententity", EVENT_ENTITIES[2]);
        save("hrcs_entityevent", 2L, "number", "hrtest_jobevent", "entity", ENTITY, "evententity", 1L);
    }

    /** Saves an object of the entity through the history save service and returns its boid. */
    public static long saveNew(String number, String duty, Date bsed) {
        return HisVersionChangeService.getInstance().hisVersionChange(param(row(number, duty, bsed)))
            .getData().getNewDynamicObjects()[0].getLong("boid");
    }

    /** Saves a new version of the object boid from bsed on. */
    public static void saveVersion(long boId, String number, String duty, Date bsed) {
        DynamicObject row = row(number, duty, bsed);
        row.set("boid", boId);
        HisVersionChangeService.getInstance().hisVersionChange(param(row));
    }

    /** A new row of the entity (no id, no boid). */
    public static DynamicObject row(String number, String duty, Date bsed) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("number", number);
        row.set("duty", duty);
        row.set("bsed", bsed);
        row.set("enable", "1");
        row.set("initstatus", "0");
        return row;
    }

    public static HisVersionParamBo param(DynamicObject... rows) {
        HisVersionParamBo paramBo = new HisVersionParamBo();
        paramBo.setEntityNumber(ENTITY);
        paramBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        paramBo.setEffImmediately(true);
        paramBo.setHisDyns(rows);
        return paramBo;
    }

    /** Moves every date of the object's rows by the days given, as if time had passed the other way. */
    public static void shiftDays(long boId, int days) {
        DynamicObject[] rows = stored(ENTITY, new QFilter("boid", "=", boId));
        for (DynamicObject row : rows) {
            for (String field : new String[] {"bsed", "bsled", "changebsed", "firstbsed"}) {
                if (row.getDate(field) != null) {
                    row.set(field, addDays(row.getDate(field), days));
                }
            }
        }
        SaveServiceHelper.save(rows);
    }

    /** Today, plus the days given, at the start of the day. */
    public static Date day(int offset) {
        return addDays(HRDateTimeUtils.splitYYYY_MM_DD(new Date()), offset);
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /** The stored rows of an entity matching the filters, ordered by id. */
    public static DynamicObject[] stored(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "*", filters, "id");
    }

    public static DynamicObject save(String entity, Object id, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
