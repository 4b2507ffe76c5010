/*
 * Serializable holder for the outcome of one param id, filled through setters. Nothing here ties
 * success to the error fields, so each field must be set on its own.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.Map;

import kd.hr.hbp.business.service.formula.cal.template.FormulaLog;

/**
 * The record of one param id's calculation: success, error message and trace, formula logs.
 */
public class CalRecordVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String paramId;
    /**
     * False until setSuccess(true) runs, so a record that is never filled in reads as failed.
     */
    private boolean success;
    private String errorMsg;
    private String errorTraceInfo;
    /**
     * Has no default map and stays null until setResultLog is called.
     */
    private Map<String, FormulaLog> resultLog;
    /**
     * Transient, so it is dropped on serialization. A deserialized record returns null here, while
     * the message and trace strings survive.
     */
    private transient Exception exception;

    public String getParamId() {
        return paramId;
    }

    public void setParamId(String paramId) {
        this.paramId = paramId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorTraceInfo() {
        return errorTraceInfo;
    }

    public void setErrorTraceInfo(String errorTraceInfo) {
        this.errorTraceInfo = errorTraceInfo;
    }

    public Map<String, FormulaLog> getResultLog() {
        return resultLog;
    }

    public void setResultLog(Map<String, FormulaLog> resultLog) {
        this.resultLog = resultLog;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
