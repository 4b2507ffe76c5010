/*
 * Saves versioned business data in two modes: a temporary save that marks rows as drafts, and an
 * effective save that turns them into history versions. The effective save groups incoming rows by
 * boid. For each current-version row it creates a separate first history version, validates the
 * effective dates against older versions and calls HisVersionCalcService once per boid. It then
 * writes back the current versions, updates the old versions, records a transaction event and
 * processes attachments. Several lists are created by the caller and filled by helper methods, so
 * the order of calls in saveEffVersion matters.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisValidateRespBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachAndDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.business.domain.model.newhismodel.bubasedata.HisCalcPersonalDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.writeback.HisWriteBackCurrentBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.calc.HisVersionCalcService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.personal.HisPersonalDataService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.timezone.HisTimeZoneService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.writeback.HisWriteBackCurrentService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisModelEventService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisSaveVersion;
import kd.hr.hbp.business.domain.util.HisModelImportUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisPersonalDataType;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRHisEntryObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * @description 抽象保存底座
 */
public abstract class AbstractHisSaveVersion implements IHisSaveVersion {


    /**
     * 暂存保存：
     * 单据状态置为暂存，并将对应的当前版本标记为已修改。
     */
    @Override
    public void saveTempVersion(HisVersionParamBo hisVersionParamBo, HRBaseServiceHelper serviceHelper) {
        // Return early on empty input because dynamicObjects[0] is read below to get the entity's
        // properties.
        DynamicObject[] dynamicObjects = hisVersionParamBo.getHisDyns();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }

        // 是否有单据状态
        DataEntityPropertyCollection properties = dynamicObjects[0].getDataEntityType().getProperties();
        // Both flags are read once from the first row's type and applied to every row in the
        // array.
        boolean hasStatus = HisModelImportUtil.hasStatus(properties);
        // 是否启用状态
        boolean hasEnable = HisModelImportUtil.hasEnable(properties);

        // Validation runs before any field is changed, so a failing array throws with no row
        // modified.
        HisValidateService.getInstance().saveValidate(dynamicObjects);

        Set<Long> boIdSet = new HashSet<Long>(8);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long boId = dynamicObject.getLong("boid");
            boolean isCurrentVersion = dynamicObject.getBoolean("iscurrentversion");

