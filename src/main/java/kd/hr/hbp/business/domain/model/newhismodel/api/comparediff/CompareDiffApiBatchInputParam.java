/*
 * Wraps a list of CompareDiffApiInputParam requests in one serializable object so they pass as a
 * single argument; the list is stored as given, in its set order.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import java.io.Serializable;
import java.util.List;

/**
 * Several duplicate check requests, checked one after the other.
 */
public class CompareDiffApiBatchInputParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, and callers must check for null before iterating.
     */
    private List<CompareDiffApiInputParam> compareDiffApiInputParamList;

    public List<CompareDiffApiInputParam> getCompareDiffApiInputParamList() {
        return compareDiffApiInputParamList;
    }

    public void setCompareDiffApiInputParamList(List<CompareDiffApiInputParam> compareDiffApiInputParamList) {
        this.compareDiffApiInputParamList = compareDiffApiInputParamList;
    }
}
