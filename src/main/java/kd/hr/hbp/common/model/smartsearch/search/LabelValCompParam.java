/*
 * A serializable request with a no-argument constructor that keeps the default size and a
 * constructor that sets all three fields; the accessors do no validation.
 */
package kd.hr.hbp.common.model.smartsearch.search;

import java.io.Serializable;

/**
 * A completion request: the label whose values are completed, the text typed so far and the most
 * values wanted.
 */
public class LabelValCompParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String labelNumber;

    private String keyword;

    /**
     * Is 10 only after the no-argument constructor; the three-argument constructor and setSize
     * accept any int, including zero or a negative number.
     */
    private int size = 10;

    public LabelValCompParam() {
    }

    public LabelValCompParam(String labelNumber, String keyword, int size) {
        this.labelNumber = labelNumber;
        this.keyword = keyword;
        this.size = size;
    }

    public String getLabelNumber() {
        return labelNumber;
    }

    public void setLabelNumber(String labelNumber) {
        this.labelNumber = labelNumber;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public String toString() {
        // The label number and keyword are printed inside quotes, so a null prints as
        // labelNumber='null'.
        return "LabelValCompParam{labelNumber='" + labelNumber + "', keyword='" + keyword + "', size=" + size + '}';
    }
}
