/*
 * Declares the single step that reshapes stored versions around new effective periods.
 */
package kd.hr.hbp.business.domain.service.newhismodel.calc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Splits, trims or deletes stored versions around new effective periods.
 */
public interface IHisVersionCalcService {

    /**
     * Takes the new versions and their periods with the stored versions, the transaction's
     * business data and an entity helper. With no return value, its outcome goes through the
     * passed lists or storage.
     */
    void processVersion(List<DynamicObject> newDynamicObjectList, EffStartEndDateBo[] effStartEndDateList,
                        DynamicObject[] oldDynamicObjects, HisTransBusinessBo hisTransBusinessBo,
                        HRBaseServiceHelper serviceHelper, List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList,
                        List<DynamicObject> updateDateVersionList);
}
