package kd.hr.hbp.business.service.query.model;

import kd.hr.hbp.business.service.query.ksql.QueryField;

/**
 * Where one side of a join condition is stored: the main table of its entity and, when the field
 * sits deeper, the entry, sub-entry or split table, plus the table that actually holds it.
 */
public class QueryJoinFieldDetail {
    private String mainTable;

    private String mainTablePk;

    private String entryTable;

    private String entryTablePk;

    private String subEntryTable;

    private String subEntryTablePk;

    private String splitTable;

    private String fieldRealTable;

    private boolean mulangField;

    private boolean mainEntityField;

    private QueryField fieldInfo;

    public String getMainTable() {
        return mainTable;
    }

    public void setMainTable(String mainTable) {
        this.mainTable = mainTable;
    }

    public String getMainTablePk() {
        return mainTablePk;
    }

    public void setMainTablePk(String mainTablePk) {
        this.mainTablePk = mainTablePk;
    }

    public String getEntryTable() {
        return entryTable;
    }

    public void setEntryTable(String entryTable) {
        this.entryTable = entryTable;
    }

    public String getEntryTablePk() {
        return entryTablePk;
    }

    public void setEntryTablePk(String entryTablePk) {
        this.entryTablePk = entryTablePk;
    }

    public String getSubEntryTable() {
        return subEntryTable;
    }

    public void setSubEntryTable(String subEntryTable) {
        this.subEntryTable = subEntryTable;
    }

    public String getSubEntryTablePk() {
        return subEntryTablePk;
    }

    public void setSubEntryTablePk(String subEntryTablePk) {
        this.subEntryTablePk = subEntryTablePk;
    }

    public String getSplitTable() {
        return splitTable;
    }

    public void setSplitTable(String splitTable) {
        this.splitTable = splitTable;
    }

    public String getFieldRealTable() {
        return fieldRealTable;
    }

    public void setFieldRealTable(String fieldRealTable) {
        this.fieldRealTable = fieldRealTable;
    }

    public boolean isMulangField() {
        return mulangField;
    }

    public void setMulangField(boolean mulangField) {
        this.mulangField = mulangField;
    }

    public boolean isMainEntityField() {
        return mainEntityField;
    }

    public void setMainEntityField(boolean mainEntityField) {
        this.mainEntityField = mainEntityField;
    }

    public QueryField getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(QueryField fieldInfo) {
        this.fieldInfo = fieldInfo;
    }
}
