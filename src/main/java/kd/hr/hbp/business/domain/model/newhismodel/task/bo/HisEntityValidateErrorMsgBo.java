/*
 * A serializable pair of a refused boid and the message saying why it was refused.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task.bo;

import java.io.Serializable;

/**
 * A boid refused by a validation service of the sync, with the reason.
 */
public class HisEntityValidateErrorMsgBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long boId;

    private String errorMsg;

    /**
     * Leaves both fields null; the setters fill them.
     */
    public HisEntityValidateErrorMsgBo() {
    }

    public HisEntityValidateErrorMsgBo(Long boId, String errorMsg) {
        this.boId = boId;
        this.errorMsg = errorMsg;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
