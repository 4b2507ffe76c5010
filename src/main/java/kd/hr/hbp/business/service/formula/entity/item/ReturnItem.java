/*
 * Pairs a column key with its data type; DataGradeItem keeps these in a string-keyed map, and
 * DataGradeResultExpression refers to the one chosen.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * One return column of a data grade, chosen in a formula by its key.
 */
public class ReturnItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private DataTypeEnum dataType;

    /**
     * The no-argument form leaves key and type null until the setters run.
     */
    public ReturnItem() {
    }

    public ReturnItem(String key, DataTypeEnum dataType) {
        this.key = key;
        this.dataType = dataType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }
}
