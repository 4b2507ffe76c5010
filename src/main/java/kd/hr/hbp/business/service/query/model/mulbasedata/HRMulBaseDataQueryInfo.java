/*
 * Carries the parameters of a multi-select base data lookup: the database route key, table and
 * field names, a list of key values, and whether the row id and the base data key are long-typed.
 * Every field is final and set once by the constructor. The key list reference is stored as
 * passed, so later changes to that list show through getPkList.
 */
package kd.hr.hbp.business.service.query.model.mulbasedata;

import java.util.List;

public class HRMulBaseDataQueryInfo {
    private final String dbRouteKey;
    private final String tableName;
    private final String fieldName;

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getPkList() {
        return pkList;
    }

    private final boolean isIDLongType;

    private final  List<Object> pkList;

    private final boolean isBaseDataPkLongType;

    public boolean isIDLongType() {
        return isIDLongType;
    }

    public boolean isBaseDataPkLongType() {
        return isBaseDataPkLongType;
    }

    public HRMulBaseDataQueryInfo(String dbRouteKey, String tableName,String fieldName,boolean isIDLongType,List<Object> pkList,boolean isBaseDataPkLongType){
        this.dbRouteKey = dbRouteKey;
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.isIDLongType = isIDLongType;
        this.pkList = pkList;
        this.isBaseDataPkLongType = isBaseDataPkLongType;
    }
}
