/*
 * Assembles the FROM clause from the table alias map that ksqlConfig supplies for the query
 * entity, keyed by entity key and then table name. getTableFromSql writes the main entity's header
 * table and its side tables, then, for each working join relation, the joined header table, its ON
 * condition and its side tables. The ON condition comes from condition, which turns each side of a
 * row into a column reference or literal through item. The main entity and joins are resolved
 * through queryEntityInfo, so a caller that narrows its working joins narrows the FROM clause too.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Builds the FROM part of a query entity's KSQL: the main entity's table, then each join of the
 * working relations with its ON condition, each table under the alias QueryKSqlTableParse gave it.
 * A multi-language table is joined by key and locale, a table group by key.
 */
public class QueryKSqlFromParser {
    private final QueryEntityInfo queryEntityInfo;

    private final IKsqlConfig ksqlConfig;

    public QueryKSqlFromParser(QueryEntityInfo queryEntityInfo, IKsqlConfig ksqlConfig) {
        this.queryEntityInfo = queryEntityInfo;
        this.ksqlConfig = ksqlConfig;
    }

    /**
     * " from t s_0 left join ... ". Multi-language tables are joined only when in mustLoadTb;
     * table groups too when ignoreMlSplitTb is set, else always (the select list reads them).
     */
    public String getTableFromSql(boolean ignoreMlSplitTb, boolean withJoin, Set<String> mustLoadTb) {
        // The main entity is looked up under its number and each joined entity under its join
        // alias, so both keys must be present in this map.
        Map<String, Map<String, String>> aliasMap = ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum());
        StringBuilder sql = new StringBuilder(" from ");
        String mainNum = queryEntityInfo.getEditEntityNum();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainNum);
        Map<String, String> mainTables = aliasMap.get(mainNum);
        sql.append(mainType.getAlias()).append(' ').append(mainTables.get(mainType.getAlias()));
        appendSideTables(sql, mainType, mainTables, ignoreMlSplitTb, mustLoadTb);
        if (!withJoin) {
            return sql.toString();
        }
        Map<String, JoinEntity> joins = queryEntityInfo.getJoinEntityMap();
        for (QuerySourceJoinRelation relation : queryEntityInfo.getJoinRelations()) {
            // Relations are matched to the working joins by alias; a relation whose join is not
            // among them, for example one outside the current join group, is left out of the SQL.
            JoinEntity joinEntity = joins.get(relation.getRelEntityNumber());
            if (joinEntity == null) {
                continue;
            }
            MainEntityType joinType = EntityMetadataCache.getDataEntityType(joinEntity.getEntityName());
            Map<String, String> joinTables = aliasMap.get(joinEntity.getAlias());
            // Any join type other than "inner", including null, is written as a left join.
            sql.append("inner".equalsIgnoreCase(relation.getJoinType()) ? " inner join " : " left join ")
                .append(joinType.getAlias()).append(' ').append(joinTables.get(joinType.getAlias()))
                .append(" on ").append(condition(relation.getCondition(), aliasMap, joins));
            appendSideTables(sql, joinType, joinTables, ignoreMlSplitTb, mustLoadTb);
        }
        return sql.toString();
    }

    private void appendSideTables(StringBuilder sql, MainEntityType type, Map<String, String> tables,
        boolean ignoreMlSplitTb, Set<String> mustLoadTb) {
        String table = type.getAlias();
        String pk = type.getPrimaryKey().getAlias();
        String mainAlias = tables.get(table);
        for (Map.Entry<String, String> entry : tables.entrySet()) {
            String name = entry.getKey();
            // The header table is never repeated here. A table in mustLoadTb is always joined;
            // otherwise a multi-language table is skipped, and a table group is skipped only under
            // ignoreMlSplitTb. With tables {t: s_0, t_L: s_1, t_g: s_2}, a null mustLoadTb and
            // ignoreMlSplitTb false, only " left join t_g s_2 on s_2.pk = s_0.pk" is added.
            if (name.equals(table) || (mustLoadTb == null || !mustLoadTb.contains(name))
                && (ignoreMlSplitTb || name.equals(table + "_L"))) {
                continue;
            }
            String alias = entry.getValue();
            sql.append(" left join ").append(name).append(' ').append(alias).append(" on ").append(alias).append('.')
                .append(pk).append(" = ").append(mainAlias).append('.').append(pk);
            if (name.equals(table + "_L")) {
                // The locale placeholder is later bound to the current language, so each key
                // matches one multi-language row.
                sql.append(" and ").append(alias).append(".flocaleid = #{flocalid}");
            }
        }
    }

    private String condition(List<QSConditionRow> rows, Map<String, Map<String, String>> aliasMap,
        Map<String, JoinEntity> joins) {
        StringBuilder on = new StringBuilder();
        for (QSConditionRow row : rows) {
            if (on.length() > 0) {
                // A row's logic operator joins it to the previous row, so the first row's operator
                // is never written; an empty one means "and".
                on.append(' ').append(HRStringUtils.isEmpty(row.getLogicOp()) ? "and" : row.getLogicOp().toLowerCase())
                    .append(' ');
            }
            String op = row.getCompareOp().trim().toLowerCase();
            String right = item(String.valueOf(row.getRightItem()), aliasMap, joins);
            on.append(item(String.valueOf(row.getLeftItem()), aliasMap, joins)).append(' ').append(op).append(' ')
                .append("in".equals(op) || "not in".equals(op) ? "(" + right + ")" : right);
        }
        // Without rows the ON clause would be empty, which is invalid SQL; "1 = 1" joins every row
        // instead.
        return on.length() == 0 ? "1 = 1" : on.toString();
    }

    /**
     * A field ("org", "dept.id") becomes alias.column; anything else is a literal kept as written.
     */
    private String item(String expr, Map<String, Map<String, String>> aliasMap, Map<String, JoinEntity> joins) {
        String text = expr.trim();
        String[] segments = text.split("\\.");
        String entityKey;
        String entityNumber;
        String field;
        JoinEntity joinEntity = joins.get(segments[0]);
        // Only a first segment naming a working join, followed by more segments, resolves on that
        // join. Anything else is read as a field of the main entity, named by its first segment.
        if (joinEntity != null && segments.length > 1) {
            entityKey = joinEntity.getAlias();
            entityNumber = joinEntity.getEntityName();
            field = segments[1];
        } else {
            entityKey = queryEntityInfo.getEditEntityNum();
            entityNumber = queryEntityInfo.getEditEntityNum();
            field = segments[0];
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicProperty property = type.getProperty(field);
        // Quoted text, or text that names no property, is returned unchanged as a literal.
        if (property == null || text.startsWith("'")) {
            return text;
        }
        if (HRStringUtils.isEmpty(property.getAlias())) {
            // A property without a column cannot be written as alias.column, so the query is
            // stopped here.
            throw new KDBizException(String.format("%s has no column", text));
        }
        String table = type.getAlias();
        if (HRStringUtils.isNotEmpty(property.getTableGroup())) {
            // A table-grouped column lives in the group table, so "s_2.col" rather than the header
            // alias.
            table = table + "_" + property.getTableGroup();
        }
        return aliasMap.get(entityKey).get(table) + "." + property.getAlias();
    }
}
