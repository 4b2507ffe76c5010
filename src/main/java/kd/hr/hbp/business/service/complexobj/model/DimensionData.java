/*
 * Holds one dimension value of any type in a serializable wrapper; the no-argument constructor
 * leaves the value null until setValue is called.
 */
package kd.hr.hbp.business.service.complexobj.model;

import java.io.Serializable;

/**
 * One value of a report dimension.
 */
public class DimensionData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;

    public DimensionData() {
    }

    public DimensionData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
