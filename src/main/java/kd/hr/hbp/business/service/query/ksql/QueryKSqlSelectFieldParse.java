/*
 * Builds ordered maps, with each key equal to its value, of the column aliases a query's result
 * rows hold. getPkFields puts the primary keys first, and getAllFields extends that same map with
 * the select fields. Both resolve entities through the working joins of QueryEntityInfo, so they
 * follow whatever joins the caller has set.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.EntryProp;
import kd.hr.hbp.common.util.QueryKSqlUtil;

/**
 * The aliases the KSQL select lists write (see QueryKSqlSelectListParse), each mapped to the key
 * its value gets in a result row; the column of alias "org.id" is "org$id$".
 */
public class QueryKSqlSelectFieldParse {

    private QueryKSqlSelectFieldParse() {
    }

    /**
     * The primary key of the main entity and of each joined entity ("alias.id").
     */
    public static Map<String, Object> getPkFields(QueryEntityInfo queryEntityInfo) {
        Map<String, Object> fields = new LinkedHashMap<>(16);
        MainEntityType editType = EntityMetadataCache.getDataEntityType(queryEntityInfo.getEditEntityNum());
        String pkName = editType.getPrimaryKey().getName();
        // The main entity's key is listed under its bare name, with no alias prefix.
        fields.put(pkName, pkName);
        for (JoinEntity joinEntity : queryEntityInfo.getQueryJoinEntitys()) {
            MainEntityType joinType = EntityMetadataCache.getDataEntityType(joinEntity.getEntityName());
            String alias = joinEntity.getAlias() + "." + joinType.getPrimaryKey().getName();
            fields.put(alias, alias);
        }
        return fields;
    }

    /**
     * The primary keys followed by every select field that gives a column, each once.
     */
    public static Map<String, Object> getAllFields(QueryEntityInfo queryEntityInfo) {
        // Starting from the key map keeps the primary keys first and lets the duplicate check
        // below skip a select field whose alias a key already took.
        Map<String, Object> fields = getPkFields(queryEntityInfo);
        Map<String, JoinEntity> joins = queryEntityInfo.getJoinEntityMap();
        for (QuerySelectField selectField : queryEntityInfo.getQuerySelectFields()) {
            String alias = selectField.getAlias();
            String first = alias.split("\\.")[0];
            JoinEntity joinEntity = joins.get(first);
            String entityNumber;
            String field;
            String fieldAlias;
            if (joinEntity != null) {
                entityNumber = joinEntity.getEntityName();
                // With alias "dept.org.name" and join "dept", field becomes "org.name", and its
                // property is then looked up under "org".
                field = alias.substring(first.length() + 1);
                fieldAlias = QueryKSqlUtil.convertFieldAlias(entityNumber, first, field);
            } else {
                entityNumber = queryEntityInfo.getEditEntityNum();
                field = alias;
                fieldAlias = QueryKSqlUtil.convertFieldAlias(entityNumber, "", alias);
            }
            // A select field that QueryKSqlUtil maps to no alias gives no column, and an alias
            // already present is kept once.
            if (fieldAlias == null || fields.containsKey(fieldAlias)) {
                continue;
            }
            DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNumber)
                .getProperty(field.split("\\.")[0]);
            // A field under an entry property is left out of the map. A field whose property is
            // not found is still kept.
            if (property instanceof EntryProp) {
                continue;
            }
            fields.put(fieldAlias, fieldAlias);
        }
        return fields;
    }
}
