package kd.hr.hbp.business.service.query.util;

/**
 * A field whose value is reloaded after the query: its entity and table, the table group of its
 * column ("L" for the multi-language table), the entity's key, and where the value sits in the
 * rows (entityAlias is the join alias of a joined entity's field).
 */
public class QueryFieldInfo {
    private final String entityName;

    private String entityAlias;

    private final String tableName;

    private final String tableGroup;

    private final String pkName;

    private final String pkAlias;

    private final String fieldAlias;

    private final String fieldName;

    private boolean mainEntityField;

    private boolean mulField;

    public QueryFieldInfo(String entityName, String tableName, String tableGroup, String pkName, String pkAlias,
        String fieldAlias, String fieldName) {
        this.entityName = entityName;
        this.tableName = tableName;
        this.tableGroup = tableGroup;
        this.pkName = pkName;
        this.pkAlias = pkAlias;
        this.fieldAlias = fieldAlias;
        this.fieldName = fieldName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPkName() {
        return pkName;
    }

    public String getPkAlias() {
        return pkAlias;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isMainEntityField() {
        return mainEntityField;
    }

    public void setMainEntityField(boolean mainEntityField) {
        this.mainEntityField = mainEntityField;
    }

    public void setMulField(boolean mulField) {
        this.mulField = mulField;
    }
}
