/*
 * Bundles several HisVersionParamBo items for one batch save, with batch-level settings for
 * immediate effect, event id and atomic transaction. Each item also has its own effImmediately,
 * eventId and atomicTrans fields, and this class does not copy its values into them.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import java.util.List;

/**
 * Parameters of a batch save: one HisVersionParamBo per entity, saved under one event.
 */
public class HisVersionParamListBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<HisVersionParamBo> listHisVersionParamBo;

    /**
     * A primitive flag that is false by default, unlike the Long eventId, which is null until set.
     */
    private boolean effImmediately;

    private Long eventId;

    private boolean atomicTrans;

    public List<HisVersionParamBo> getListHisVersionParamBo() {
        return listHisVersionParamBo;
    }

    public void setListHisVersionParamBo(List<HisVersionParamBo> listHisVersionParamBo) {
        this.listHisVersionParamBo = listHisVersionParamBo;
    }

    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public boolean isAtomicTrans() {
        return atomicTrans;
    }

    public void setAtomicTrans(boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }
}
