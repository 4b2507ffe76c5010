/*
 * A serializable pair of a boxed id and a text, with an empty and a full constructor and plain
 * accessors.
 */
package kd.hr.hbp.common.model.smartsearch.search;

import java.io.Serializable;

/**
 * One completed label value: its id and its text.
 */
public class LabelValCompResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it may be null, as it is after the no-argument constructor.
     */
    private Long id;

    private String value;

    public LabelValCompResp() {
    }

    public LabelValCompResp(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "LabelValCompResp{id=" + id + ", value='" + value + "'}";
    }
}