            // 若单据状态不为B且启用状态不为10，则设置为“暂存”
            boolean nonSubmitted = hasStatus && !HRStringUtils.equals(dynamicObject.getString("status"), "B");
            // Both checks require the field to exist. For example, if hasStatus is true but
            // hasEnable is false, nonEnabling is false, so status is never forced to "A".
            boolean nonEnabling = hasEnable && !HRStringUtils.equals(dynamicObject.getString("enable"), "10");
            if (nonSubmitted && nonEnabling) {
                dynamicObject.set("status", "A");
            }
            // 设置修改人，修改时间
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObject);
            HisTimeZoneService.getInstance().initPlanBsed(dynamicObject);
            // 非当前版本记录boid，用于标记对应的当前版本
            if (!isCurrentVersion) {
                // The set collapses duplicate boids, so each current version is loaded and flagged
                // only once.
                boIdSet.add(boId);
                // 删除掉原有版本信息
                dynamicObject.set("hisversion", null);
            }
        }
        // 给分录型基础资料的分录行创建BOID
        HRHisEntryObjectUtils.initEntryBoId(dynamicObjects, hisVersionParamBo.getEntityNumber());

        // When every row was a current version, boIdSet stays empty and the null/empty check below
        // ends the method without saving anything.
        DynamicObject[] dynamicObjectCurrentArray = HisCommonEntityRepository.getOldCurrentDataArray(serviceHelper, boIdSet);

        if (dynamicObjectCurrentArray == null || dynamicObjectCurrentArray.length == 0) {
            return;
        }
        for (DynamicObject dynamicObjectCurrent : dynamicObjectCurrentArray) {
            // 标记当前版本已修改
            dynamicObjectCurrent.set("ismodify", "1");
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObjectCurrent);
        }
        // 设置masterid
        DynamicObjectCommonService.getInstance().setMastId(dynamicObjectCurrentArray);

        // A single batch save covers all flagged current versions after masterid has been set on
        // them.
        serviceHelper.save(dynamicObjectCurrentArray);
    }


    /**
     * 保存生效版本：按boid分组、计算版本并写回当前版本
     */
    @Override
    public DynamicObject[] saveEffVersion(HisVersionParamBo hisVersionParamBo, HisTransBo hisTransBo, HRBaseServiceHelper serviceHelper, boolean isBatch) {
        DynamicObject[] dynamicObjects = hisVersionParamBo.getHisDyns();

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            // Returns null, not an empty array, when there is nothing to save.
            return null;
        }

        // Computed before validation and before groupByBoId assigns ids and status, so it reflects
        // the rows as passed in; it is used later by initPlanBsedByList.
        Set<Long> canNotUpdatePlanBsedIdSet = HisTimeZoneService.getInstance().canNotUpdatePlanBsedSet(serviceHelper, dynamicObjects);
        HisValidateService.getInstance().saveValidate(dynamicObjects);

        List<DynamicObject> currentDynamicObjectList = new ArrayList<DynamicObject>(8);
        String entityNumber = hisVersionParamBo.getEntityNumber();
        List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList = null;
        Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = hisVersionParamBo.getMapHisAttachmentBos();
        if (mapHisAttachmentBos == null) {
            mapHisAttachmentBos = new HashMap<Long, List<HisAttachmentBo>>(8);
            // The new map is stored back on the parameter object so the caller and
            // processAttachment share the same instance.
            hisVersionParamBo.setMapHisAttachmentBos(mapHisAttachmentBos);
        }
        if (!CollectionUtils.isEmpty(mapHisAttachmentBos) && hisVersionParamBo.isNeedProcessAttachment()) {
            // The list is only allocated when there are attachments to process; otherwise it stays
            // null and groupByBoId creates one lazily when it generates a first version.
            hisAttachmentSourceIdBoList = new ArrayList<HisAttachmentSourceIdBo>(8);
        }

        // 先给分录行创建BOID，首个历史版本复制当前版本时随之带上
        HRHisEntryObjectUtils.initEntryBoId(dynamicObjects, entityNumber);
        // groupByBoId assigns ids and status, fills currentDynamicObjectList with the
        // current-version rows, and maps each boid to the rows to be versioned.
        HisAttachAndDataBo hisAttachAndDataBo = groupByBoId(dynamicObjects, serviceHelper, currentDynamicObjectList, hisAttachmentSourceIdBoList, hisVersionParamBo);
        Map<Long, List<DynamicObject>> mapBoIdGroupData = hisAttachAndDataBo.getMapBoIdGroupData();
        // Reassigned because groupByBoId may have created a new list when the one passed in was
        // null.
        hisAttachmentSourceIdBoList = hisAttachAndDataBo.getHisAttachmentSourceIdBoList();
        // 初始化事务信息
        hisTransBo = buildHisTransBo(hisVersionParamBo, hisTransBo, mapBoIdGroupData);

        // buildHisTransBo never returns null, so the business list can be attached to it directly;
        // the same list is later extended by buildNewVersionHisTransBo.
        List<HisTransBusinessBo> listHisTransBusinessBo = hisTransBo.getListHisTransBusinessBo();
        if (listHisTransBusinessBo == null) {
            listHisTransBusinessBo = new ArrayList<HisTransBusinessBo>(8);
            hisTransBo.setListHisTransBusinessBo(listHisTransBusinessBo);
        }


        List<DynamicObject> newDynamicObjectResult = new ArrayList<DynamicObject>(8);
        List<DynamicObject> allVersionDynamicObjectResult = new ArrayList<DynamicObject>(8);
        // Passed to processVersion for every boid, then stripped of rows without an id by
        // removeNewDy before it reaches updateOldVersion.
        List<DynamicObject> updateDateVersionList = new ArrayList<DynamicObject>(8);

        // 基础资料是否允许多条待生效
        boolean allowMultiToBeEffData = HisCommonEntityRepository.getAllowMultiToBeEffData(entityNumber);

        // A current-version row appears here under its own boid, represented by its generated
        // first version rather than by itself.
        Set<Long> boIdSet = mapBoIdGroupData.keySet();
        // 计算个人数据
        HisCalcPersonalDataBo hisCalcPersonalDataBo = new HisCalcPersonalDataBo(serviceHelper, entityNumber, hisVersionParamBo.getPersonalDataType(), mapBoIdGroupData);
        // 处理数据和事务的关联关系
        hisCalcPersonalDataBo.setHisTransBo(hisTransBo);
        // Personal data is calculated once for all groups, before any per-boid version
        // calculation.
        HisPersonalDataService.getInstance().batchCalcPersonalData(hisCalcPersonalDataBo);

        // All old effective versions are loaded in one query and grouped by boid. oldVersionIdSet
        // stays null when none exist.
        DynamicObject[] allOldDynamicObjects = HisCommonEntityRepository.loadOldEffVersionByBoIds(serviceHelper, boIdSet);
        Set<Long> oldVersionIdSet = null;
        if (allOldDynamicObjects != null && allOldDynamicObjects.length > 0) {
            oldVersionIdSet = Arrays.stream(allOldDynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        }
        Map<Long, List<DynamicObject>> mapDyListGroup = getDyListGroupByBoId(allOldDynamicObjects);
        for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupData.entrySet()) {
            Long boId = entry.getKey();
            List<DynamicObject> newDynamicObjectList = entry.getValue();
            List<DynamicObject> dynamicObjectList = mapDyListGroup.get(boId);
            DynamicObject[] oldDynamicObjects = null;
            if (dynamicObjectList != null && dynamicObjectList.size() > 0) {
                oldDynamicObjects = dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);
            }
            // Planned effective dates are set for every save type except the personal-data save.
            if (!EnumHisPersonalDataType.PERSONAL_DATA_SAVE.getType().equals(hisVersionParamBo.getPersonalDataType())) {
                HisTimeZoneService.getInstance().initPlanBsedByList(newDynamicObjectList, canNotUpdatePlanBsedIdSet);
            }

            // The date array is sorted by planned effective date and is null when the group is
            // empty.
            EffStartEndDateBo[] effStartEndDateBos = buildStartEndDateBoList(newDynamicObjectList);
            if (hisVersionParamBo.isNeedValidateDate()) {
                // Date validation only happens when the parameter asks for it, and validateDate
                // itself returns early when the boid has no old versions.
                validateDate(entityNumber, newDynamicObjectList, oldDynamicObjects, boId);
            }
            HisTransBusinessBo hisTransBusinessBo = new HisTransBusinessBo();
            hisTransBusinessBo.setBoId(boId);
            hisTransBusinessBo.setEntityNumber(entityNumber);
            // newDynamicObjectList is collected into the result only after this call, so the
            // result holds whatever the list contains once processVersion returns.
            HisVersionCalcService.getInstance().processVersion(newDynamicObjectList, effStartEndDateBos, oldDynamicObjects, hisTransBusinessBo, serviceHelper, hisAttachmentSourceIdBoList, updateDateVersionList);

            newDynamicObjectResult.addAll(newDynamicObjectList);
            // Pending versions are counted over both old and new rows. For example, one old
            // TO_BE_EFFECT version plus one new TO_BE_EFFECT version gives 2, which throws when
            // multiple pending versions are not allowed.
            long toBeEffDataCount = 0;
            if (oldDynamicObjects != null && oldDynamicObjects.length > 0) {
                toBeEffDataCount = Arrays.stream(oldDynamicObjects).filter(hisDy -> HRStringUtils.equals(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), hisDy.getString("datastatus"))).count();
            }
            if (!CollectionUtils.isEmpty(newDynamicObjectList)) {
                toBeEffDataCount += newDynamicObjectList.stream().filter(dy ->
                        HRStringUtils.equals(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), dy.getString("datastatus"))).count();
            }

            // 不允许多条待生效时，待生效版本不能超过一条
            if (!allowMultiToBeEffData && toBeEffDataCount > 1) {
                throw new KDBizException(ResManager.loadKDString("操作失败，该基础资料只允许有一条“待生效”数据版本。", "AbstractHisSaveVersion_1", "hrmp-hbp-business", new Object[0]));
            }
            // Old versions of every boid are pooled so the write-back below sees the full version
            // history.
            if (oldDynamicObjects != null) {
                Collections.addAll(allVersionDynamicObjectResult, oldDynamicObjects);
            }

            // Exactly the boid equal to mainBoId is marked as main; a null mainBoId marks none.
            hisTransBusinessBo.setMainBo(hisVersionParamBo.getMainBoId() != null && hisVersionParamBo.getMainBoId().longValue() == boId.longValue());

            // 设置事务里面的业务数据信息
            listHisTransBusinessBo.add(hisTransBusinessBo);
        }
        // Rows in the update list that have no id are removed so updateOldVersion only touches
        // persisted versions.
        removeNewDy(updateDateVersionList);

        Set<String> dataStatusSet = new HashSet<String>(4);
        dataStatusSet.add(EnumHisDataVersionStatus.DELETED.getStatus());
        // 移除已经删除的版本
        removeVersion(newDynamicObjectResult, dataStatusSet);
        // TEMP is added after the first removal, so it only filters the pooled old versions.
        dataStatusSet.add(EnumHisDataVersionStatus.TEMP.getStatus());

        // 移除已删除和暂存的版本
        removeVersion(allVersionDynamicObjectResult, dataStatusSet);

        // New versions are appended so that each boid's group for the write-back contains both old
        // and new versions.
        allVersionDynamicObjectResult.addAll(newDynamicObjectResult);
        // 构建新生成的版本参数
        buildNewVersionHisTransBo(hisTransBo, newDynamicObjectResult);

        // Returns null if no versions remain after filtering.
        Map<Long, List<DynamicObject>> mapBoIdGroupAllVersion = groupDynamicObjectByBoId(allVersionDynamicObjectResult);
        // 写回当前版本
        HisWriteBackCurrentBo hisWriteBackCurrentBo = new HisWriteBackCurrentBo(entityNumber, mapBoIdGroupAllVersion, currentDynamicObjectList, null);
        // The returned list holds versions whose status the write-back changed; it is passed with
        // the date-change list and old ids to updateOldVersion.
        List<DynamicObject> updateStatusVersionList = HisWriteBackCurrentService.getInstance().WriteBackCurrentVersion(hisWriteBackCurrentBo, false);

        // 更新老版本
        HisWriteBackCurrentService.getInstance().updateOldVersion(serviceHelper, updateDateVersionList, updateStatusVersionList, oldVersionIdSet);

        // Batch callers skip event saving here. A recursive call only resets the recursion flag,
        // so the outer call saves the event.
        if (!isBatch) {
            if (hisTransBo != null && !hisTransBo.getRecursionNoSave()) {
                IHisModelEventService hisModelEventService = new HisModelEventService();
                hisModelEventService.saveEvent(hisTransBo);
                // The event id is copied back so the caller can read it from the parameter object.
                hisVersionParamBo.setEventId(hisTransBo.getEventId());
            } else {
                // 递归不需要保存，以外层保存为准
                hisTransBo.setRecursionNoSave(false);
            }
        }

        // Current versions are appended after the transaction versions were built, so they are
        // returned but are not registered as transaction versions.
        newDynamicObjectResult.addAll(currentDynamicObjectList);

        // 处理附件
        if (hisVersionParamBo.isNeedProcessAttachment() && HisCommonService.getInstance().hasAttachments(FormMetadataCache.getRootControl(entityNumber))) {
            processAttachment(hisAttachmentSourceIdBoList, currentDynamicObjectList, mapHisAttachmentBos, entityNumber);
        }

        DynamicObject[] dynamicObjectsResult = newDynamicObjectResult.toArray(new DynamicObject[newDynamicObjectResult.size()]);
        // masterid and entry boids are set again on the final array, covering first versions
        // copied in groupByBoId and rows produced by processVersion.
        DynamicObjectCommonService.getInstance().setMastId(dynamicObjectsResult);
        HRHisEntryObjectUtils.initEntryBoId(dynamicObjectsResult, entityNumber);
        return dynamicObjectsResult;
    }

    /**
     * Throws KDBizException when the new versions' date sections are invalid for the boid, or when
     * they do not connect with the old versions.
     */
    private void validateDate(String entityNumber, List<DynamicObject> newDynamicObjectList, DynamicObject[] oldDynamicObjects, Long boId) {
        if (oldDynamicObjects == null || oldDynamicObjects.length == 0) {
            // With no old versions, no check runs at all, not even on the new rows' own sections.
            return;
        }
        EffStartEndDateBo[] effStartEndDateBos = buildStartEndDateBoList(newDynamicObjectList);
        List<HisValidateRespBo> hisValidateRespBoList = HisEffDateCommonService.getInstance().validateVersionDateSection(entityNumber, effStartEndDateBos, boId);
        if (hisValidateRespBoList != null && hisValidateRespBoList.size() > 0) {
            // Only the first response is inspected; any later responses are ignored.
            HisValidateRespBo hisValidateRespBo = hisValidateRespBoList.get(0);
            if (hisValidateRespBo.isError()) {
                throw new KDBizException(hisValidateRespBo.getMsg());
            }
        }

        // Old versions contribute only bsed and bsled, without a planned date and without sorting.
        List<EffStartEndDateBo> effStartEndDateBoList = new ArrayList<EffStartEndDateBo>(oldDynamicObjects.length);
        for (DynamicObject dynamicObject : oldDynamicObjects) {
            EffStartEndDateBo effStartEndDateBo = new EffStartEndDateBo();
            effStartEndDateBo.setEffectStartDate(dynamicObject.getDate("bsed"));
            effStartEndDateBo.setEffectEndDate(dynamicObject.getDate("bsled"));
            effStartEndDateBoList.add(effStartEndDateBo);
        }
        // Checks that the new date sections link up with the old versions' sections without a gap.
        HisValidateRespBo hisValidateRespBo = HisEffDateCommonService.getInstance().validateVersionDisconnect(effStartEndDateBos, effStartEndDateBoList, boId);
        if(hisValidateRespBo!= null && hisValidateRespBo.isError()) {
            throw new KDBizException(hisValidateRespBo.getMsg());
        }
    }

    /**
     * 按boid分组，并为当前版本数据生成首个历史版本
     */
    private HisAttachAndDataBo groupByBoId(DynamicObject[] dynamicObjects, HRBaseServiceHelper serviceHelper,
                                           List<DynamicObject> currentDynamicObjectList, List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList,
                                           HisVersionParamBo hisVersionParamBo) {
        // Both optional inputs are indexed by the row's position i, so their order must match
        // dynamicObjects.
        long[] firstVersionIds = hisVersionParamBo.getFirstVersionIds();
        List<Map<String, Object>> customizedFiledValue = hisVersionParamBo.getCustomizedFiledValue();

        int size = dynamicObjects.length;
        Map<Long, List<DynamicObject>> mapBoIdGroupData = new HashMap<Long, List<DynamicObject>>(size);
        // The entity name from the first row is used for id generation, so the array must be
        // non-empty (saveEffVersion ensures this).
        String entityName = dynamicObjects[0].getDataEntityType().getName();
        Set<Long> idSet = new HashSet<Long>(dynamicObjects.length);

        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong("id");
            // Only rows that already have an id need the existence check below.
            if (id != null && id != 0) {
                idSet.add(id);
            }
        }
        Set<Long> oldIdSet = null;
        if (idSet != null && idSet.size() > 0) {
            // oldIdSet stays null when no row has an id, which disables the duplicate check.
            oldIdSet = HisCommonEntityRepository.getEffectVersionBoId(serviceHelper, idSet);
        }
        DataEntityPropertyCollection properties = dynamicObjects[0].getDataEntityType().getProperties();
        boolean hasStatus = HisModelImportUtil.hasStatus(properties);

        // 前一半给无id的数据，后一半给首个历史版本
        long[] ids = ORM.create().genLongIds(entityName, 2 * size);
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");

            Long boId = dynamicObject.getLong("boid");
            Long id = dynamicObject.getLong("id");
            if (hasStatus) {
                // 生效保存统一设置单据状态
                dynamicObject.set("status", "C");
            }

            // 没有id时生成新id，已有id时校验该版本是否已存在
            if (id == null || id == 0L) {
                // Rows without an id take ids[i] from the first half of the generated block.
                id = ids[i];
                dynamicObject.set("id", id);
            } else {
                String dataStatus = dynamicObject.getString("datastatus");
                // An existing id that is already an effective version is rejected unless the row
                // is TEMP. For example, resubmitting an already confirmed version throws error
                // 501.
                if (!EnumHisDataVersionStatus.TEMP.getStatus().equals(dataStatus) && oldIdSet != null && oldIdSet.contains(id)) {
                    String errorMsg = ResManager.loadKDString("确认变更失败，该数据版本已存在。", "AbstractHisSaveVersion_4", "hrmp-hbp-business", new Object[0]);
                    throw new KDBizException(new ErrorCode(
                            EnumResponseCode.FAIL_501.getCode(), errorMsg
                    ), new Object[0]);
                }
            }

            if (boId == null || boId == 0L) {
                // A brand-new business object uses its own id as boid, so it is treated as the
                // current version and enters the first-version branch below.
                dynamicObject.set("boid", id);
                boId = id;
                // 新数据作为当前版本
                dynamicObject.set("iscurrentversion", '1');
            }

            boolean isCurrentVersion = dynamicObject.getBoolean("iscurrentversion");
            DynamicObject dyNewVersion = null;
            // boid与id相同表示当前版本，需另外生成一个历史版本
            if (boId.longValue() == id.longValue()) {
                // boid equal to id is reserved for the current version; any other row with that
                // shape is rejected.
                if (!isCurrentVersion) {
                    throw new KDBizException(ResManager.loadKDString("非当前前版本数据，不允许(业务ID)boid与主键(fid)相同", "AbstractHisSaveVersion_3", "hrmp-hbp-business", new Object[0]));
                }
                dyNewVersion = serviceHelper.generateEmptyDynamicObject();
                // Takes a caller-supplied first-version id if available, otherwise ids[size + i]
                // from the second half of the block.
                Long newID = getVersionId(ids, firstVersionIds, i, size);
                dyNewVersion.set("id", newID);

                if (hisAttachmentSourceIdBoList == null) {
                    // Created lazily when the caller passed null; it is returned through
                    // HisAttachAndDataBo so the caller sees it.
                    hisAttachmentSourceIdBoList = new ArrayList<HisAttachmentSourceIdBo>(10);
                }
                HisAttachmentSourceIdBo hisAttachmentSourceIdBo = new HisAttachmentSourceIdBo();
                hisAttachmentSourceIdBo.setId(newID);
                hisAttachmentSourceIdBo.setSourceId(boId);
                // The first version's sourceId is the current row's id (boid), which lets
                // processAttachment recognise the current row later.
                hisAttachmentSourceIdBo.setFirstVersion(true);
                hisAttachmentSourceIdBoList.add(hisAttachmentSourceIdBo);

                // Everything except id and masterid is copied, so the first version keeps the id
                // assigned just above.
                HRDynamicObjectUtils.copy(dynamicObject, dyNewVersion, getBaseIgnoreKeys(), true);
                DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dyNewVersion);

                // 设置当前版本为标记为true
                dynamicObject.set("iscurrentversion", '1');

                // The current row is kept out of the group map and only returned through this
                // list.
                currentDynamicObjectList.add(dynamicObject);
                // 计算数据状态
                dyNewVersion.set("datastatus",
                        HisEffDateCommonService.getInstance().calcDataStatus(effStartDate, effEndDate));
                // 首个版本不是当前版本
                dyNewVersion.set("iscurrentversion", '0');
                // 设置自定义字段的值
                setCustomizedFiledValue(dyNewVersion, i, customizedFiledValue);
            }
            // 计算数据状态
            dynamicObject.set("datastatus",
                    HisEffDateCommonService.getInstance().calcDataStatus(effStartDate, effEndDate));
            // 其余均为非当前版本
            if (dyNewVersion == null) {
                // Rows that did not produce a first version are historical versions, not current
                // ones.
                dynamicObject.set("iscurrentversion", '0');
            }
            List<DynamicObject> dynamicObjectList = mapBoIdGroupData.get(boId);
            if (dynamicObjectList == null) {
                dynamicObjectList = new ArrayList<DynamicObject>();
            }
            if (dyNewVersion != null) {
                // For a current row, the group holds the first version instead of the row itself.
                dynamicObjectList.add(dyNewVersion);
            } else {
                dynamicObjectList.add(dynamicObject);
            }

            mapBoIdGroupData.put(boId, dynamicObjectList);
        }
        HisAttachAndDataBo hisAttachAndDataBo = new HisAttachAndDataBo();
        hisAttachAndDataBo.setMapBoIdGroupData(mapBoIdGroupData);
        hisAttachAndDataBo.setHisAttachmentSourceIdBoList(hisAttachmentSourceIdBoList);
        return hisAttachAndDataBo;
    }

    /**
     * 构建事务相关参数对象
     */
    private HisTransBo buildHisTransBo(HisVersionParamBo hisVersionParamBo, HisTransBo hisTransBo, Map<Long, List<DynamicObject>> mapBoIdGroupData) {
        if (hisTransBo == null) {
            hisTransBo = new HisTransBo();
        }
        // 批量已设置的批次类型保持不变
        if (hisTransBo.getTransBatchType() != null) {
            // A batch type set by an earlier or outer call is kept unchanged.
            return hisTransBo;
        }
        // One boid gives SINGLE; otherwise the atomic flag decides. For example, three boids with
        // isAtomicTrans false give NOTATOM.
        if (mapBoIdGroupData.size() == 1) {
            hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue());
        } else {
            boolean atomicTrans = hisVersionParamBo.isAtomicTrans();
            if (atomicTrans) {
                hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
            } else {
                hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_NOTATOM.getValue());
            }
        }
        return hisTransBo;
    }

    /**
     * 构建新增的版本列表
     */
    private void buildNewVersionHisTransBo(HisTransBo hisTransBo, List<DynamicObject> newDynamicObjectResult) {
        if (hisTransBo == null || CollectionUtils.isEmpty(newDynamicObjectResult)) {
            return;
        }

        List<HisTransBusinessBo> hisTransBusinessBoList = hisTransBo.getListHisTransBusinessBo();
        Map<Long, HisTransBusinessBo> businessBoMap = new HashMap<Long, HisTransBusinessBo>(8);
        for (HisTransBusinessBo hisTransBusinessBo : hisTransBusinessBoList) {
            // Business entries are indexed by boid; if a boid appears twice, the last entry wins.
            businessBoMap.put(hisTransBusinessBo.getBoId(), hisTransBusinessBo);
        }
        Map<Long, List<DynamicObject>> mapBoIdGroupData = groupDynamicObjectByBoId(newDynamicObjectResult);

        ORM orm = ORM.create();
        for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupData.entrySet()) {
            Long boId = entry.getKey();
            List<DynamicObject> newDynamicObjectList = entry.getValue();
            if (CollectionUtils.isEmpty(newDynamicObjectList)) {
                continue;
            }
            HisTransBusinessBo hisTransBusinessBo = businessBoMap.get(boId);
            if (hisTransBusinessBo == null) {
                // A boid with no business entry gets a new one appended to the shared transaction
                // list.
                hisTransBusinessBo = new HisTransBusinessBo();
                hisTransBusinessBo.setBoId(boId);
                hisTransBusinessBoList.add(hisTransBusinessBo);
            }
            List<HisTransVersionBo> hisTransVersionBoList = hisTransBusinessBo.getListHisTransVersionBo();
            // An existing non-empty version list is extended, not replaced.
            if (CollectionUtils.isEmpty(hisTransVersionBoList)) {
                hisTransVersionBoList = new ArrayList<HisTransVersionBo>(8);
                hisTransBusinessBo.setListHisTransVersionBo(hisTransVersionBoList);
            }
            if (CollectionUtils.isEmpty(newDynamicObjectList)) {
                continue;
            }
            String entityNumber = newDynamicObjectList.get(0).getDataEntityType().getName();
            hisTransBusinessBo.setEntityNumber(entityNumber);

            // One id is generated per row in the group, but only rows without an id use one; step
            // points at the next unused id.
            long[] ids = getIds(orm, entityNumber, newDynamicObjectList);

            int step = 0;
            for (DynamicObject dynamicObject : newDynamicObjectList) {
                HisTransVersionBo hisTransVersionBo = new HisTransVersionBo();
                Long versionId = dynamicObject.getLong("id");
                if (versionId == null || versionId == 0) {
                    // For example, in a group of three where only the middle row lacks an id, that
                    // row gets ids[0] and ids[1] and ids[2] go unused.
                    versionId = ids[step];
                    // 设置ORM生成的主键给动态实体
                    dynamicObject.set("id", versionId);
                    step++;
                }
                hisTransVersionBo.setVersionId(versionId);
                hisTransVersionBoList.add(hisTransVersionBo);
            }
        }
    }

    private long[] getIds(ORM orm, String entityNumber, List<DynamicObject> newDynamicObjectList) {
        return orm.genLongIds(entityNumber, newDynamicObjectList.size());
    }

    private Map<Long, List<DynamicObject>> groupDynamicObjectByBoId(List<DynamicObject> dynamicObjectResult) {
        if (CollectionUtils.isEmpty(dynamicObjectResult)) {
            // Returns null, not an empty map, for empty input.
            return null;
        }
        Map<Long, List<DynamicObject>> mapBoIdGroupData = new HashMap<Long, List<DynamicObject>>(dynamicObjectResult.size());
        for (DynamicObject dynamicObject : dynamicObjectResult) {
            Long boId = dynamicObject.getLong("boid");
            List<DynamicObject> subDynamicObjectList = null;
            // Lists are created per boid and keep the input order within each boid.
            if (mapBoIdGroupData.containsKey(boId)) {
                subDynamicObjectList = mapBoIdGroupData.get(boId);
            } else {
                subDynamicObjectList = new ArrayList<DynamicObject>(8);
            }
            subDynamicObjectList.add(dynamicObject);
            mapBoIdGroupData.put(boId, subDynamicObjectList);
        }
        return mapBoIdGroupData;
    }

    /**
     * 组装排序对象
     */
    private EffStartEndDateBo[] buildStartEndDateBoList(List<DynamicObject> dynamicObjectList) {
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            // A null return covers both a null list and an empty list.
            return null;
        }
        List<EffStartEndDateBo> effStartEndDateBoList = new ArrayList<EffStartEndDateBo>(dynamicObjectList.size());
        if (dynamicObjectList == null || dynamicObjectList.size() == 0) {
            return null;
        }
        EffStartEndDateBo effStartEndDateBo;
        for (DynamicObject dynamicObject : dynamicObjectList) {
            effStartEndDateBo = new EffStartEndDateBo();
            effStartEndDateBo.setEffectStartDate(dynamicObject.getDate("bsed"));
            effStartEndDateBo.setEffectEndDate(dynamicObject.getDate("bsled"));

            boolean hasPlanBsedField = dynamicObject.getDynamicObjectType().getProperties().containsKey("changebsed");
            // The planned date is taken from changebsed when the entity has that field, otherwise
            // it falls back to bsed.
            if (hasPlanBsedField) {
                // 带计划生效日期字段的按该值排序
                effStartEndDateBo.setPlanBsed(dynamicObject.getDate("changebsed"));
            } else {
                effStartEndDateBo.setPlanBsed(dynamicObject.getDate("bsed"));
            }

            effStartEndDateBoList.add(effStartEndDateBo);
        }

        EffStartEndDateBo[] effStartEndDateBos = effStartEndDateBoList.toArray(new EffStartEndDateBo[effStartEndDateBoList.size()]);
        // Sorted in place, so the returned array is already in version order for validation and
        // calculation.
        SortingEffStartEndDateBoService.getInstance().quickSort(effStartEndDateBos);
        return effStartEndDateBos;
    }

    private void removeVersion(List<DynamicObject> newDynamicObjectResult, Set<String> dataStatusSet) {
        Iterator<DynamicObject> it = newDynamicObjectResult.iterator();
        while (it.hasNext()) {
            DynamicObject dynamicObject = it.next();
            if (dataStatusSet.contains(dynamicObject.getString("datastatus"))) {
                // Removal goes through the iterator, so the list is filtered in place without a
                // ConcurrentModificationException.
                it.remove();
            }
        }
    }

    /**
     * 处理附件
     */
    private void processAttachment(List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList, List<DynamicObject> currentDynamicObjectList, Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos,
                                   String entityNumber) {
        if (hisAttachmentSourceIdBoList == null) {
            // A null list becomes an empty one so current rows can still be registered.
            hisAttachmentSourceIdBoList = new ArrayList<HisAttachmentSourceIdBo>(8);
        }
        Set<Long> setKey = new HashSet<Long>(8);
        // Source ids of the first versions equal their current rows' ids, so those current rows
        // are skipped below.
        hisAttachmentSourceIdBoList.forEach(hisAttachmentSourceIdBo -> setKey.add(hisAttachmentSourceIdBo.getSourceId()));
        for (DynamicObject dynamicObject : currentDynamicObjectList) {
            Long id = dynamicObject.getLong("id");
            // A current row without a first version in this save is registered with its sourcevid
            // as the attachment source. For example, a row with id 5 and sourcevid 9 is added as
            // (5, 9).
            if (!setKey.contains(id)) {
                HisAttachmentSourceIdBo hisAttachmentSourceIdBo = new HisAttachmentSourceIdBo();
                hisAttachmentSourceIdBo.setId(dynamicObject.getLong("id"));
                hisAttachmentSourceIdBo.setSourceId(dynamicObject.getLong("sourcevid"));
                hisAttachmentSourceIdBoList.add(hisAttachmentSourceIdBo);
            }
        }
        HisAttachmentService.processAttachment(hisAttachmentSourceIdBoList, mapHisAttachmentBos, entityNumber);
    }

    private Map<Long, List<DynamicObject>> getDyListGroupByBoId(DynamicObject[] allDynamicObjects) {
        Map<Long, List<DynamicObject>> map = new HashMap<Long, List<DynamicObject>>(16);
        // Always returns a map, empty when there are no old versions, so the caller's lookup needs
        // no null check on the map.
        if (allDynamicObjects == null || allDynamicObjects.length == 0) {
            return map;
        }

        for (DynamicObject dynamicObject : allDynamicObjects) {
            Long boId = dynamicObject.getLong("boid");
            List<DynamicObject> dynamicObjectList = map.get(boId);
            if (dynamicObjectList == null) {
                // Each list is sized for the whole array, the upper bound of versions one boid can
                // have.
                dynamicObjectList = Lists.newArrayListWithExpectedSize(allDynamicObjects.length);
                map.put(boId, dynamicObjectList);
            }
            dynamicObjectList.add(dynamicObject);
        }
        return map;
    }

    /**
     * 可忽略的Key集合
     */
    private Set<String> getBaseIgnoreKeys() {
        // A fresh set is built on every call, so callers can change it freely. Leaving out id and
        // masterid keeps the copy's own keys.
        Set<String> ignoreKeys = new HashSet<String>();
        ignoreKeys.add("id");
        ignoreKeys.add("masterid");
        return ignoreKeys;
    }

    private void removeNewDy(List<DynamicObject> oldReUpdateVersionDys) {
        if (oldReUpdateVersionDys == null || oldReUpdateVersionDys.size() == 0) {
            return;
        }

        Iterator<DynamicObject> dynamicObjectIterator = oldReUpdateVersionDys.iterator();
        while (dynamicObjectIterator.hasNext()) {
            DynamicObject dynamicObject = dynamicObjectIterator.next();
            Long id = dynamicObject.getLong("id");
            if (id == null || id == 0) {
                // Rows without an id are dropped through the iterator so the list is filtered in
                // place.
                dynamicObjectIterator.remove();
            }
        }
    }


    /**
     * 保存老版本，已作废且没有失效日期的补充为当前时间
     */
    private void saveOldVersion(HRBaseServiceHelper serviceHelper, List<DynamicObject> oldReUpdateVersionDys) {
        for (DynamicObject dynamicObject : oldReUpdateVersionDys) {
            String dataStatus = dynamicObject.getString("datastatus");
            Date date = dynamicObject.getDate("brled");

            // Only INVALIDED versions missing brled get the current time; all rows are then saved
            // in one call.
            if (EnumHisDataVersionStatus.INVALIDED.getStatus().equals(dataStatus) && date == null) {
                dynamicObject.set("brled", new Date());
            }
        }
        serviceHelper.save(oldReUpdateVersionDys.toArray(new DynamicObject[oldReUpdateVersionDys.size()]));
    }

    private Long getVersionId(long[] ids, long[] firstVersionIds, int i, int size) {
        // 未按数量提供首个版本id时，使用生成的id
        if (firstVersionIds == null || firstVersionIds.length == 0 || size != firstVersionIds.length) {
            return ids[size + i];
        }
        Long newID = firstVersionIds[i];
        // A zero at position i also falls back to the generated id. For example, i = 1 with size 3
        // gives ids[4].
        if (newID == null || newID == 0) {
            return ids[size + i];
        }
        return newID;
    }

    private void setCustomizedFiledValue(DynamicObject dynamicObject, int i, List<Map<String, Object>> customizedFiledValue) {
        if (customizedFiledValue == null || customizedFiledValue.size() == 0) {
            return;
        }
        // The list must hold an entry for every row index i that produces a first version.
        Map<String, Object> customizedFiledValueMap = customizedFiledValue.get(i);
        DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObject.getDynamicObjectType().getProperties();
        for (Map.Entry<String, Object> entry : customizedFiledValueMap.entrySet()) {
            String fieldName = entry.getKey();
            // Empty field names and fields the entity does not have are skipped, so extra keys are
            // ignored.
            if (StringUtils.isEmpty(fieldName) || !dataEntityPropertyCollection.containsKey(fieldName)) {
                continue;
            }
            dynamicObject.set(fieldName, entry.getValue());
        }
    }
}
