package kd.hr.hbp.business.domain.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

/**
 * Reads of the stored rows of a history entity. A current row has id == boid and
 * iscurrentversion '1'; its versions have iscurrentversion '0'.
 */
public class HisCommonEntityRepository {

    private static final String CURRENT = "1";

    private static final String NOT_CURRENT = "0";

    private HisCommonEntityRepository() {
    }

    /**
     * The versions that make up the timeline of an object: not current, and pending, effective or
     * invalid.
     */
    private static QFilter effVersions() {
        return new QFilter("iscurrentversion", QCP.equals, NOT_CURRENT).and(new QFilter("datastatus", QCP.in,
                Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                        EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus())));
    }

    /**
     * The stored current rows of the boids, as full objects.
     */
    public static DynamicObject[] getOldCurrentDataArray(HRBaseServiceHelper serviceHelper, Set<Long> boIds) {
        if (isEmpty(boIds)) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("boid", QCP.in, boIds).and(new QFilter("iscurrentversion", QCP.equals, CURRENT));
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * Whether the entity's history registration (hrcs_entityevent) allows several pending versions
     * of one object.
     */
    public static boolean getAllowMultiToBeEffData(String entityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityevent");
        DynamicObject dy = helper.queryOriginalOne("allowmultitobeeff",
                new QFilter[]{new QFilter("entity", QCP.equals, entityNumber)});
        return dy != null && dy.getBoolean("allowmultitobeeff");
    }

    /**
     * The stored pending, effective and invalid versions of the boids, as full objects.
     */
    public static DynamicObject[] loadOldEffVersionByBoIds(HRBaseServiceHelper serviceHelper, Set<Long> boIds) {
        if (isEmpty(boIds)) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("boid", QCP.in, boIds).and(effVersions());
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * The ids among the given ones that are stored pending, effective or invalid versions.
     */
    public static Set<Long> getEffectVersionBoId(HRBaseServiceHelper serviceHelper, Set<Long> ids) {
        Set<Long> result = new HashSet<>(8);
        if (isEmpty(ids)) {
            return result;
        }
        QFilter filter = new QFilter("id", QCP.in, ids).and(effVersions());
        for (DynamicObject dy : serviceHelper.queryOriginalArray("id", new QFilter[]{filter})) {
            result.add(dy.getLong("id"));
        }
        return result;
    }

    /**
     * Appends to each boid's list the ranges of its stored draft versions, leaving out the ids in
     * excludeIds. Stored ranges get a negative row index, so they never name a row of the caller.
     */
    public static void getTempVersionEffEndDate(HRBaseServiceHelper serviceHelper, List<Long> excludeIds,
                                                Map<Long, List<EffStartEndDateBo>> mapBoIdGroupData) {
        if (mapBoIdGroupData == null || mapBoIdGroupData.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("boid", QCP.in, new ArrayList<>(mapBoIdGroupData.keySet()))
                .and(new QFilter("datastatus", QCP.equals, EnumHisDataVersionStatus.TEMP.getStatus()))
                .and(new QFilter("iscurrentversion", QCP.equals, NOT_CURRENT));
        List<Long> excludes = new ArrayList<>(8);
        if (excludeIds != null) {
            for (Long id : excludeIds) {
                if (id != null && id != 0L) {
                    excludes.add(id);
                }
            }
        }
        if (!excludes.isEmpty()) {
            filter.and(new QFilter("id", QCP.not_in, excludes));
        }
        DynamicObject[] dys = serviceHelper.queryOriginalArray("id,boid,bsed,bsled", new QFilter[]{filter});
        int index = -1;
        for (DynamicObject dy : dys) {
            EffStartEndDateBo effStartEndDateBo = new EffStartEndDateBo();
            effStartEndDateBo.setId(dy.getLong("id"));
            effStartEndDateBo.setEffectStartDate(dy.getDate("bsed"));
            effStartEndDateBo.setEffectEndDate(dy.getDate("bsled"));
            effStartEndDateBo.setDataEntityIndex(index--);
            mapBoIdGroupData.computeIfAbsent(dy.getLong("boid"), k -> new ArrayList<>(8)).add(effStartEndDateBo);
        }
    }

    /**
     * Whether the boid has a stored current row.
     */
    public static boolean exitsOldCurrentData(HRBaseServiceHelper serviceHelper, Long boId) {
        if (boId == null || boId == 0L) {
            return false;
        }
        QFilter filter = new QFilter("boid", QCP.equals, boId).and(new QFilter("iscurrentversion", QCP.equals, CURRENT));
        return serviceHelper.isExists(new QFilter[]{filter});
    }

    /**
     * Stored end date (bsled) by id.
     */
    public static Map<Long, Date> getEffEndDateByIds(HRBaseServiceHelper serviceHelper, Set<Long> ids) {
        return getDateByIds(serviceHelper, ids, "bsled");
    }

    /**
     * Stored start date (bsed) by id.
     */
    public static Map<Long, Date> getEffStartDateByIds(HRBaseServiceHelper serviceHelper, Set<Long> ids) {
        return getDateByIds(serviceHelper, ids, "bsed");
    }

    private static Map<Long, Date> getDateByIds(HRBaseServiceHelper serviceHelper, Set<Long> ids, String field) {
        Map<Long, Date> result = new HashMap<>(8);
        if (isEmpty(ids)) {
            return result;
        }
        DynamicObject[] dys = serviceHelper.queryOriginalArray("id," + field,
                new QFilter[]{new QFilter("id", QCP.in, ids)});
        for (DynamicObject dy : dys) {
            if (dy.getDate(field) != null) {
                result.put(dy.getLong("id"), dy.getDate(field));
            }
        }
        return result;
    }

    /**
     * Start date (bsed) of the boid's current row.
     */
    public static Date getCurrentVersionEffStartDate(HRBaseServiceHelper serviceHelper, Long boId) {
        QFilter filter = new QFilter("boid", QCP.equals, boId).and(new QFilter("iscurrentversion", QCP.equals, CURRENT));
        DynamicObject dy = serviceHelper.queryOriginalOne("bsed", new QFilter[]{filter});
        return dy == null ? null : dy.getDate("bsed");
    }

    /**
     * The stored current rows and timeline versions of the boids, as full objects.
     */
    public static DynamicObject[] loadOldEffDataByBoIds(HRBaseServiceHelper serviceHelper, Set<Long> boIds) {
        if (isEmpty(boIds)) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("boid", QCP.in, boIds)
                .and(new QFilter("iscurrentversion", QCP.equals, CURRENT).or(effVersions()));
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * The boids among the given ones that have a stored current row.
     */
    public static Set<Long> getExistsBoId(HRBaseServiceHelper serviceHelper, Set<Long> boIds) {
        Set<Long> result = new HashSet<>(8);
        if (isEmpty(boIds)) {
            return result;
        }
        QFilter filter = new QFilter("boid", QCP.in, boIds).and(new QFilter("iscurrentversion", QCP.equals, CURRENT));
        for (DynamicObject dy : serviceHelper.queryOriginalArray("boid", new QFilter[]{filter})) {
            result.add(dy.getLong("boid"));
        }
        return result;
    }

    /**
     * The boids among the given ones that still have stored draft versions other than versionIds.
     */
    public static Set<Long> getRestTempData(HRBaseServiceHelper serviceHelper, List<Long> versionIds, Set<Long> boIds) {
        Set<Long> result = new HashSet<>(8);
        if (isEmpty(boIds)) {
            return result;
        }
        QFilter filter = new QFilter("boid", QCP.in, boIds)
                .and(new QFilter("datastatus", QCP.equals, EnumHisDataVersionStatus.TEMP.getStatus()))
                .and(new QFilter("iscurrentversion", QCP.equals, NOT_CURRENT));
        if (!isEmpty(versionIds)) {
            filter.and(new QFilter("id", QCP.not_in, versionIds));
        }
        for (DynamicObject dy : serviceHelper.queryOriginalArray("boid", new QFilter[]{filter})) {
            result.add(dy.getLong("boid"));
        }
        return result;
    }

    private static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
