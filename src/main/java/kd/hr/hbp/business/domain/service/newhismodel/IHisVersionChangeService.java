/*
 * Declares three ways into a version change. Saving drafts returns nothing, saving effective
 * versions returns the rows, and a full change wraps its result in a HisResponse.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

/**
 * Entry point of history version changes.
 */
public interface IHisVersionChangeService {

    void saveTempVersion(HisVersionParamBo hisVersionParamBo);

    DynamicObject[] saveEffVersion(HisVersionParamBo hisVersionParamBo);

    HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo hisVersionParamBo);
}
