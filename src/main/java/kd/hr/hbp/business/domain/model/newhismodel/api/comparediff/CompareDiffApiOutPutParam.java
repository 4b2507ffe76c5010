/*
 * Pairs an object from a duplicate check request with the matching row read back from storage,
 * plus their entity number, as a serializable bean.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A duplicate found: the object given and the stored row it equals.
 */
public class CompareDiffApiOutPutParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    /**
     * dyOriginal is the caller's object and dyFromDatabase the stored one; both are kept by
     * reference and not copied.
     */
    private DynamicObject dyOriginal;

    private DynamicObject dyFromDatabase;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject getDyOriginal() {
        return dyOriginal;
    }

    public void setDyOriginal(DynamicObject dyOriginal) {
        this.dyOriginal = dyOriginal;
    }

    public DynamicObject getDyFromDatabase() {
        return dyFromDatabase;
    }

    public void setDyFromDatabase(DynamicObject dyFromDatabase) {
        this.dyFromDatabase = dyFromDatabase;
    }
}
