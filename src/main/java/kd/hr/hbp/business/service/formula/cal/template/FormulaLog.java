/*
 * Immutable record of one formula run. Every field is final and set by a constructor, and the
 * class offers only getters, so a log never changes once built.
 */
package kd.hr.hbp.business.service.formula.cal.template;

import java.io.Serializable;

/**
 * The log of one formula run: its inputs, its results as JSON, and the error if it failed.
 */
public class FormulaLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String params;
    private final String resultJson;
    private final String err;
    /**
     * Because it is transient, a serialized log carries only its text fields, and the exception
     * reads back as null after deserialization.
     */
    private final transient Exception exception;

    /**
     * Leaves the exception null, for logs that carry only the error text or no error at all.
     */
    public FormulaLog(String id, String name, String params, String resultJson, String err) {
        this(id, name, params, resultJson, err, null);
    }

    public FormulaLog(String id, String name, String params, String resultJson, String err, Exception exception) {
        this.id = id;
        this.name = name;
        this.params = params;
        this.resultJson = resultJson;
        this.err = err;
        this.exception = exception;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParams() {
        return params;
    }

    public String getResultJson() {
        return resultJson;
    }

    public String getErr() {
        return err;
    }

    public Exception getException() {
        return exception;
    }
}
