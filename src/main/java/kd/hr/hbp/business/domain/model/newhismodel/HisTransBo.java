/*
 * Describes one transaction of version changes as a serializable bean: an event id, batch type and
 * execute mode strings, the business objects involved and a recursionNoSave flag. Each
 * HisTransBusinessBo in the list names one boid and lists its HisTransVersionBo entries, so the
 * data forms a tree of transaction, objects and versions.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import java.util.List;

/**
 * A transaction of version changes, saved as one event: its business objects and their touched versions.
 */
public class HisTransBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long eventId;

    private String transBatchType;

    private String transExecuteMode;

    private List<HisTransBusinessBo> listHisTransBusinessBo;

    /**
     * An unset primitive boolean, so this is false until set.
     */
    private boolean recursionNoSave;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getTransBatchType() {
        return transBatchType;
    }

    public void setTransBatchType(String transBatchType) {
        this.transBatchType = transBatchType;
    }

    public String getTransExecuteMode() {
        return transExecuteMode;
    }

    public void setTransExecuteMode(String transExecuteMode) {
        this.transExecuteMode = transExecuteMode;
    }

    public List<HisTransBusinessBo> getListHisTransBusinessBo() {
        return listHisTransBusinessBo;
    }

    public void setListHisTransBusinessBo(List<HisTransBusinessBo> listHisTransBusinessBo) {
        this.listHisTransBusinessBo = listHisTransBusinessBo;
    }

    /**
     * The getter uses the get prefix, not is, for this primitive boolean.
     */
    public boolean getRecursionNoSave() {
        return recursionNoSave;
    }

    public void setRecursionNoSave(boolean recursionNoSave) {
        this.recursionNoSave = recursionNoSave;
    }
}
