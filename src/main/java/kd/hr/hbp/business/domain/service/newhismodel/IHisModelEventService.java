package kd.hr.hbp.business.domain.service.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;

/**
 * Records a transaction of version changes as an event.
 */
public interface IHisModelEventService {

    /**
     * Saves the event of the transaction and sets its id on the transaction.
     */
    void saveEvent(HisTransBo hisTransBo);
}
