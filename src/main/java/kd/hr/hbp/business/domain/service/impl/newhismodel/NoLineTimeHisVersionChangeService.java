package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisValidateRespBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Saves versions of a non-line time sequence entity: versions need not follow one another, so
 * each row is saved as it is, with its dates checked and its status computed.
 */
public class NoLineTimeHisVersionChangeService {

    private static volatile NoLineTimeHisVersionChangeService service = null;

    public static NoLineTimeHisVersionChangeService getInstance() {
        if (service == null) {
            synchronized (NoLineTimeHisVersionChangeService.class) {
                if (service == null) {
                    service = new NoLineTimeHisVersionChangeService();
                }
            }
        }
        return service;
    }

    /**
     * Validates and saves the rows; a row without an id gets one, and a row without a boid is a
     * new object (boid = id). Returns the saved rows.
     */
    public DynamicObject[] handleNoLineData(HisVersionParamBo hisVersionParamBo) {
        DynamicObject[] dynamicObjects = hisVersionParamBo.getHisDyns();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return dynamicObjects;
        }
        String entityNumber = hisVersionParamBo.getEntityNumber();
        long[] ids = ORM.create().genLongIds(entityNumber, dynamicObjects.length);
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            HisValidateRespBo respBo = HisValidateService.getInstance().commonValidate(dynamicObject,
                    dynamicObject.getDate("bsed"), dynamicObject.getDate("bsled"), false);
            if (respBo.isError()) {
                throw new KDBizException(respBo.getMsg());
            }
            if (dynamicObject.getLong("id") == 0L) {
                dynamicObject.set("id", ids[i]);
            }
            if (dynamicObject.getLong("boid") == 0L) {
                dynamicObject.set("boid", dynamicObject.getLong("id"));
            }
            dynamicObject.set("datastatus", HisEffDateCommonService.getInstance()
                    .calcDataStatus(dynamicObject.getDate("bsed"), dynamicObject.getDate("bsled")));
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObject);
        }
        DynamicObjectCommonService.getInstance().setMastId(dynamicObjects);
        new HRBaseServiceHelper(entityNumber).save(dynamicObjects);
        return dynamicObjects;
    }
}
