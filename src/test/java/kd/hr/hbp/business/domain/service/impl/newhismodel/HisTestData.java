package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Data the history tests put into the stand-in: an application's history entity inheriting a
 * history template, its registration in bos_entitymeta and its event group.
 */
final class HisTestData {

    static final String ENTITY = "hrtest_hisjob";

    private HisTestData() {
    }

    /** Empties the store and registers the entity, its templates and its event group. */
    static void reset() {
        ORM.clear();
        KDDateUtils.setUserTimeZone(null);
        meta("tpl_line", "hbp_linetimeseqtpl", "");
        meta("tpl_his", "hbp_histimeseqtpl", "tpl_line");
        meta("tpl_histree", "hbp_histreetimeseqtpl", "tpl_line,tpl_his");
        meta("ent_job", ENTITY, "tpl_line,tpl_his");
        for (String number : new String[]{"hrcs_hisevent", "hrcs_hisbusievent", "hrcs_hisversionevent"}) {
            DynamicObject entityObject = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            entityObject.set("id", number);
            entityObject.set("number", number);
            SaveServiceHelper.save(new DynamicObject[]{entityObject});
        }
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("hrcs_evententityreg");
        group.set("id", 1L);
        group.set("number", "hrtest_eventgroup");
        group.set("evententity_id", "hrcs_hisevent");
        group.set("busevententity_id", "hrcs_hisbusievent");
        group.set("hisevententity_id", "hrcs_hisversionevent");
        DynamicObject entityEvent = BusinessDataServiceHelper.newDynamicObject("hrcs_entityevent");
        entityEvent.set("id", 2L);
        entityEvent.set("number", "hrtest_jobevent");
        entityEvent.set("entity", ENTITY);
        entityEvent.set("evententity_id", 1L);
        SaveServiceHelper.save(new DynamicObject[]{group, entityEvent});
    }

    static void meta(String id, String number, String inheritPath) {
        DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("bos_entitymeta");
        meta.set("id", id);
        meta.set("number", number);
        meta.set("inheritpath", inheritPath);
        SaveServiceHelper.save(new DynamicObject[]{meta});
    }

    /** A new row of the entity (no id, no boid) with the duty and dates given. */
    static DynamicObject row(String duty, Date bsed, Date bsled) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("number", "JOB-1");
        dy.set("duty", duty);
        dy.set("bsed", bsed);
        dy.set("bsled", bsled);
        return dy;
    }

    /** A new version row of the object boid. */
    static DynamicObject version(long boId, String duty, Date bsed, Date bsled) {
        DynamicObject dy = row(duty, bsed, bsled);
        dy.set("boid", boId);
        return dy;
    }

    static HisVersionParamBo param(boolean effImmediately, DynamicObject... rows) {
        HisVersionParamBo paramBo = new HisVersionParamBo();
        paramBo.setEntityNumber(ENTITY);
        paramBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        paramBo.setEffImmediately(effImmediately);
        paramBo.setHisDyns(rows);
        return paramBo;
    }

    /** Today, plus the days given, at the start of the day. */
    static Date day(int offset) {
        Calendar calendar = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        calendar.setTime(HRDateTimeUtils.splitYYYY_MM_DD(new Date()));
        calendar.add(Calendar.DATE, offset);
        return calendar.getTime();
    }

    static Date date(String text) {
        try {
            return HRDateTimeUtils.parseDate(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The stored rows of the entity matching the filters, ordered by start date. */
    static DynamicObject[] stored(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "*", filters, ENTITY.equals(entity) ? "bsed" : null);
    }
}
