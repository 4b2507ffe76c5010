/*
 * A plain serializable holder. The no-argument constructor leaves value null and containSub false,
 * while the two-argument one sets both.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;

/**
 * One permitted dimension value (an org id) and whether its subordinates are permitted too.
 */
public class DimValueSubInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No type is enforced here, so readers must cast to the type that was stored.
     */
    private Object value;

    private boolean containSub;

    public DimValueSubInfo() {
    }

    public DimValueSubInfo(Object value, boolean containSub) {
        this.value = value;
        this.containSub = containSub;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isContainSub() {
        return containSub;
    }

    public void setContainSub(boolean containSub) {
        this.containSub = containSub;
    }
}
