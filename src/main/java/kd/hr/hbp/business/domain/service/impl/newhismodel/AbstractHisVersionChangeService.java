/*
 * Saves history versions of one entity, either as temporary data or as data that takes effect at
 * once. Both save methods reject an empty entity number, build an HRBaseServiceHelper bound to
 * that entity, run the matching HisValidateService check, then pass the data to the
 * IHisSaveVersion that HisModelServiceFactory picks for the entity number. hisVersionChange
 * accepts only the save-version operate type and works through the HisVersionChangeService
 * singleton rather than this instance. After that call it stores the resulting objects itself. An
 * empty or unknown operate type ends in a KDBizException.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.service.newhismodel.HisModelServiceFactory;
import kd.hr.hbp.business.domain.service.newhismodel.IHisSaveVersion;
import kd.hr.hbp.business.domain.service.newhismodel.IHisVersionChangeService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;

/**
 * @apiNote 抽象类服务
 */
public abstract class AbstractHisVersionChangeService implements IHisVersionChangeService {

    private static final Log LOGGER = LogFactory.getLog(AbstractHisVersionChangeService.class);

    //保存临时数据
    @Override
    public void saveTempVersion(HisVersionParamBo hisVersionParamBo) {
        String entityNumber = hisVersionParamBo.getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("实体编码不允许为空。", "AbstractHisVersionChangeService_1",
                    "hrmp-hbp-business",
                    new Object[]{}));
        }
        // The helper is built before validation because validateAndProcessTempVersion receives it,
        // and the later save call uses the same helper.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        //校验业务数据
        HisValidateService.getInstance().validateAndProcessTempVersion(hisVersionParamBo, serviceHelper);
        //保存数据到数据库
        IHisSaveVersion hisSaveVersion = HisModelServiceFactory.getHisSaveVersionInstance(
                hisVersionParamBo.getEntityNumber());
        // Only the save-version implementation runs here; on the temporary path hisVersionChange
        // also stores the caller's objects afterwards.
        hisSaveVersion.saveTempVersion(hisVersionParamBo, serviceHelper);
    }

    @Override
    public DynamicObject[] saveEffVersion(HisVersionParamBo hisVersionParamBo) {
        String entityNumber = hisVersionParamBo.getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("实体编码不允许为空。", "AbstractHisVersionChangeService_1",
                    "hrmp-hbp-business",
                    new Object[]{}));
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        //校验
        HisValidateService.getInstance().validateEffVersion(hisVersionParamBo);
        DynamicObject[] dynamicObjects;
        //业务数据实时保存
        IHisSaveVersion hisSaveVersion = HisModelServiceFactory.getHisSaveVersionInstance(
                hisVersionParamBo.getEntityNumber());
        // A fresh HisTransBo carries only the request's event id. The final false is passed to
        // saveEffVersion, while the batch path in HisBatchSaveVersion passes true.
        HisTransBo hisTransBo = new HisTransBo();
        hisTransBo.setEventId(hisVersionParamBo.getEventId());
        try {
            dynamicObjects = hisSaveVersion.saveEffVersion(hisVersionParamBo, hisTransBo, serviceHelper, false);
        } catch (KDBizException ex) {
            LOGGER.error("saveEffVersion error :entityNumber: {},message:{}.",entityNumber,ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            // Any other failure is replaced by a generic localized message. Only the original
            // message text is logged.
            String errorMsg = ResManager.loadKDString("保存数据异常，请联系管理员。","AbstractHisVersionChangeService_4",
                    "hrmp-hbp-business",new Object[]{});
            LOGGER.error("saveEffVersion error :entityNumber: {},message:{}.",entityNumber,ex.getMessage());
            throw new KDBizException(errorMsg);
        }
        return dynamicObjects;
    }

    @Override
    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo hisVersionParamBo) {
        HisResponse<VersionChangeRespData> hisResponse = new HisResponse<>();
        // The helper is created before the operate type is checked, and the entity number is not
        // checked in this method.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
                hisVersionParamBo.getEntityNumber());
        String operateType = hisVersionParamBo.getOperateType();
        if (StringUtils.isEmpty(operateType)) {
            throw new KDBizException(ResManager.loadKDString("操作类型不允许为空。", "AbstractHisVersionChangeService_2",
                    "hrmp-hbp-business",
                    new Object[]{}));
        }
        //保存版本
        if (EnumHisOperateType.SAVE_VERSION.getType().equals(operateType)) {
            //保存
            if (hisVersionParamBo.isEffImmediately()) {
                //生效
                DynamicObject[] hisDyns = HisVersionChangeService.getInstance()
                        .saveEffVersion(hisVersionParamBo);
                //计算version
                HisVersionNumberService.getInstance()
                        .calcVersionNumber(hisVersionParamBo.getEntityNumber(), hisDyns,
                                hisVersionParamBo.isCancel_notSupported());
                // Saving comes after calcVersionNumber so the rows written carry the computed
                // version numbers; the cancel-not-supported flag is passed through to that
                // calculation.
                serviceHelper.save(hisDyns);

                //返回数据
                VersionChangeRespData versionChangeRespData = new VersionChangeRespData();
                versionChangeRespData.setNewDynamicObjects(hisDyns);
                versionChangeRespData.setEventId(hisVersionParamBo.getEventId());
                hisResponse.setData(versionChangeRespData);

            } else {
                //设置临时数据标识,返回数据
                HisVersionChangeService.getInstance().saveTempVersion(hisVersionParamBo);
                // Master ids are set on the request's own hisDyns after the temporary save, and
                // those same objects, not a returned array, are then stored.
                DynamicObjectCommonService.getInstance().setMastId(hisVersionParamBo.getHisDyns());
                serviceHelper.save(hisVersionParamBo.getHisDyns());
            }
            return hisResponse;
        } else {
            //操作类型
            throw new KDBizException(
                    String.format(ResManager.loadKDString("无此操作类型: %s", "AbstractHisVersionChangeService_3",
                            "hrmp-hbp-business",
                            new Object[]{}), operateType));
        }
    }
}
