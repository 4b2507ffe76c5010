package kd.hr.hbp.business.service.complexobj.model;

/**
 * Where one field of a join condition is stored: the main table of its entity and its primary
 * key, the entry and subentry tables it sits in, the split table (multilingual or table group)
 * and the table that really holds it. Shared by the complex-object and the query-entity join
 * analysis, which differ only in the type of the field information.
 *
 * @param <I> the field information
 */
public abstract class AbstractJoinFieldDetail<I> {

    private String mainTable;

    private String mainTablePk;

    private String fieldRealTable;

    private String entryTable;

    private String entryTablePk;

    private String subEntryTable;

    private String subEntryTablePk;

    private String splitTable;

    private boolean mulangField;

    private boolean mainEntityField;

    private I fieldInfo;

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

    public String getFieldRealTable() {
        return fieldRealTable;
    }

    public void setFieldRealTable(String fieldRealTable) {
        this.fieldRealTable = fieldRealTable;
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

    public I getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(I fieldInfo) {
        this.fieldInfo = fieldInfo;
    }
}
