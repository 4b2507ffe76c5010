/*
 * A serializable request bean that names an entity by its number and lists the boids to act on.
 * The list is kept by reference, so later edits to it show through.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import java.util.List;

/**
 * An entity and business object ids (boid) to work on.
 */
public class HisBaseBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private List<Long> boIdList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getBoIdList() {
        return boIdList;
    }

    public void setBoIdList(List<Long> boIdList) {
        this.boIdList = boIdList;
    }
}
