/*
 * Declares the checks around version saves. Draft versions are checked and processed through a
 * service helper, effective versions are checked from their parameters, and rows are checked
 * before saving.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Validation of history version saves.
 */
public interface IHisValidateService {

    void validateAndProcessTempVersion(HisVersionParamBo hisVersionParamBo, HRBaseServiceHelper serviceHelper);

    void validateEffVersion(HisVersionParamBo hisVersionParamBo);

    void saveValidate(DynamicObject[] dys);
}
