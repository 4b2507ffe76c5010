package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.Collection;

/**
 * A user-defined function compiled into the calculator class: its name (the method name), the
 * Java source of the method and the packages it imports.
 */
public class FunctionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String executeCode;
    private Collection<String> importPackages;

    public FunctionVO() {
    }

    public FunctionVO(String name, String executeCode, Collection<String> importPackages) {
        this.name = name;
        this.executeCode = executeCode;
        this.importPackages = importPackages;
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

    public Collection<String> getImportPackages() {
        return importPackages;
    }

    public void setImportPackages(Collection<String> importPackages) {
        this.importPackages = importPackages;
    }
}
