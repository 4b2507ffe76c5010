/*
 * Rebuilds the current-version record of each business object (boid) from its history versions.
 * WriteBackCurrentVersion completes the caller's current records with stored ones, collects all
 * version ids to find boids with temporary data, and gathers the fields not to copy. Then, per
 * boid with stored data, it sorts the versions, rebuilds their statuses and copies the first
 * effective or to-be-effective one onto the current record. A boid with nothing stored gets its
 * first version's planned date set and copied through copyFirstCurrentVersion. Versions whose
 * status was rebuilt are saved or returned, and updateOldVersion merges changed old versions by id
 * and saves those in a given id set.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.writeback;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.writeback.HisWriteBackCurrentBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.SortingDynamicObjectEffDateService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.timezone.HisTimeZoneService;
import kd.hr.hbp.business.domain.service.newhismodel.writeback.IHisWriteBackCurrentService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 历史数据模型，回写当前生效版本
 * 根据历史数据计算当前生效版本，然后保存
 */
public class HisWriteBackCurrentService implements IHisWriteBackCurrentService {

    /**
     * Lazily created shared instance guarded by double-checked locking in getInstance.
     */
    private static volatile HisWriteBackCurrentService hisWriteBackCurrentService = null;
    public static HisWriteBackCurrentService getInstance(){
        if(hisWriteBackCurrentService == null){
            synchronized(HisWriteBackCurrentService.class){
                if(hisWriteBackCurrentService == null){
                    hisWriteBackCurrentService = new HisWriteBackCurrentService();
                }
            }
        }
        return hisWriteBackCurrentService;
    }


    @Override
    public void WriteBackCurrentVersion(HisWriteBackCurrentBo hisWriteBackCurrentBo) {
        // Always saves; the returned list is dropped.
        WriteBackCurrentVersion(hisWriteBackCurrentBo, true);
    }

