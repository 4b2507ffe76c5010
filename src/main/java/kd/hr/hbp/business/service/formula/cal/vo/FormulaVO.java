/*
 * Serializable carrier of a formula's id, name and execute code. It is built either empty and
 * filled by setters, or all at once by the three-argument constructor.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

/**
 * A parsed formula ready to compile: its id, name and generated Java code (executeexp).
 */
public class FormulaVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String executeCode;

    public FormulaVO() {
    }

    /**
     * Stores the arguments as given and checks none of them, so a null id, name or code is
     * accepted.
     */
    public FormulaVO(String id, String name, String executeCode) {
        this.id = id;
        this.name = name;
        this.executeCode = executeCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }
}
