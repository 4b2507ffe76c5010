/*
 * A serializable pair of an entity number and its synced boids, both set through setters; the list
 * is kept by reference, not copied, and stays null until set.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task;

import java.io.Serializable;
import java.util.List;

/**
 * The boids of one entity whose due versions were synced.
 */
public class HisSyncStatusEntityDataBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private List<Long> boIds;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getBoIds() {
        return boIds;
    }

    public void setBoIds(List<Long> boIds) {
        this.boIds = boIds;
    }
}