    /**
     * Returns null when there are no boids or after saving, and otherwise the versions whose
     * status was rebuilt, so callers passing isSave false must save that list themselves; with
     * isSave true and nothing rebuilt, the empty list is returned.
     */
    @Override
    public List<DynamicObject> WriteBackCurrentVersion(HisWriteBackCurrentBo hisWriteBackCurrentBo, boolean isSave) {
        // 待更新数据状态的单据
        List<DynamicObject> updateStatusVersionList = Lists.newArrayListWithExpectedSize(10);

        String entityNumber = hisWriteBackCurrentBo.getEntityNumber(); // 单据实体编号
        Map<Long, List<DynamicObject>> mapBoIdGroupAllVersion = hisWriteBackCurrentBo.getMapBoIdGroupAllVersion(); // key：业务ID，value：所有的数据版本
        List<DynamicObject> currentDynamicObjectList = hisWriteBackCurrentBo.getCurrentDynamicObjectList(); // 本次修改的当前生效数据
        Set<String> ignoreField = hisWriteBackCurrentBo.getIgnoreField(); // 忽略字段

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

        if (mapBoIdGroupAllVersion.isEmpty()) {
            return null;
        }
        Set<Long> boIdSet = mapBoIdGroupAllVersion.keySet();
        if (boIdSet.isEmpty()) {
            return null;
        }
        // 所有已存在数据的boid
        Set<Long> existBoIdSet = HisCommonEntityRepository.getExistsBoId(serviceHelper, boIdSet);

        // 已存在但不在本次当前数据中的boId集合
        HashSet<Long> differenceSet = new HashSet<>(16);
        // oldBoIdSet collects the boids the caller supplied a current record for; mapBoIdGroup
        // maps each boid to that record, with a later record of the same boid replacing an earlier
        // one.
        HashSet<Long> oldBoIdSet = new HashSet<>(16);
        Map<Long, DynamicObject> mapBoIdGroup = new HashMap<>(16);
        for (DynamicObject dynamicObject : currentDynamicObjectList) {
            Long boId = dynamicObject.getLong("boid");
            oldBoIdSet.add(boId);
            mapBoIdGroup.put(boId, dynamicObject);
        }
        // Stored boids lacking a supplied current record form the difference; their records are
        // loaded with the boid values as keys and appended to the caller's list and the map, so
        // stored boids can be written back too.
        differenceSet.addAll(existBoIdSet);
        differenceSet.removeAll(oldBoIdSet);
        if (differenceSet != null && differenceSet.size() > 0) {
            DynamicObject[] differenceDys = serviceHelper.loadDynamicObjectArray(differenceSet.toArray());
            for (DynamicObject dynamicObject : differenceDys) {
                Long boId = dynamicObject.getLong("boid");
                currentDynamicObjectList.add(dynamicObject);
                mapBoIdGroup.put(boId, dynamicObject);
            }
        }

        Date dateNow = new Date();
        // Ids of every non-null saved version across all boids feed the temporary-data lookup
        // below; versions with id 0 or null are left out.
        List<Long> idList = Lists.newArrayListWithCapacity(mapBoIdGroupAllVersion.size() * 2);
        for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupAllVersion.entrySet()) {
            List<DynamicObject> allDynamicObjectList = entry.getValue(); // 所有版本数据
            if (CollectionUtils.isEmpty(allDynamicObjectList)) {
                continue;
            }
            for (DynamicObject dynamicObject : allDynamicObjectList) {
                if (dynamicObject == null) {
                    continue;
                }
                Long id = dynamicObject.getLong("id");
                if (id != null && id != 0L) {
                    idList.add(id);
                }
            }
        }
        // 此集合中的boid，当前版本的ismodify置为1
        Set<Long> boIdHasRestTemp = HisCommonEntityRepository.getRestTempData(serviceHelper, idList, boIdSet);
        // 忽略字段
        Set<String> allIgnoreKeys = getAllIgnoreKeys(entityNumber);
        // Caller-supplied ignore fields add to the base and configured ones, so a field listed in
        // any of them is not copied.
        if (ignoreField != null && ignoreField.size() != 0) {
            allIgnoreKeys.addAll(ignoreField);
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupAllVersion.entrySet()) {
            Long boId = entry.getKey(); // 业务ID
            List<DynamicObject> allDynamicObjectList = entry.getValue(); // 所有版本数据
            if (CollectionUtils.isEmpty(allDynamicObjectList)) {
                continue;
            }
            // 当前版本
            DynamicObject dynamicObjectCurrent = mapBoIdGroup.get(boId);

            // Without a current record the boid is skipped entirely, so its versions get no status
            // rebuild either.
            if (dynamicObjectCurrent == null) {
                continue;
            }
            if (existBoIdSet.contains(boId)) {
                // 存在历史模型数据
                DynamicObject[] dynamicObjects = allDynamicObjectList.toArray(new DynamicObject[allDynamicObjectList.size()]);
                SortingDynamicObjectEffDateService.getInstance().quickSort(dynamicObjects);
                // firstBsed relies on the sort putting the earliest bsed first; the array cannot
                // be empty here because of the empty-list check above.
                Date firstBsed = dynamicObjects[0].getDate("bsed"); // 该版本下，生效日期最早的版本
                // 重新计算各版本的数据状态
                updateStatusVersionList.addAll(HisEffDateCommonService.getInstance().reBuildDataStatusBySortedArray(dynamicObjects));
                // 选择开始日期最早的，生效中，待生效的为最近一个版本
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // Only the first version in sorted order that is effective or to be effective
                    // is copied, then the loop breaks; if none qualifies, the current record stays
                    // as it was.
                    String dataStatus = dynamicObject.getString("datastatus");
                    if (!EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dataStatus)
                            && !EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(dataStatus)) {// 仅处理生效中和待生效的数据
                        continue;
                    }
                    // 将当前版本的数据复制到历史数据的当前版本对应单据
                    HRDynamicObjectUtils.copy(dynamicObject, dynamicObjectCurrent, allIgnoreKeys, true);
                    // 基础字段复制
                    dynamicObjectCurrent.set("sourcevid", dynamicObject.getLong("id"));
                    DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObjectCurrent);
                    // ismodify becomes 1 for boids returned by getRestTempData and 0 otherwise.
                    if (boIdHasRestTemp.contains(boId)) {
                        dynamicObjectCurrent.set("ismodify", "1");
                    } else {
                        dynamicObjectCurrent.set("ismodify", "0");
                    }
                    dynamicObjectCurrent.set("firstbsed", firstBsed);
                    DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObjectCurrent);
                    dynamicObjectCurrent.set("iscurrentversion", '1');
                    // Only an effective version gets the actual effective date, on both the
                    // current record and the version itself; a to-be-effective one keeps its bred.
                    if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dataStatus)) {
                        dynamicObjectCurrent.set("bred", dateNow); // 回写实际生效日期
                        dynamicObject.set("bred", dateNow); // 回写实际生效日期
                    }
                    break;

                }
            } else {
                // 不存在历史模型数据，直接保存当前版本数据
                DynamicObject newDynamicObject = allDynamicObjectList.get(0);

                // 初始化计划生效日期
                HisTimeZoneService.getInstance().firstInitPlanBsedAndStatus(newDynamicObject);
                // copyFirstCurrentVersion runs only when the current record's boid or id equals
                // this boid; either way the loop then moves on.
                Long oldBoId = dynamicObjectCurrent.getLong("boid");
                Long id = dynamicObjectCurrent.getLong("id");
                if (oldBoId.longValue() == boId.longValue() || id.longValue() == boId.longValue()) {
                    copyFirstCurrentVersion(dynamicObjectCurrent, newDynamicObject, dateNow);
                }
                continue;
            }
        }
        // Saving happens only when asked and when some version's status was rebuilt.
        if (isSave && CollectionUtils.isNotEmpty(updateStatusVersionList)) {
            serviceHelper.save(updateStatusVersionList.toArray(new DynamicObject[updateStatusVersionList.size()]));
            return null;
        }
        return updateStatusVersionList;
    }

    /**
     * Initializes a current record from the first version of a boid with no stored data: version
     * link, first effective date, planned date if the entity has that field, new-record and
     * master-id info, and the same data status. As in the loop above, bred is stamped on both
     * records only when that status is effective.
     */
    public void copyFirstCurrentVersion(DynamicObject dynamicObjectCurrent, DynamicObject newDynamicObject, Date dateNow) {
        // 不存在历史模型数据，直接保存当前版本数据
        // 生成历史模型数据
        dynamicObjectCurrent.set("iscurrentversion", '1');
        dynamicObjectCurrent.set("sourcevid", newDynamicObject.getLong("id"));//历史版本id
        dynamicObjectCurrent.set("firstbsed", newDynamicObject.getDate("bsed")); // 首次生效日
        boolean hasPlanBsedField = dynamicObjectCurrent.getDynamicObjectType().getProperties().containsKey("changebsed");
        if(hasPlanBsedField){
            dynamicObjectCurrent.set("changebsed", newDynamicObject.getDate("changebsed")); // 计划生效日期
        }
        // 基础字段赋值
        DynamicObjectCommonService.getInstance().setSimpleNewInfo(dynamicObjectCurrent);
        DynamicObjectCommonService.getInstance().setMastId(dynamicObjectCurrent);
        String dataStatus = newDynamicObject.getString("datastatus"); // 数据状态
        // 当前版本的数据状态与历史版本一致
        dynamicObjectCurrent.set("datastatus", dataStatus);
        if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dataStatus)) {
            dynamicObjectCurrent.set("bred", dateNow); // 回写实际生效日期
            newDynamicObject.set("bred", dateNow); // 回写实际生效日期
        }
    }


    /**
     * Keys not copied from a version to the current record, because they identify, version or
     * audit the current record itself.
     */
    public Set<String> getBaseIgnoreKeys() {
        Set<String> ignoreKeys = new HashSet<String>(); // 忽略字段
        ignoreKeys.add("id"); // 主键
        ignoreKeys.add("masterid"); // 主数据ID
        ignoreKeys.add("boid"); // 业务ID
        ignoreKeys.add("iscurrentversion"); // 当前版本
        ignoreKeys.add("auditstatus"); // 审批状态
        ignoreKeys.add("status"); // 单据状态
        ignoreKeys.add("createtime"); // 创建时间
        ignoreKeys.add("creator"); // 创建人
        ignoreKeys.add("creator_id"); // 创建人id
        ignoreKeys.add("versionsource");
        ignoreKeys.add("hisversion");//版本号
        return ignoreKeys;
    }

    @Override
    public Set<String> getAllIgnoreKeys(String entityNumber) {
        Set<String> ignoreKeys = getBaseIgnoreKeys();
        HRBaseServiceHelper serviceHelper= new HRBaseServiceHelper("hrcs_entityevent");
        QFilter qFilter=new QFilter("entity", "=", entityNumber);
        DynamicObject dy = serviceHelper.queryOriginalOne("ignorefield", qFilter.toArray());
        if(dy!=null) {
            String ignorefield = dy.getString("ignorefield");
            if (StringUtils.isNotEmpty(ignorefield)) {
                String[] ignorefields = ignorefield.split(",");
                if (ignorefields != null) {
                    for (String field : ignorefields) {
                        if (StringUtils.isNotEmpty(field)) {
                            ignoreKeys.add(field);
                        }
                    }
                }
            }

        }
        return ignoreKeys;
    }

    @Override
    public void updateOldVersion(HRBaseServiceHelper serviceHelper, List<DynamicObject> updateDateVersionList,
                                 List<DynamicObject> updateStatusVersionList, Set<Long> oldVersionIdSet) {
        // Only versions whose id is in oldVersionIdSet are saved; others in either list are
        // ignored.
        List<DynamicObject> newUpdateList = Lists.newArrayListWithExpectedSize(10);
        Map<Long, DynamicObject> mapOldVersion = mergeVersionListData(updateDateVersionList, updateStatusVersionList);
        // Nothing is saved when both lists are empty or no old ids are given.
        if (MapUtils.isEmpty(mapOldVersion) || CollectionUtils.isEmpty(oldVersionIdSet)) {
            return;
        }
        Date effDate = new Date();
        for (Map.Entry<Long, DynamicObject> entry : mapOldVersion.entrySet()) {
            Long id = entry.getKey();
            if (id == null || !oldVersionIdSet.contains(id)) {
                continue;
            }
            DynamicObject dynamicObject = entry.getValue();
            String dataStatus = dynamicObject.getString("datastatus");
            Date realEffEndDate = dynamicObject.getDate("brled");
            // An invalidated version gets the current moment as its actual expiry date only if it
            // has none, so an earlier stamp is kept; versions with every other status are saved
            // unchanged.
            if (EnumHisDataVersionStatus.INVALIDED.getStatus().equals(dataStatus) && realEffEndDate == null) {
                dynamicObject.set("brled", effDate); // 实际失效日期
            }
            newUpdateList.add(dynamicObject);
        }
        serviceHelper.save(newUpdateList.toArray(new DynamicObject[newUpdateList.size()]));

    }

    /**
     * 合并到一个MAP
     * @param updateDateVersionList
     * @param updateStatusVersionList
     * @return
     */
    public Map<Long, DynamicObject> mergeVersionListData(List<DynamicObject> updateDateVersionList,
                                                         List<DynamicObject> updateStatusVersionList) {
        Map<Long, DynamicObject> mapOldVersion = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isNotEmpty(updateDateVersionList)) {
            for (DynamicObject dy : updateDateVersionList) {
                Long id = dy.getLong("id");
                mapOldVersion.put(id, dy);
            }
            if (CollectionUtils.isNotEmpty(updateStatusVersionList)) {
                for (DynamicObject dyOldVersion : updateStatusVersionList) {
                    mapOldVersion.put(dyOldVersion.getLong("id"), dyOldVersion);
                }
            }
        } else if (CollectionUtils.isNotEmpty(updateStatusVersionList)) {
            for (DynamicObject dy : updateStatusVersionList) {
                Long id = dy.getLong("id");
                mapOldVersion.put(id, dy);
            }
        }
        return mapOldVersion;
    }

}
