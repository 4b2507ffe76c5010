/*
 * A serializable holder of one complex-object field's settings, read and written only through
 * plain getters and setters that do no checks and tie no field to another. A new instance has an
 * empty HashSet of referenced aliases and transfer set to true, so it reads as a field that
 * references nothing and is transferred. A null passed to any object setter is stored as is and
 * comes back from the getter.
 */
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.hr.hbp.common.model.complexobj.labelandreport.PluginFieldCommonBo;

/**
 * A field of a complex object. For a calculated field the full path holds the formula and the
 * referenced aliases name the fields it reads. Field type "1" is a standard entity field, "4" a
 * plug-in field.
 */
public class HRComplexObjFieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alias;

    private String fullPath;

    /**
     * setRefFieldAliasSet keeps the caller's set by reference, so later changes through either
     * reference show in both; setting null makes the getter return null instead of an empty set.
     */
    private Set<String> refFieldAliasSet = new HashSet<>();

    private DataTypeEnum dataType;

    private String fieldType;

    /**
     * Starts as true; only setTransfer changes it, so a field that must not be transferred needs
     * an explicit setTransfer(false).
     */
    private boolean transfer = true;

    private TimeZoneInfo timeZoneInfo;

    /**
     * Stays null until set; nothing here checks it against the field type.
     */
    private PluginFieldCommonBo pluginField;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public Set<String> getRefFieldAliasSet() {
        return refFieldAliasSet;
    }

    public void setRefFieldAliasSet(Set<String> refFieldAliasSet) {
        this.refFieldAliasSet = refFieldAliasSet;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public void setTransfer(boolean transfer) {
        this.transfer = transfer;
    }

    public TimeZoneInfo getTimeZoneInfo() {
        return timeZoneInfo;
    }

    public void setTimeZoneInfo(TimeZoneInfo timeZoneInfo) {
        this.timeZoneInfo = timeZoneInfo;
    }

    public PluginFieldCommonBo getPluginField() {
        return pluginField;
    }

    public void setPluginField(PluginFieldCommonBo pluginField) {
        this.pluginField = pluginField;
    }
}
