/*
 * Returns the outcome of saving versions for one entity: the entity number, the rows produced and
 * the event id. BatchVersionChangeRespData holds one of these per entity.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Result of a version save: the saved rows (new versions and current rows) and the event id.
 */
public class VersionChangeRespData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    /**
     * The array is returned as stored, so a caller that changes its elements changes this
     * response.
     */
    private DynamicObject[] newDynamicObjects;

    /**
     * A Long, so it is null when no event id was set.
     */
    private Long eventId;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject[] getNewDynamicObjects() {
        return newDynamicObjects;
    }

    public void setNewDynamicObjects(DynamicObject[] newDynamicObjects) {
        this.newDynamicObjects = newDynamicObjects;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
}
