package kd.hr.hbp.business.service.query.ksql;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

/**
 * Gives every table a query may read an SQL alias s_0, s_1, ... : per entity its header table,
 * its multi-language table (table + "_L") and one table per table group (table + "_" + group).
 */
public class QueryKSqlTableParse {

    private QueryKSqlTableParse() {
    }

    /**
     * Entity key to (table name to SQL alias). The joined entities are keyed by their join alias.
     * The main entity is keyed by its number, by its alias in the query entity and by the entity
     * alias QueryEntityUtil gives its fields, since readers look it up under each of these.
     */
    public static Map<String, Map<String, String>> getTableAlias(QueryEntityInfo queryEntityInfo) {
        Map<String, Map<String, String>> tableAliasMap = new LinkedHashMap<>(16);
        int[] counter = new int[1];
        QueryEntityType queryEntityType = queryEntityInfo.getQueryEntityType();
        Map<String, String> mainTables = entityTables(queryEntityInfo.getEditEntityNum(), counter);
        tableAliasMap.put(queryEntityInfo.getEditEntityNum(), mainTables);
        tableAliasMap.put(queryEntityType.getEditEntityAliasName(), mainTables);
        tableAliasMap.put(QueryEntityUtil.getFieldEntityAlias(queryEntityType.getPrimaryKey().getName(), queryEntityType),
            mainTables);
        for (JoinEntity joinEntity : queryEntityInfo.getQueryJoinEntitys()) {
            tableAliasMap.put(joinEntity.getAlias(), entityTables(joinEntity.getEntityName(), counter));
        }
        return tableAliasMap;
    }

    private static Map<String, String> entityTables(String entityNumber, int[] counter) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String table = entityType.getAlias();
        Map<String, String> tables = new LinkedHashMap<>(4);
        tables.put(table, "s_" + counter[0]++);
        tables.put(table + "_L", "s_" + counter[0]++);
        for (IDataEntityProperty property : entityType.getProperties()) {
            String tableGroup = ((DynamicProperty) property).getTableGroup();
            if (HRStringUtils.isNotEmpty(tableGroup) && !tables.containsKey(table + "_" + tableGroup)) {
                tables.put(table + "_" + tableGroup, "s_" + counter[0]++);
            }
        }
        return tables;
    }
}
