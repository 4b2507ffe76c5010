/*
 * Holds one row that failed revision validation, as a serializable bean: its id, an ErrorLevel
 * from the platform's validation API and the list of messages.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import java.util.List;
import kd.bos.entity.validate.ErrorLevel;

/**
 * A row refused by the revision validation, with its level and messages.
 */
public class HisVersionReviseFailDataBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private ErrorLevel errorLevel;

    /**
     * Kept by reference; the list may be null or empty, and nothing here tells the two apart.
     */
    private List<String> errorMsgs;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    public List<String> getErrorMsgs() {
        return errorMsgs;
    }

    public void setErrorMsgs(List<String> errorMsgs) {
        this.errorMsgs = errorMsgs;
    }
}
