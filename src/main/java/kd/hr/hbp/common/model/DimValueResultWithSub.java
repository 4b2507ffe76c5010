/*
 * A new instance has all set to false and an empty, changeable value list, so it grants nothing
 * until it is filled.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user's data permission on one dimension: all values, or the listed ones.
 */
public class DimValueResultWithSub implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean all;

    /**
     * Not null on a new instance, but setDimValues stores whatever it is given, null included.
     */
    private List<DimValueSubInfo> dimValues = new ArrayList<>();

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public List<DimValueSubInfo> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<DimValueSubInfo> dimValues) {
        this.dimValues = dimValues;
    }
}
