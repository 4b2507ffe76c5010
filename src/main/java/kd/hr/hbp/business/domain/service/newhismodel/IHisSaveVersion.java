package kd.hr.hbp.business.domain.service.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Saves history versions of an entity.
 */
public interface IHisSaveVersion {

    /**
     * Saves draft (temp) versions and flags their current rows as modified.
     */
    void saveTempVersion(HisVersionParamBo hisVersionParamBo, HRBaseServiceHelper serviceHelper);

    /**
     * Computes effective versions and returns the new versions and current rows to save.
     */
    DynamicObject[] saveEffVersion(HisVersionParamBo hisVersionParamBo, HisTransBo hisTransBo,
                                   HRBaseServiceHelper serviceHelper, boolean isBatch);
}
