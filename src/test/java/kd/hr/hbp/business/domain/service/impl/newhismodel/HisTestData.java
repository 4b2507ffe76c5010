package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.repository.HisRestTestData;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * The forms the save and rule tests use of the history data in {@link HisRestTestData}: rows with
 * an end date, drafts, dates by text and rows ordered by start date.
 */
final class HisTestData {

    static final String ENTITY = HisRestTestData.ENTITY;

    private HisTestData() {
    }

    static void reset() {
        HisRestTestData.reset();
    }

    /** Registers an entity in bos_entitymeta; the templates' ids are T0 (line) … T9 (see HisRestTestData). */
    static void meta(String id, String number, String inheritPath) {
        HisRestTestData.save("bos_entitymeta", id, "number", number, "inheritpath", inheritPath);
    }

    /** A new row of the entity (no id, no boid) with the duty and dates given. */
    static DynamicObject row(String duty, Date bsed, Date bsled) {
        DynamicObject dy = HisRestTestData.row("JOB-1", duty, bsed);
        dy.set("bsled", bsled);
        return dy;
    }

    /** Saves a new object effective from bsed on and returns its boid. */
    static long saveNew(String duty, Date bsed) {
        return HisRestTestData.saveNew("JOB-1", duty, bsed);
    }

    /** A new version row of the object boid. */
    static DynamicObject version(long boId, String duty, Date bsed, Date bsled) {
        DynamicObject dy = row(duty, bsed, bsled);
        dy.set("boid", boId);
        return dy;
    }

    static HisVersionParamBo param(boolean effImmediately, DynamicObject... rows) {
        HisVersionParamBo paramBo = HisRestTestData.param(rows);
        paramBo.setEffImmediately(effImmediately);
        return paramBo;
    }

    static Date day(int offset) {
        return HisRestTestData.day(offset);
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
