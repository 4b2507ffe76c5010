/*
 * Moves history-model records into effect once their pending versions reach their effective date,
 * entity by entity, for entities found through nine time-series template filters on entity
 * metadata. Two entry points gather the matching entities: synBaseData excludes entities through a
 * dependency table, and synByBo excludes them through the caller's ignore list and task
 * configurations and also runs the configured validation services. For each entity, pending boIds
 * are read from a DataSet in batches of up to 1000. Each batch goes through due-version filtering,
 * personal-data calculation, current-version write-back, a transactional save and an event record.
 * synByBo also writes validation failures to hrcs_hissyncerror, updating, deleting or inserting
 * rows so the table follows the latest validation. Results are per-entity lists of synced boIds,
 * or for synBaseData a map from entity number to the saved current-version rows.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.bubasedata.HisCalcPersonalDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusValidateResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntityValidateErrorMsgBo;
import kd.hr.hbp.business.domain.model.newhismodel.writeback.HisWriteBackCurrentBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.repository.HisSyncDataStatusRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisModelEventService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.personal.HisPersonalDataService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.writeback.HisWriteBackCurrentService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * description: His同步生效数据serviceHelper
 */
@ExcludeFromJacocoGeneratedReport
public class HisSynDataStatusServicerHelper {

    private static final Log LOGGER = LogFactory.getLog(HisSynDataStatusServicerHelper.class);
    /**
     * Field name read on each loaded row to separate current-version rows from the other version
     * rows.
     */
    public static final String IS_CURRENT_VERSION = "iscurrentversion";
    /**
     * Field name used to read boIds from the pending DataSet and to group loaded rows by business
     * object.
     */
    public static final String BOID = "boid";

    /**
     * Batch size: once 1000 boIds are buffered from the DataSet they are processed and a fresh
     * buffer is started, so no load or transaction covers more than 1000 boIds.
     */
    private static final int MAX_FETCH_BOID = 1000;

    /**
     * Runs the nine template filters in a fixed order for the given apps and fills the returned
     * map with entity number to the current-version rows of that entity's latest saved batch; the
     * per-entity result lists built along the way are discarded. A batch that fails removes its
     * entity from the map.
     */
    @Deprecated
    public static Map<String, DynamicObject[]> synBaseData(List<String> appIds) {
        // Entity metadata for every template filter below is queried through this one helper.
        HRBaseServiceHelper metaHelper = new HRBaseServiceHelper("bos_entitymeta");
        // '人力业务协同单据'
        QFilter hisBuSideTimeSeqFilter = new QFilter("number", "=", "hbp_hisbusidetimeseqtpl");
        // 人员信息时间序列
        QFilter hisBuTimeSeqFilter = new QFilter("number", "=", "hbp_hisbutimeseqtpl");
        // 组织架构时间序列
        QFilter hisTimeSeqFilter = new QFilter("number", "=", "hbp_histimeseqtpl");
        // '人力业务组时间序列'
        QFilter hisBuGrpTimeSeqFilter = new QFilter("number", "=", "hbp_hisbugrptimeseqtpl");
        // '组织分组时间序列
        QFilter hisGrpTimeSeqFilter = new QFilter("number", "=", "hbp_hisgrptimeseqtpl");
        // '人力业务关系时间序列
        QFilter hisBuTreeTimeSeqFilter = new QFilter("number", "=", "hbp_hisbutreetimeseqtpl");
        // '组织关系时间序列
        QFilter hisTreeTimeSeqFilter = new QFilter("number", "=", "hbp_histreetimeseqtpl");
        // '原子级人员时间序列
        QFilter oriminTimeSeqFilter = new QFilter("number", "=", "hbp_orimintimeseqtpl");
        // 原子级组织时间序列
        QFilter oriTimeSeqFilter = new QFilter("number", "=", "hbp_oritimeseqtpl");
        // Shared result map; it is passed down to every batch step, which puts or removes the
        // entity's entry.
        Map<String, DynamicObject[]> map = new HashMap<>();
        batchProcessData(metaHelper, appIds, hisBuSideTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, hisBuTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, hisTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, hisBuGrpTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, hisGrpTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, hisBuTreeTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, hisTreeTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, oriminTimeSeqFilter, map);
        batchProcessData(metaHelper, appIds, oriTimeSeqFilter, map);
        return map;
    }

