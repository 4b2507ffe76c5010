package kd.hr.hbp.business.domain.service.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;

/**
 * Deletes business objects of a history entity and their event trail.
 */
public interface IHisDeleteService {

    void deleteBoEventData(HisBaseBo hisBaseBo);

    void deleteBo(HisBaseBo hisBaseBo);
}
