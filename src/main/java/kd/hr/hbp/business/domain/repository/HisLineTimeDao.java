/*
 * Single shared DAO for history-version lookups on an arbitrary entity. Each method builds a new
 * HRBaseServiceHelper for the given entity name, runs one query, and turns the result into a
 * boolean, a map or a small result object. Methods that stream a DataSet close it in finally.
 */
package kd.hr.hbp.business.domain.repository;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcNoInitResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRStringUtils;

public class HisLineTimeDao {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile HisLineTimeDao dao = null;

    private HisLineTimeDao() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating a DAO.
     */
    public static HisLineTimeDao getInstance() {
        if (dao == null) {
            synchronized (HisLineTimeDao.class) {
                if (dao == null) {
                    dao = new HisLineTimeDao();
                }
            }
        }
        return dao;
    }


    /**
     * 数据是否存在暂存版本
     * @param entityId 实体id
     * @param pkId 主键id
     * @return boolean
     */
    public boolean hasTempVersion(String entityId, Object pkId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        QFilter[] qFilters = {
                new QFilter("id", QCP.equals, pkId)
        };
        DataSet dataSet = helper.queryDataSet(HisLineTimeDao.class.getName() + ".hasTempVersion", "ismodify", qFilters);
        try {
            // Reads only the first row for pkId. The data counts as having a temp version only
            // when ismodify's string form equals "true"; an unknown pkId has none.
            if (!dataSet.hasNext()) {
                return false;
            }
            String isModify =  dataSet.next().getString("ismodify");
            return HRStringUtils.equals(isModify, "true");
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 查询所有暂存版本
     * @param entityId 实体id
     * @param pkId 主键id
     * @return DynamicObjectCollection 暂存版本数据
     */
    public DynamicObjectCollection queryAllTempVersions(String entityId, Object pkId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        // A temp version is a row whose boid is pkId and whose datastatus equals the TEMP status.
        // Only the listed display and audit columns are returned.
        QFilter[] qFilters = {
                new QFilter("boid", QCP.equals, pkId),
                new QFilter("datastatus", QCP.equals, EnumHisDataVersionStatus.TEMP.getStatus())
        };
        return helper.queryOriginalCollection("id, name, number, modifier, modifytime", qFilters);
    }


    /**
     *
     * @param entityId 实体id
     * @param pkIds 主键ids
     * @return Map<Object, String>  key:id  value:enable
     */
    @ExcludeFromJacocoGeneratedReport
    public Map<Object, String> queryEnables(String entityId, Set<Object> pkIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        QFilter[] qFilters = {
                new QFilter("id", QCP.in, pkIds)
        };
        // pkIds must be non-null, since its size sizes the map. Ids with no row are simply absent
        // from the result, so callers must not assume every key is present.
        Map<Object, String> enableMap = Maps.newHashMapWithExpectedSize(pkIds.size());
        DataSet dataSet = helper.queryDataSet(HisLineTimeDao.class.getName() + ".queryAllTempVersions", "id, enable", qFilters);
        try {
            for(Row row : dataSet) {
                Object pk = row.get("id");
                String enable = row.getString("enable");
                // If the query ever returned the same id twice, the later row's enable value would
                // overwrite the earlier one.
                enableMap.put(pk, enable);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return enableMap;
    }

    /**
     *
     * @param entityId 实体id
     * @param boId 业务id
     * @return Object 当前数据是否系统预制
     */
    public Object queryCurrentDataIsSysPreset(String entityId, Object boId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        QFilter[] qFilters = {
                new QFilter("id", QCP.equals, boId)
        };
        DynamicObject dy = helper.queryOriginalOne("issyspreset", qFilters);
        // Returns null when no row has this id; otherwise it returns the raw issyspreset value
        // without conversion.
        return dy == null ? null : dy.get("issyspreset");
    }


    public HisVersionCalcNoInitResult getNotInitStatus(String entityNumber, Object boId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // The filter reads as boid = boId AND ((not current AND initstatus in "0","1") OR
        // current), which fetches the current version plus any non-current versions in initial
        // status "0" or "1".
        QFilter qFilterInitVersion = new QFilter("iscurrentversion", QCP.equals, '0').and(
                new QFilter("initstatus", QCP.in, Arrays.asList("0", "1"))
        );
        QFilter qFilterCurrentVersion = new QFilter("iscurrentversion", QCP.equals, '1');
        //版本类型初始或者话生效版本
        QFilter qFilterBoId = new QFilter("boid", QCP.equals, boId);
        QFilter qFilterAll = qFilterBoId.and(qFilterInitVersion.or(qFilterCurrentVersion));
        QFilter[] qFilters = {
                qFilterAll
        };
        Set<String> initStatusSet = Sets.newHashSetWithExpectedSize(2);
        Date firstEffDate = null;
        DataSet dataSet = helper.queryDataSet(HisLineTimeDao.class.getName() + ".getNotInitStatus", "initstatus,iscurrentversion,firstbsed", qFilters);
        try {
            for (Row row : dataSet) {
                Boolean isCurrentVersion = row.getBoolean("iscurrentversion");
                // firstbsed is taken from the first current-version row only. A later current row
                // falls through to the initstatus check like any other row.
                if(isCurrentVersion && firstEffDate == null) {
                    firstEffDate = row.getDate("firstbsed");
                    continue;
                }
                String initstatus = row.getString("initstatus");
                // Only "0" and "1" are collected, so the set holds at most those two values; for
                // rows current(firstbsed D) and non-current "0", the result is {"0"} with date D.
                if("0".equals(initstatus) || "1".equals(initstatus)) {
                    initStatusSet.add(initstatus);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // Without a current version there is no first effective date, and the method returns null
        // instead of a result object.
        if(firstEffDate == null) {
            return null;
        }
        HisVersionCalcNoInitResult hisVersionCalcNoInitResult = new HisVersionCalcNoInitResult();
        hisVersionCalcNoInitResult.setSetResult(initStatusSet);
        hisVersionCalcNoInitResult.setFirstEffDate(firstEffDate);
        return hisVersionCalcNoInitResult;
    }

}
