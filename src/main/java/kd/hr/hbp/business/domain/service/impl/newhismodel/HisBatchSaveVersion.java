/*
 * Saves a batch of history-version requests as effective data in one pass and records a single
 * event for the whole batch. One HisTransBo is built first from the list's event id, its atomic
 * flag and the number of items and objects, and every linear time-sequence item is saved with it.
 * Each item is routed by the template its entity inherits. Linear items are validated, saved
 * through the entity's IHisSaveVersion, given version numbers and stored, while non-linear items
 * go to NoLineTimeHisVersionChangeService. Items that yield objects are collected into the
 * response. After the loop the event is written through HisModelEventService and its id is put on
 * the response. Nothing is saved unless the list asks for immediate effect.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.service.newhismodel.HisModelServiceFactory;
import kd.hr.hbp.business.domain.service.newhismodel.IHisBatchSaveVersion;
import kd.hr.hbp.business.domain.service.newhismodel.IHisModelEventService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisSaveVersion;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

public class HisBatchSaveVersion implements IHisBatchSaveVersion {

    private static final Log LOGGER = LogFactory.getLog(HisBatchSaveVersion.class);

    /**
     * Lazily created shared instance. volatile together with the double check in getInstance makes
     * a fully built instance visible to other threads and creates it at most once.
     */
    private static volatile HisBatchSaveVersion hisBatchSaveVersion = null;

    public static HisBatchSaveVersion getInstance() {
        if (hisBatchSaveVersion == null) {
            synchronized (HisBatchSaveVersion.class) {
                if (hisBatchSaveVersion == null) {
                    hisBatchSaveVersion = new HisBatchSaveVersion();
                }
            }
        }
        return hisBatchSaveVersion;
    }

    /**
     * 批量保存生效数据
     */
    @Override
    public HisResponse<BatchVersionChangeRespData> batchSaveEffVersion(
            HisVersionParamListBo hisVersionParamListBo) {
        // A null request or an empty item list returns a response with no data and writes no
        // event.
        HisResponse<BatchVersionChangeRespData> hisResponse = new HisResponse<>();
        if (hisVersionParamListBo == null) {
            return hisResponse;
        }
        List<HisVersionParamBo> hisVersionParamBoList = hisVersionParamListBo.getListHisVersionParamBo();
        // 入参为空直接返回
        if (CollectionUtils.isEmpty(hisVersionParamBoList)) {
            return hisResponse;
        }
        // This is built before the immediate-effect check, so a lone item with null hisDyns raises
        // an exception even when the list is not for immediate effect.
        HisTransBo hisTransBo = buildHisTransBo(hisVersionParamListBo);
        // When the list is not for immediate effect, nothing is saved and the response stays
        // empty.
        if (hisVersionParamListBo.isEffImmediately()) {
            //返回数据
            List<VersionChangeRespData> versionChangeRespDataList = new ArrayList<>(8);
            // Held outside the loop so the wrapped error below can name the entity of the item
            // being handled when the failure happened.
            String entityNumber = null;
            try {
                for (HisVersionParamBo hisVersionParamBo : hisVersionParamBoList) {
                    entityNumber = hisVersionParamBo.getEntityNumber();
                    // An empty entity number stops the whole batch at this item. The business
                    // exception passes through the catch below unchanged.
                    if (StringUtils.isEmpty(entityNumber)) {
                        throw new KDBizException(ResManager.loadKDString("实体编码不允许为空。", "HisBatchSaveVersion_1",
                                "hrmp-hbp-business",
                                new Object[]{}));
                    }
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
                    //判断实体是否是线性时间序列
                    String entityType = HisCommonService.getInstance().entityInhRelation(entityNumber);
                    // entityInhRelation gives the inherited template number. An entity that
                    // matches neither template is skipped silently and adds nothing to the
                    // response.
                    if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType)) {
                        //校验
                        HisValidateService.getInstance().validateEffVersion(hisVersionParamBo);
                        //业务数据实时保存
                        IHisSaveVersion hisSaveVersion = HisModelServiceFactory.getHisSaveVersionInstance(
                                hisVersionParamBo.getEntityNumber());
                        //返回数据
                        VersionChangeRespData versionChangeRespData = new VersionChangeRespData();
                        versionChangeRespData.setEntityNumber(entityNumber);
                        // The shared HisTransBo goes to every linear item's save, with true as the
                        // last argument.
                        DynamicObject[] dynamicObjects = hisSaveVersion.saveEffVersion(
                                hisVersionParamBo, hisTransBo, serviceHelper, true);
                        // A null or empty result is not an error: the item is left out of the
                        // response list, and nothing is numbered or stored for it.
                        if(dynamicObjects != null && dynamicObjects.length > 0){
                            //计算version
                            HisVersionNumberService.getInstance()
                                    .calcVersionNumber(hisVersionParamBo.getEntityNumber(), dynamicObjects);
                            // Version numbers are computed before the save so the stored rows
                            // carry them; unlike the single-item path, no cancel flag is passed.
                            serviceHelper.save(dynamicObjects);

                            versionChangeRespData.setNewDynamicObjects(dynamicObjects);
                            versionChangeRespDataList.add(versionChangeRespData);
                        }
                    } else if (EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType)) {
                        //非线性时间序列
                        hisVersionParamBo.setEffImmediately(true);
                        // The item is forced to immediate effect and given the list's event id
                        // before handleNoLineData, overwriting the values it held. The shared
                        // HisTransBo is not used on this path.
                        hisVersionParamBo.setEventId(hisVersionParamListBo.getEventId());
                        DynamicObject[] newDynamicObjects = NoLineTimeHisVersionChangeService.getInstance()
                                .handleNoLineData(hisVersionParamBo);
                        if(newDynamicObjects != null && newDynamicObjects.length > 0){
                            //返回数据
                            VersionChangeRespData versionChangeRespData = new VersionChangeRespData();
                            versionChangeRespData.setEntityNumber(entityNumber);
                            versionChangeRespData.setNewDynamicObjects(newDynamicObjects);
                            versionChangeRespDataList.add(versionChangeRespData);
                        }
                    }
                }
            } catch (Exception e) {
                // Business exceptions are rethrown as they are. Any other exception is wrapped,
                // with its cause kept, under error code 500 and a message naming the entity number
                // held at the time.
                if (e instanceof KDBizException) {
                    LOGGER.error("HISMODEL_batchSaveEffVersion_ERROR: ",e);
                    throw e;
                }
                ErrorCode errorCode = new ErrorCode("500",
                        String.format(ResManager.loadKDString("批量保存生效版本失败， 实体编码：%s。",
                                "HisBatchSaveVersion_3",
                                "hrmp-hbp-business",
                                new Object[]{}),entityNumber));
                LOGGER.error("HISMODEL_batchSaveEffVersion_ERROR: ",e);
                throw new KDBizException(e,errorCode);
            }
            // hisTransBo is not null here because an empty list returned earlier. The event is
            // written only after every item got through the loop, so a failure inside the loop
            // writes no event.
            if (hisTransBo != null) {
                BatchVersionChangeRespData batchVersionChangeRespData = new BatchVersionChangeRespData();
                batchVersionChangeRespData.setVersionChangeRespDataList(versionChangeRespDataList);
                hisResponse.setData(batchVersionChangeRespData);
                //写入事件
                IHisModelEventService hisModelEventService = new HisModelEventService();
                // The response's event id is read from hisTransBo after saveEvent runs, not taken
                // from the request.
                hisModelEventService.saveEvent(hisTransBo);
                //返回数据
                batchVersionChangeRespData.setEventId(hisTransBo.getEventId());
            }
        }
        return hisResponse;
    }

    /**
     * Returns null only for an empty list. Otherwise it copies the list's event id when one is set
     * and chooses the batch type.
     */
    private HisTransBo buildHisTransBo(HisVersionParamListBo hisVersionParamListBo) {
        List<HisVersionParamBo> hisVersionParamBoList = hisVersionParamListBo.getListHisVersionParamBo();
        if (CollectionUtils.isEmpty(hisVersionParamBoList)) {
            return null;
        }
        HisTransBo hisTransBo = new HisTransBo();
        if (hisVersionParamListBo.getEventId() != null) {
            hisTransBo.setEventId(hisVersionParamListBo.getEventId());
        }
        //批量生效是否原子性,true：事务性
        boolean atomicTrans = hisVersionParamListBo.isAtomicTrans();
        //如果是单笔单人   则传递单笔单人标识
        if (hisVersionParamBoList.size() == 1) {
            // Example: one item holding one object gives the single type. One item with three
            // objects, or two items of any size, gives the atomic or non-atomic type from
            // isAtomicTrans.
            DynamicObject[] dynamicObjects = hisVersionParamBoList.get(0).getHisDyns();
            // A null hisDyns on the only item raises a business exception before any saving
            // starts.
            if (dynamicObjects == null) {
                throw new KDBizException(ResManager.loadKDString("实体编码不允许为空。", "HisBatchSaveVersion_2",
                        "hrmp-hbp-business",
                        new Object[]{}));
            }
            if (dynamicObjects.length == 1) {
                hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue());
            } else {
                setBatchTrans(hisTransBo, atomicTrans);
            }
        } else {
            setBatchTrans(hisTransBo, atomicTrans);
        }
        return hisTransBo;
    }

    /**
     * Maps the atomic flag to the ATOM or NOTATOM batch type. It is used whenever the request is
     * not one item holding one object.
     */
    private void setBatchTrans(HisTransBo hisTransBo, boolean atomicTrans) {
        if (atomicTrans) {
            hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
        } else {
            hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_NOTATOM.getValue());
        }
    }
}
