/*
 * Carries a batch save's results back to the caller as a serializable bean; the list and the event
 * id are stored and returned as given, without copying.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import java.util.List;

/**
 * Result of a batch version save: one result per entity and the batch's event id.
 */
public class BatchVersionChangeRespData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each entry also has its own event id, and nothing in this class ties those to the batch's
     * eventId.
     */
    private List<VersionChangeRespData> versionChangeRespDataList;

    private Long eventId;

    public List<VersionChangeRespData> getVersionChangeRespDataList() {
        return versionChangeRespDataList;
    }

    public void setVersionChangeRespDataList(List<VersionChangeRespData> versionChangeRespDataList) {
        this.versionChangeRespDataList = versionChangeRespDataList;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
}
