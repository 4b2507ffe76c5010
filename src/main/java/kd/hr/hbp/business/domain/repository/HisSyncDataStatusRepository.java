/*
 * Finds history-versioned records that are due for synchronisation: versions that are not current,
 * still to-be-effective, and whose effective date or planned change effective date has already
 * passed. getQFilter builds that condition, and getDataSet runs it through the given
 * HRBaseServiceHelper and logs the entity and filter. getNeedSyncVersion reduces the rows to
 * distinct boid values, while getNeedSyncVersionDataSet hands the open DataSet to the caller to
 * read and close. getJoinEntityStatus joins two data sets and groups id, status and optionally
 * hisversion by boid, and one lazily created shared instance serves all callers.
 */
package kd.hr.hbp.business.domain.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisSyncDataStatusRepository {

    /**
     * 构造函数
     */
    private HisSyncDataStatusRepository() {

    }

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile HisSyncDataStatusRepository hisSyncDataStatusRepository = null;

    private static final Log LOGGER = LogFactory.getLog(HisSyncDataStatusRepository.class);

    /**
     * 获取实例
     */
    public static HisSyncDataStatusRepository getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed the outer check from each creating one.
        if (Objects.isNull(hisSyncDataStatusRepository)) {
            synchronized (HisSyncDataStatusRepository.class) {
                if (Objects.isNull(hisSyncDataStatusRepository)) {
                    hisSyncDataStatusRepository = new HisSyncDataStatusRepository();
                }
            }
        }
        return hisSyncDataStatusRepository;
    }

    /**
     * 获取需要同步的版本
     */
    @ExcludeFromJacocoGeneratedReport
    public List<Long> getNeedSyncVersion(HRBaseServiceHelper hrBaseServiceHelper) {
        //获取已到生效日期的待生效非当前版本
        QFilter qf = getQFilter();
        // A set because several versions of one business object share a boid and must be reported
        // once.
        Set<Long> setNeedSyncBoId = new HashSet<>(16);
        // Try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet dataSet = getDataSet(hrBaseServiceHelper, qf, "boid")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                setNeedSyncBoId.add(row.getLong("boid"));
            }
        }
        // Both paths return a new mutable list, so an empty query gives an empty list, never null.
        if (setNeedSyncBoId.size() == 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(setNeedSyncBoId);
    }

    /**
     * 获取需要同步数据
     */
    @ExcludeFromJacocoGeneratedReport
    public DataSet getNeedSyncVersionDataSet(HRBaseServiceHelper hrBaseServiceHelper) {
        //返回已到生效日期的待生效非当前版本数据集
        QFilter qf = getQFilter();
        // The caller owns the returned DataSet and must close it.
        return getDataSet(hrBaseServiceHelper, qf, "boid");
    }

    /**
     * Joins dataSet with joinDataSet, selects id, boid, datastatus and, when isVersion is true,
     * hisversion, then groups the rows by boid; for example joined rows with boid 7, 7 and 9 give
     * {7: two maps, 9: one map}. Only the joined result is closed here, not the two inputs.
     */
    public Map<Long, List<Map<String, Object>>> getJoinEntityStatus(DataSet dataSet, DataSet joinDataSet, Map<String, Set<String>> conditionMap, boolean isVersion) {
        Map<Long, List<Map<String, Object>>> joinEntityStatus = new HashMap<>(16);
        JoinDataSet join = dataSet.join(joinDataSet);
        // Each right-side field in a key's set adds its own join condition, so a key mapped to two
        // fields contributes two conditions.
        conditionMap.forEach((key, value) -> {
            for (String rightProp : value) {
                join.on(key, rightProp);
            }
        });
        if (isVersion) {
            join.select(new String[]{"id", "boid", "datastatus", "hisversion"});
        } else {
            join.select(new String[]{"id", "boid", "datastatus"});
        }
        DataSet finish = join.finish();
        while (finish.hasNext()) {
            Row row = finish.next();
            Map<String, Object> statusMap = Maps.newHashMapWithExpectedSize(16);
            statusMap.put("datastatus", row.getString("datastatus"));
            if (isVersion) {
                statusMap.put("hisversion", row.getString("hisversion"));
            }
            statusMap.put("id", row.getLong("id"));
            Long boId = row.getLong("boid");
            // getOrDefault followed by put creates the list for a boid on its first row and
            // appends to that same list afterwards.
            List<Map<String, Object>> rowList = joinEntityStatus.getOrDefault(boId, Lists.newArrayListWithExpectedSize(10));
            rowList.add(statusMap);
            joinEntityStatus.put(boId, rowList);
        }
        finish.close();
        return joinEntityStatus;
    }

    /**
     * 依据上级模型过滤条件获取下级模型元数据
     */
    @ExcludeFromJacocoGeneratedReport
    public DynamicObject[] getEntityMata(HRBaseServiceHelper hrBaseServiceHelper, List<String> appIds, QFilter parentFilter) {
        //根据上级过滤条件找出 id
        DynamicObject parentMeta = hrBaseServiceHelper.queryOne(new QFilter[]{parentFilter});
        // No matching parent model gives an empty array, so callers can loop without a null check.
        if (parentMeta == null) {
            return new DynamicObject[0];
        }
        String parentId = parentMeta.getString("id");

        //下级模型
        QFilter sonFilter = new QFilter("inheritPath", "like", "%" + parentId + "%");
        // Child models are those whose inheritPath contains the parent id as a substring, narrowed
        // here to the given apps and to BaseFormModel.
        sonFilter.and(new QFilter("bizapp", "in", appIds));
        sonFilter.and(new QFilter("modeltype", "=", "BaseFormModel"));
        return hrBaseServiceHelper.query(new QFilter[]{sonFilter});

    }

    /**
     * 获取待同步版本的过滤条件
     */
    @ExcludeFromJacocoGeneratedReport
    private QFilter getQFilter() {
        //获取当前时间
        Date now = HRDateTimeUtils.getNowDateTime();
        //包含非当前版本的
        QFilter qf = new QFilter("iscurrentversion", "=", "0");
        //取生效日期或计划变动生效日期小于当前时间的待生效版本
        QFilter beEffect = new QFilter("bsed", "<", now).and(new QFilter("datastatus", "=", EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus()));
        // Both branches require the to-be-effective status; joined by OR, either date passing is
        // enough, so a version with bsed tomorrow but changebsed yesterday is selected.
        QFilter planBeEffect = new QFilter("changebsed", "<", now).and(new QFilter("datastatus", "=", EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus()));
        QFilter qFilter = beEffect.or(planBeEffect);
        qf.and(qFilter);
        return qf;
    }

    public DataSet getDataSet(HRBaseServiceHelper hrBaseServiceHelper, QFilter qf, String selectFields) {
        // A null filter becomes an empty filter array, so every row of the entity is read.
        QFilter[] qFilters = qf == null ? new QFilter[0] : new QFilter[]{qf};
        // The query is named by this class plus a fixed suffix and has no ordering.
        DataSet dataSet = hrBaseServiceHelper.queryDataSet(HisSyncDataStatusRepository.class.getName() + ".getNeedSyncVersion", selectFields, qFilters, null);
        LOGGER.info("queryDyns:entityNumber：{}，qf：{}", hrBaseServiceHelper.getEntityName(), qf);
        return dataSet;
    }

    public DataSet getJoinDataSet(HRBaseServiceHelper hrBaseServiceHelper, String selectFields) {
        // No filter is given, so selectFields are read for every row of the entity.
        DataSet dataSet = hrBaseServiceHelper.queryDataSet(HisSyncDataStatusRepository.class.getName() + ".getNeedSyncVersion2", selectFields, null, null);
        LOGGER.info("getJoinDataSet:entityNumber：{}", hrBaseServiceHelper.getEntityName());
        return dataSet;
    }

}
