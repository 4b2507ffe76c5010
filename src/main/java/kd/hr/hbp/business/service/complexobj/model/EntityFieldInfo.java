package kd.hr.hbp.business.service.complexobj.model;

import java.io.Serializable;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/**
 * A queried entity field: its alias in the result rows, the entity (number and alias) that holds
 * it, the field it is read through (convert field, e.g. "e.org.id") and the field it stands for
 * (origin field, e.g. "org.name").
 */
public class EntityFieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alias;

    private String fieldEntityNumber;

    private String fieldEntityAlias;

    private String convertField;

    private String originField;

    private boolean entryField;

    private DataTypeEnum dataType;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFieldEntityNumber() {
        return fieldEntityNumber;
    }

    public void setFieldEntityNumber(String fieldEntityNumber) {
        this.fieldEntityNumber = fieldEntityNumber;
    }

    public String getFieldEntityAlias() {
        return fieldEntityAlias;
    }

    public void setFieldEntityAlias(String fieldEntityAlias) {
        this.fieldEntityAlias = fieldEntityAlias;
    }

    public String getConvertField() {
        return convertField;
    }

    public void setConvertField(String convertField) {
        this.convertField = convertField;
    }

    public String getOriginField() {
        return originField;
    }

    public void setOriginField(String originField) {
        this.originField = originField;
    }

    public boolean isEntryField() {
        return entryField;
    }

    public void setEntryField(boolean entryField) {
        this.entryField = entryField;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }
}