    /**
     * 根据入参同步数据
     *
     * @param hisSyncStatusParamBo
     * @return
     */
    public static HrApiResponse<HisSyncStatusResponseBo> synByBo(HisSyncStatusParamBo hisSyncStatusParamBo) {
        // Uses the same nine template filters as synBaseData, but exclusions come from the
        // parameter object and task configurations, validation services can hold back boIds, and
        // no map of saved rows is kept.
        HRBaseServiceHelper metaHelper = new HRBaseServiceHelper("bos_entitymeta");
        // '人力业务组时间序列'
        QFilter hisBuGrpTimeSeqFilter = new QFilter("number", "=", "hbp_hisbugrptimeseqtpl");
        // '组织分组时间序列
        QFilter hisGrpTimeSeqFilter = new QFilter("number", "=", "hbp_hisgrptimeseqtpl");
        // '人力业务协同单据'
        QFilter hisBuSideTimeSeqFilter = new QFilter("number", "=", "hbp_hisbusidetimeseqtpl");
        // 人员信息时间序列
        QFilter hisBuTimeSeqFilter = new QFilter("number", "=", "hbp_hisbutimeseqtpl");
        // 组织架构时间序列
        QFilter hisTimeSeqFilter = new QFilter("number", "=", "hbp_histimeseqtpl");
        // '原子级人员时间序列
        QFilter oriminTimeSeqFilter = new QFilter("number", "=", "hbp_orimintimeseqtpl");
        // 原子级组织时间序列
        QFilter oriTimeSeqFilter = new QFilter("number", "=", "hbp_oritimeseqtpl");
        // '人力业务关系时间序列
        QFilter hisBuTreeTimeSeqFilter = new QFilter("number", "=", "hbp_hisbutreetimeseqtpl");
        // '组织关系时间序列
        QFilter hisTreeTimeSeqFilter = new QFilter("number", "=", "hbp_histreetimeseqtpl");
        // Each call returns one result per entity that was not ignored under that template; the
        // lists are appended in call order, so the response is grouped by template.
        List<HisSyncStatusEntityDataBo> hisSyncStatusEntityDataBoList
        = batchProcessData(metaHelper, hisSyncStatusParamBo, hisBuSideTimeSeqFilter);
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, hisBuTimeSeqFilter));
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, hisTimeSeqFilter));
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, hisBuGrpTimeSeqFilter));
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, hisGrpTimeSeqFilter));
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, hisBuTreeTimeSeqFilter));
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, hisTreeTimeSeqFilter));
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, oriminTimeSeqFilter));
        hisSyncStatusEntityDataBoList.addAll(batchProcessData(metaHelper, hisSyncStatusParamBo, oriTimeSeqFilter));

        // Only the data is set on the response; no status or message is filled in here.
        HrApiResponse<HisSyncStatusResponseBo> response = new HrApiResponse<>();
        HisSyncStatusResponseBo hisSyncStatusResponseBo = new HisSyncStatusResponseBo();
        hisSyncStatusResponseBo.setHisSyncStatusEntityDataBoList(hisSyncStatusEntityDataBoList);
        response.setData(hisSyncStatusResponseBo);
        return response;
    }

    /**
     * 处理数据
     *
     * @param entityNumber    实体标识
     * @param excludeBoId     排除的boId数据集合
     * @param synSuccessBaseDataMap 同步成功的基础实体数据
     * @return HisSyncStatusEntityDataBo
     */
    public static HisSyncStatusEntityDataBo processData(String entityNumber, List<Long> excludeBoId, Map<String, DynamicObject[]> synSuccessBaseDataMap) {
        // Helper bound to the entity itself; the batch step later reads the entity number back
        // through getEntityName.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        HisSyncStatusEntityDataBo hisSyncStatusEntityDataBo = new HisSyncStatusEntityDataBo();
        hisSyncStatusEntityDataBo.setEntityNumber(entityNumber);
        // Starts with an empty boId list, so callers get a non-null list even when nothing is
        // synced or an exception is caught.
        hisSyncStatusEntityDataBo.setBoIds(Lists.newArrayListWithExpectedSize(256));
        DataSet dataSet = null;
        try {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            // An entity type with an empty alias is returned with no boIds, and no pending-data
            // query is run.
            if (StringUtils.isEmpty(dataEntityType.getAlias())) {
                return hisSyncStatusEntityDataBo;
            }
            // Cursor over the boIds that need a version sync; the finally block closes it on every
            // path after this point.
            dataSet = HisSyncDataStatusRepository.getInstance().getNeedSyncVersionDataSet(serviceHelper);
            // Buffer for the current batch; it is replaced, not cleared, after each full batch,
            // because the batch step removes excluded ids from the list it gets and clears it on
            // failure.
            List<Long> boIdList = Lists.newArrayListWithExpectedSize(10);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                boIdList.add(row.getLong(BOID));
                // Example: 2,500 pending boIds give batches of 1000 and 1000 inside the loop, and
                // a final 500 handled after it.
                if (boIdList.size() == MAX_FETCH_BOID) {
                    processData(boIdList, serviceHelper, excludeBoId, synSuccessBaseDataMap, hisSyncStatusEntityDataBo);
                    // 切换集合数据接收新的分页数据
                    boIdList = Lists.newArrayListWithExpectedSize(10);
                }

            }
            // 处理最后一次的limit
            if (CollectionUtils.isNotEmpty(boIdList)) {
                // Handles the trailing partial batch; it is skipped when the count was zero or an
                // exact multiple of 1000.
                processData(boIdList, serviceHelper, excludeBoId, synSuccessBaseDataMap, hisSyncStatusEntityDataBo);
            }
        } catch (Exception exception) {
            // Any exception ends the loop: boIds from batches already synced stay in the result,
            // and the remaining rows are not processed.
            LOGGER.error("processData:entityNumber={}", entityNumber, exception);
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return hisSyncStatusEntityDataBo;
    }

    /**
     * 处理每个分组的ID，同步ID以外的数据
     *
     * @param boIdList               分组ID集合
     * @param serviceHelper          通用实体查询入口
     * @param excludeBoId            排除的ID集合
     * @param synSuccessBaseDataMap  同步成功的基础实体数据
     * @param hisSyncStatusEntityDataBo 实体同步状态
     */
    private static void processData(List<Long> boIdList, HRBaseServiceHelper serviceHelper, List<Long> excludeBoId, Map<String, DynamicObject[]> synSuccessBaseDataMap, HisSyncStatusEntityDataBo hisSyncStatusEntityDataBo) {
        // Changes the caller's batch list in place; excluded boIds come from the caller's map or
        // from failed validations.
        boIdList.removeIf(excludeBoId::contains);
        // Null comes back when nothing in the batch was synced or the transaction was rolled back,
        // so only a non-empty list is appended.
        List<Long> successBoIdList = processData(boIdList, serviceHelper, synSuccessBaseDataMap);
        if (CollectionUtils.isNotEmpty(successBoIdList)) {
            hisSyncStatusEntityDataBo.getBoIds().addAll(successBoIdList);
        }
    }

    /**
     * Used by the app-based path, which excludes no boIds.
     */
    private static HisSyncStatusEntityDataBo processData(String entityNumber, Map<String, DynamicObject[]> synSuccessBaseDataMap) {
        return processData(entityNumber, Lists.newArrayList(), synSuccessBaseDataMap);
    }

    /**
     * 批量处理数据
     *
     * @param metaHelper      查询实体元数据服务元
     * @param filter          查询过滤条件
     * @param synSuccessBaseDataMap 同步成功的基础实体数据
     * @return
     */
    private static List<HisSyncStatusEntityDataBo> batchProcessData(HRBaseServiceHelper metaHelper, List<String> appIds, QFilter filter, Map<String, DynamicObject[]> synSuccessBaseDataMap) {
        // Metadata rows matching the template filter for the given apps.
        DynamicObject[] dynResults = HisSyncDataStatusRepository.getInstance().getEntityMata(metaHelper, appIds, filter);
        List<HisSyncStatusEntityDataBo> boList = Lists.newArrayListWithExpectedSize(dynResults.length);
        // Queried again on every call, so each of the nine template passes reads hrcs_edentity
        // once more.
        Set<String> excludeEntities = getExcludeEntitiesByDependent();
        for (DynamicObject dyn : dynResults) {
            // The exclusion check uses the metadata row's id, while processing uses its number.
            if (!excludeEntities.contains(dyn.getString("id"))) {
                HisSyncStatusEntityDataBo bo = processData(dyn.getString("number"), synSuccessBaseDataMap);
                boList.add(bo);
            }
        }
        return boList;
    }

    /**
     * 批量处理数据
     *
     * @param metaHelper            查询实体元数据服务元
     * @param hisSyncStatusParamBo  同步参数
     * @param filter                实体过滤条件
     * @return 实体同步状态集合
     */
    private static List<HisSyncStatusEntityDataBo> batchProcessData(HRBaseServiceHelper metaHelper, HisSyncStatusParamBo hisSyncStatusParamBo, QFilter filter) {
        List<String> appIds = hisSyncStatusParamBo.getAppIds();
        // This list belongs to the caller's parameter object and is extended in place with
        // task-config exclusions, so exclusions added in one template pass also apply to the later
        // passes and are visible to the caller.
        List<String> ignoreEntities = hisSyncStatusParamBo.getIgnoreEntities();
        Map<String, List<Long>> excludeBoIdMap = hisSyncStatusParamBo.getExcludeBoIdMap();
        DynamicObject[] entities = HisSyncDataStatusRepository.getInstance().getEntityMata(metaHelper, appIds, filter);
        DynamicObjectCollection filteredDynCol = new DynamicObjectCollection();
        // Loaded once per template pass; the exclusion set and the validation-service map both
        // come from these same configurations.
        DynamicObject[] taskConfigs = getTaskConfigs(appIds);
        Set<String> excludeEntities = getExcludeEntities(taskConfigs);
        ignoreEntities.addAll(excludeEntities);
        for (DynamicObject entity : entities) {
            String entityNumber = entity.getString("number");
            // Entities are filtered by number against the merged ignore list.
            if (!ignoreEntities.contains(entityNumber)) {
                filteredDynCol.add(entity);
            }
        }
        List<HisSyncStatusEntityDataBo> boList = Lists.newArrayListWithExpectedSize(filteredDynCol.size());
        Map<String, List<DynamicObject>> serviceMap = getServiceMap(taskConfigs);
        Map<String, HisEntitySyncStatusValidateResultBo> validateResultBoMap = Maps.newHashMapWithExpectedSize(filteredDynCol.size());
        for (DynamicObject dyn : filteredDynCol) {
            String entityNum = dyn.getString("number");
            HisEntitySyncStatusValidateResultBo validateResultBo = HisSynDataStatusServicerHelper.validateBusiness(entityNum, serviceMap);
            // When the caller supplied a list for this entity, that same list is extended below
            // with the failing boIds.
            List<Long> excludeBoIdList = excludeBoIdMap.get(entityNum) == null ? Lists.newArrayListWithExpectedSize(10) : excludeBoIdMap.get(entityNum);
            // A null result means no validation service is configured for the entity, so it is
            // synced with only the caller's exclusions.
            if (validateResultBo != null) {
                validateResultBoMap.put(entityNum, validateResultBo);
                List<HisEntityValidateErrorMsgBo> hisEntityValidateErrorMsgBoList = validateResultBo
                        .getHisEntityValidateErrorMsgBoList();
                for (HisEntityValidateErrorMsgBo hisEntityValidateErrorMsgBo : hisEntityValidateErrorMsgBoList) {
                    // Every boId that validation reports is held back from this sync.
                    excludeBoIdList.add(hisEntityValidateErrorMsgBo.getBoId());
                }
            }
            // A null map means no saved current rows are collected on this path.
            HisSyncStatusEntityDataBo bo = processData(dyn.getString("number"), excludeBoIdList, null);
            boList.add(bo);
        }
        // Called once per template pass with that pass's results only; stored error rows of
        // entities without a validation service are left untouched.
        writeErrorLog(validateResultBoMap);
        return boList;
    }

    /**
     * 业务校验是否能执行同步
     * @param entityNum 实体号
     * @param serviceMap 实体对应应用服务map
     * @return
     */
    private static HisEntitySyncStatusValidateResultBo validateBusiness(String entityNum, Map<String, List<DynamicObject>> serviceMap) {
        // serviceMap holds, for each entity, the task configurations that list it; each
        // configuration's rows are scanned again to find the rows naming this entity.
        List<DynamicObject> serviceList = serviceMap.get(entityNum);
        HisEntitySyncStatusValidateResultBo bo = null;
        if (!CollectionUtils.isEmpty(serviceList)) {
            for (DynamicObject dynamicObject : serviceList) {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject service : dynamicObjectCollection) {
                    // entity.id is compared with the entity number, so a match needs that field to
                    // hold the number.
                    if (HRStringUtils.equals(entityNum, service.getString("entity.id"))) {
                        String cloud = dynamicObject.getString("bizapp.bizcloud.number");
                        String app = dynamicObject.getString("bizapp.number");
                        String serviceName = service.getString("entityservice");
                        String method = service.getString("entitymethod");
                        // The method defaults to validate when the row leaves it empty.
                        if (HRStringUtils.isEmpty(method)) {
                            method = "validate";
                        }
                        HisEntitySyncStatusParamBo hisEntitySyncStatusParamBo = new HisEntitySyncStatusParamBo();
                        hisEntitySyncStatusParamBo.setEntityNumberList(Lists.newArrayList(entityNum));
                        // Calls the configured service in the configuration's app and its cloud
                        // (cloud number lowercased), sending a parameter that names only this
                        // entity.
                        HrApiResponse<HisEntitySyncStatusResultBo> response = (HrApiResponse<HisEntitySyncStatusResultBo>) HRMServiceHelper.invokeBizService(
                            cloud.toLowerCase(), app, serviceName, method, hisEntitySyncStatusParamBo);
                        HisEntitySyncStatusResultBo data = response.getData();
                        List<HisEntitySyncStatusValidateResultBo> hisEntitySyncStatusValidateResultBoList = data
                                .getHisEntitySyncStatusValidateResultBoList();
                        // Only the first validation result is read, since only one entity was
                        // sent.
                        HisEntitySyncStatusValidateResultBo hisEntitySyncStatusValidateResultBo = hisEntitySyncStatusValidateResultBoList
                            .get(0);
                        // The first service's result becomes the merged result, and later
                        // services' error messages are appended to its list, so errors from all
                        // services for the entity add up.
                        if (bo == null) {
                            bo = hisEntitySyncStatusValidateResultBo;
                        } else {
                            List<HisEntityValidateErrorMsgBo> hisEntityValidateErrorMsgBoList
                            = bo.getHisEntityValidateErrorMsgBoList();
                            hisEntityValidateErrorMsgBoList.addAll(hisEntitySyncStatusValidateResultBo.getHisEntityValidateErrorMsgBoList());
                        }

                    }
                }

            }
        }
        // Null when no configured row matched the entity.
        return bo;
    }

    /**
     * 记录同步错误数据
     * @param validateResultBoMap 校验结果map
     */
    public static void writeErrorLog(Map<String, HisEntitySyncStatusValidateResultBo> validateResultBoMap) {
       // Changes are collected first and written at the end in this order: deletes, then updates,
       // then inserts.
       DynamicObjectCollection updateCol = new DynamicObjectCollection();
       DynamicObjectCollection insertCol = new DynamicObjectCollection();
       List<Long> deleteIdList = Lists.newArrayListWithExpectedSize(validateResultBoMap.size());
       // Maps entity number to the boIds that fail in this run.
       Map<String, Set<Long>> entityBOMap = Maps.newHashMapWithExpectedSize(validateResultBoMap.size());
       // 将校验结果拼成map
       for (Map.Entry<String, HisEntitySyncStatusValidateResultBo> entry : validateResultBoMap.entrySet()) {
           for (HisEntityValidateErrorMsgBo bo : entry.getValue().getHisEntityValidateErrorMsgBoList()) {
               String entityNumber = entry.getKey();
               // Example: validation of entity E reports boIds 1 and 2, and the table holds E/2
               // and E/3. Row E/2 gets the new message and is updated, row E/3 is queued for
               // deletion, and E/1 is inserted.
               Set<Long> boIdSet = entityBOMap.getOrDefault(entityNumber, Sets.newHashSetWithExpectedSize(validateResultBoMap.size()));
               boIdSet.add(bo.getBoId());
               entityBOMap.put(entityNumber, boIdSet);
           }
       }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_hissyncerror");
        // Loads only the stored rows of entities validated in this run.
        DynamicObject[] errorResults = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("entitynumber", "in", validateResultBoMap.keySet())});
        // Maps entity number to the boIds already stored; the insert pass uses it to avoid storing
        // a boId twice.
        Map<String, Set<Long>> entityBODBMap = Maps.newHashMapWithExpectedSize(errorResults.length);
        // 做修改和删除
        for (DynamicObject errorResult : errorResults) {
            // 当前数据库的实体
            String entityNumber = errorResult.getString("entitynumber");
            long boId = errorResult.getLong("boid");

            Set<Long> boIdSet = entityBODBMap.getOrDefault(entityNumber, Sets.newHashSetWithExpectedSize(errorResults.length));
            boIdSet.add(boId);
            entityBODBMap.put(entityNumber, boIdSet);
            // 现在的校验结果
            HisEntitySyncStatusValidateResultBo hisEntitySyncStatusValidateResultBo = validateResultBoMap.get(entityNumber);

            // When the entity has errors now, a stored boId that still fails gets its message
            // refreshed, and a stored boId that no longer fails is deleted. When the entity has no
            // errors now, all of its stored rows are deleted.
            if (hisEntitySyncStatusValidateResultBo != null && !hisEntitySyncStatusValidateResultBo.getHisEntityValidateErrorMsgBoList().isEmpty()) {
                Set<Long> nowBoIdSet = entityBOMap.get(entityNumber);
                // 现在的校验结果列表有值
                for (HisEntityValidateErrorMsgBo hisEntityValidateErrorMsgBo : hisEntitySyncStatusValidateResultBo.getHisEntityValidateErrorMsgBoList()) {
                    if (boId == hisEntityValidateErrorMsgBo.getBoId()) {
                        errorResult.set("errormsg", hisEntityValidateErrorMsgBo.getErrorMsg());
                        updateCol.add(errorResult);
                    } else if (!nowBoIdSet.contains(boId) ) {
                        // 之前有，现在校验可以过了
                        deleteIdList.add(errorResult.getLong("id"));
                    }
                }
            } else {
                // 现在的校验结果列表无值
                // 之前有校验结果，现在校验可以过了
                deleteIdList.add(errorResult.getLong("id"));
            }
        }
        // 做插入操作
        for (Map.Entry<String, HisEntitySyncStatusValidateResultBo> entry : validateResultBoMap.entrySet()) {
            // For an entity with no stored rows, every error is inserted; otherwise only boIds
            // that are not stored yet are inserted.
            if (!entityBODBMap.containsKey(entry.getKey())) {
                // 插入新的实体错误
                for (HisEntityValidateErrorMsgBo bo : entry.getValue().getHisEntityValidateErrorMsgBoList()) {
                    DynamicObject error = buildErrorDyn(serviceHelper, entry.getKey(), bo.getBoId(), bo.getErrorMsg());
                    insertCol.add(error);
                }
            } else {
                // 寻找实体下需要插入的ID
                Set<Long> dbBoIdSet = entityBODBMap.get(entry.getKey());
                for (HisEntityValidateErrorMsgBo bo : entry.getValue().getHisEntityValidateErrorMsgBoList()) {
                    Long boId = bo.getBoId();
                    if (!dbBoIdSet.contains(boId)) {
                        DynamicObject error = buildErrorDyn(serviceHelper, entry.getKey(), bo.getBoId(), bo.getErrorMsg());
                        insertCol.add(error);
                    }
                }
            }
        }
        // 删除
        serviceHelper.delete(deleteIdList.toArray());
        // 更新
        serviceHelper.save(updateCol);
        // 插入
        serviceHelper.save(insertCol);
    }

    /**
     * 构造同步错误时需要插入的数据
     * @param serviceHelper 同步错误serviceHelper
     * @param entityNumber 实体号
     * @param boId boId
     * @param errorMsg 错误原因
     * @return 需要插入的实体
     */
    private static DynamicObject buildErrorDyn(HRBaseServiceHelper serviceHelper, String entityNumber, Long boId, String errorMsg) {
        // Builds a new hrcs_hissyncerror row for one failing boId, with processstatus set to the
        // character '1'.
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        dynamicObject.set("entitynumber", entityNumber);
        dynamicObject.set("boid", boId);
        dynamicObject.set("errormsg", errorMsg);
        dynamicObject.set("processstatus", '1');
        return dynamicObject;
    }

    /**
     * 处理分组的数据，返回状态同步到生效的数据
     *
     * @param partitionList          需要处理的数据
     * @param serviceHelper          通用实体查询入口
     * @param synSuccessBaseDataMap  同步成功的基础实体数据
     * @return 同步的boId集合
     */
    private static List<Long> processData(List<Long> partitionList, HRBaseServiceHelper serviceHelper, Map<String, DynamicObject[]> synSuccessBaseDataMap) {
        // Every exit without a result returns null rather than an empty list; the caller checks
        // for it.
        if (CollectionUtils.isEmpty(partitionList)) {
            return null;
        }
        String entityNumber = serviceHelper.getEntityName();
        //boId获取当前版本和所有的版本
        DynamicObject[] dyCurrentAndVersions = HisCommonEntityRepository.loadOldEffDataByBoIds(serviceHelper, new HashSet<>(partitionList));
        if (dyCurrentAndVersions == null || dyCurrentAndVersions.length == 0) {
            LOGGER.info("processData error: can not find current version.");
            return null;
        }
        //筛选出待更新版本: 状态为待生效, 且变更生效日期或生效日期小于当前日期
        List<DynamicObject> dyCurrentAndVersionList = filterData(dyCurrentAndVersions);
        if (CollectionUtils.isEmpty(dyCurrentAndVersionList)) {
            return null;
        }
        List<DynamicObject> dyVersionList = new ArrayList<>(partitionList.size());
        List<DynamicObject> dyCurrentList = new ArrayList<>(partitionList.size());
        for (DynamicObject dynamicObject : dyCurrentAndVersionList) {
            boolean isCurrentVersion = dynamicObject.getBoolean(IS_CURRENT_VERSION);
            if (isCurrentVersion) {
                dyCurrentList.add(dynamicObject);
            } else {
                dyVersionList.add(dynamicObject);
            }
        }
        // Both kinds of row must be present in the batch as a whole; this is not checked per boId.
        if (CollectionUtils.isEmpty(dyCurrentList) || CollectionUtils.isEmpty(dyVersionList)) {
            LOGGER.info("processData error: data error! Only have current version or version.");
            return null;
        }
        // Non-current versions grouped by boId; the personal-data step and the write-back step
        // share this grouping.
        Map<Long, List<DynamicObject>> mapBoIdGroupAllVersion = dyVersionList.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong(BOID)));
        LOGGER.info("queryDyns:mapBoIdGroupAllVersion.length：{}", mapBoIdGroupAllVersion.size());
        // The same HisTransBo goes to the personal-data calculation and later to saveEvent, so the
        // event is recorded on the object that calculation used.
        HisTransBo hisTransBo = new HisTransBo();
        HisCalcPersonalDataBo hisCalcPersonalDataBo = new HisCalcPersonalDataBo(serviceHelper, entityNumber, null, mapBoIdGroupAllVersion);
        hisCalcPersonalDataBo.setHisTransBo(hisTransBo);
        // 计算个人数据
        HisPersonalDataService.getInstance().batchCalcPersonalData(hisCalcPersonalDataBo);
        DynamicObject[] dyCurrents = dyCurrentList.toArray(new DynamicObject[dyCurrentList.size()]);
        // 回写生效日期版本
        HisWriteBackCurrentBo hisWriteBackCurrentBo = new HisWriteBackCurrentBo(entityNumber, mapBoIdGroupAllVersion, dyCurrentList, null);
        // The false flag is passed through to the write-back service. The versions it returns are
        // saved below, and an empty result ends the batch with nothing saved.
        List<DynamicObject> updateStatusVersionList
        = HisWriteBackCurrentService.getInstance().WriteBackCurrentVersion(hisWriteBackCurrentBo, false);
        if (CollectionUtils.isEmpty(updateStatusVersionList)) {
            return null;
        }
        DynamicObject[] needUpdateVersions = updateStatusVersionList.toArray(new DynamicObject[updateStatusVersionList.size()]);
        // 更新数据
        try (TXHandle txHandle = TX.required()) {
            try {
                // 保存当前版本数据
                serviceHelper.save(dyCurrents);
                // One timestamp is used for every version closed in this batch.
                Date effDate = new Date();
                // 生效成功的数据的状态同步到生效
                for (DynamicObject dynamicObject : needUpdateVersions) {
                    // An invalided version gets brled set to now only when it has none, so a real
                    // end date that already exists is kept.
                    String dataStatus = dynamicObject.getString("datastatus");
                    Date realEffEndDate = dynamicObject.getDate("brled");
                    // 同步状态时，如果实际失效已经存在则不再管他
                    if (EnumHisDataVersionStatus.INVALIDED.getStatus().equals(dataStatus) && realEffEndDate == null) {
                        dynamicObject.set("brled", effDate);
                    }
                }
                serviceHelper.save(needUpdateVersions);
                saveEvent(hisTransBo, entityNumber, dyCurrents);
                // Stores this batch's current rows, replacing the rows of any earlier batch of the
                // same entity.
                if (synSuccessBaseDataMap != null) {
                    synSuccessBaseDataMap.put(entityNumber, dyCurrents);
                }
            } catch (Exception ex) {
                // A failure drops the entity from the map even when its earlier batches succeeded.
                if (synSuccessBaseDataMap != null) {
                    synSuccessBaseDataMap.remove(entityNumber);
                }
                // Clears the caller's batch list; the caller discards that list afterwards.
                partitionList.clear();
                LOGGER.error("syn datastatus error,entity number:{}", entityNumber);
                LOGGER.error("syn datastatus error,message:{}", ex.toString());
                // Rolls back this transaction without rethrowing, so later batches and entities
                // still run.
                txHandle.markRollback();
                return null;
            }
        }
        // Reports every boId that has a current row in the filtered data, whichever versions
        // write-back returned.
        return dyCurrentList.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toList());
    }

    /**
     * 找到待同步数据
     * @param dyCurrentAndVersions 所有当前版本和版本信息
     * @return 待同步数据
     */
    private static List<DynamicObject> filterData(DynamicObject[] dyCurrentAndVersions) {
        // Groups all loaded rows, current and versions, by boId.
        Map<Long, List<DynamicObject>> mapBoIdGroupAllVersion = Stream.of(dyCurrentAndVersions).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong(BOID)));
        // A single "now" is used for every comparison in this call.
        Date date = new Date();
        Set<Long> boIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupAllVersion.entrySet()) {
            List<DynamicObject> dynamicObjectList = entry.getValue();
            if (CollectionUtils.isEmpty(dynamicObjectList)) {
                continue;
            }
            boolean hasToBeEffVersion = false;
            for (DynamicObject dy : dynamicObjectList) {
                String dataStatus = dy.getString("datastatus");
                if (!EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(dataStatus)) {
                    continue;
                }
                // changebsed takes precedence: when it is set, only it is compared and bsed is
                // ignored. For example, changebsed tomorrow with bsed yesterday is not due.
                Date planBsed = dy.getDate("changebsed");
                Date startDate = dy.getDate("bsed");
                if (planBsed != null) {
                    // The comparison is strict, so a date equal to now to the millisecond is not
                    // due.
                    if (planBsed.getTime() < date.getTime()) {
                        hasToBeEffVersion = true;
                        break;
                    }
                } else if (startDate != null && startDate.getTime() < date.getTime()) {
                    hasToBeEffVersion = true;
                    break;
                }
            }
            if (hasToBeEffVersion) {
                boIdSet.add(entry.getKey());
            }
        }
        // Returns the current and version rows of the due boIds in their loaded order.
        return Arrays.stream(dyCurrentAndVersions).filter(dy -> boIdSet.contains(dy.getLong(BOID))).collect(Collectors.toList());
    }


    /**
     * 保存计算个人数据的操作事件
     */
    private static void saveEvent(HisTransBo hisTransBo, String number, DynamicObject[] list) {
        // Marks the event as run automatically, with the atom batch type.
        hisTransBo.setTransExecuteMode(EventOperateEnums.EVENT_EXECUTE_AUTO.getValue());
        hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
        // 新的数据
        List<HisTransBusinessBo> listHisTransBusinessBo = Lists.newArrayListWithCapacity(list.length);
        // Adds one main business entry per saved current row.
        for (DynamicObject dynamicObject : list) {
            HisTransBusinessBo hisTransBusinessBo = new HisTransBusinessBo();
            hisTransBusinessBo.setBoId(dynamicObject.getLong("boid"));
            hisTransBusinessBo.setEntityNumber(number);
            // 获取实体对应应用id
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(number);
            hisTransBusinessBo.setAppId(appIdByFormNum);
            hisTransBusinessBo.setMainBo(true);
            listHisTransBusinessBo.add(hisTransBusinessBo);
        }
        hisTransBo.setListHisTransBusinessBo(listHisTransBusinessBo);
        // 保存计算个人数据操作记录
        HisModelEventService.getInstance().saveEvent(hisTransBo);

    }

    /**
     * 获取排除的实体
     * @return Set<String>
     */
    private static Set<String> getExcludeEntitiesByDependent() {
        HRBaseServiceHelper edEntityHelper = new HRBaseServiceHelper("hrcs_edentity");
        // Reads every hrcs_edentity row; no filter is applied.
        DynamicObject[] results = edEntityHelper.query("entity.dentityid", new QFilter[0]);
        Set<String> excludeEntities = Sets.newHashSetWithExpectedSize(results.length);
        for (DynamicObject result : results) {
            // The caller compares these values with metadata row ids.
            excludeEntities.add(result.getString("entity.dentityid"));
        }
        return excludeEntities;
    }

    /**
     * 获取不处理的实体
     * @param taskConfigs 任务配置集合
     * @return
     */
    private static Set<String> getExcludeEntities(DynamicObject[] taskConfigs) {
        // Union over all configurations; duplicates collapse in the set.
        Set<String> excludeEntities = Sets.newHashSetWithExpectedSize(taskConfigs.length);
        for (DynamicObject taskConfig : taskConfigs) {
            DynamicObjectCollection entry = taskConfig.getDynamicObjectCollection("excludeentryentity");
            for (DynamicObject row : entry) {
                // The caller compares these values with entity numbers.
                String entityNum = row.getString("excludeentity.id");
                excludeEntities.add(entityNum);
            }
        }
        return excludeEntities;
    }

    /**
     * 获取实体和应用服务的map关系
     * @param taskConfigs 任务配置集合
     * @return Map<String, List<DynamicObject>>
     */
    private static Map<String, List<DynamicObject>> getServiceMap(DynamicObject[] taskConfigs) {
        // Maps entity.id to the configurations that have a row naming it.
        Map<String, List<DynamicObject>> serviceMap = Maps.newHashMapWithExpectedSize(taskConfigs.length);
        for (DynamicObject taskConfig : taskConfigs) {
            DynamicObjectCollection services = taskConfig.getDynamicObjectCollection("entryentity");
            for (DynamicObject service : services) {
                String entityNum = service.getString("entity.id");
                // getOrDefault followed by put creates the list the first time an entity is seen.
                List<DynamicObject> taskConfigList = serviceMap.getOrDefault(entityNum, Lists.newArrayListWithExpectedSize(taskConfigs.length));
                taskConfigList.add(taskConfig);
                serviceMap.put(entityNum, taskConfigList);
            }
        }
        return serviceMap;
    }

    /**
     * 获取任务配置
     * @param appIds 应用标识集合
     * @return
     */
    private static DynamicObject[] getTaskConfigs(List<String> appIds) {
        HRBaseServiceHelper taskConfigServiceHelper = new HRBaseServiceHelper("hrcs_taskconfig");
        // Loads the configurations whose task app field matches any of the given app ids.
        return taskConfigServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("taskbizapp.fbasedataid.id", "in", appIds)});
    }
}
