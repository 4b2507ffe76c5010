/*
 * A serializable pair of a name and a data type; the two constructors let it be built empty and
 * filled by setters, or built whole.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * One parameter of a function or a data grade.
 */
public class ParamItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private DataTypeEnum paramDataType;

    /**
     * Leaves both fields null until the setters run.
     */
    public ParamItem() {
    }

    /**
     * No checks are made: a null name or type is stored as given.
     */
    public ParamItem(String name, DataTypeEnum paramDataType) {
        this.name = name;
        this.paramDataType = paramDataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataTypeEnum getParamDataType() {
        return paramDataType;
    }

    public void setParamDataType(DataTypeEnum paramDataType) {
        this.paramDataType = paramDataType;
    }
}
