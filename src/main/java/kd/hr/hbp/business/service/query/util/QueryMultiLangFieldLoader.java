/*
 * For each field info in turn, groups the rows by the value in that field's key column, runs one
 * select on the "_L" table with a locale placeholder and the distinct keys, and writes each
 * non-blank text back to every row with that key. Rows are changed in place, and field infos are
 * handled independently. A later field info that targets the same column overwrites an earlier
 * one's text.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.business.service.query.ksql.KsqlMultiLangUtil;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Replaces multi-language text fields of query rows by their text in the current language, read
 * from the entity's multi-language table (table + "_L", one row per key and locale). Rows whose
 * text is missing or blank there keep the queried value.
 */
public class QueryMultiLangFieldLoader implements QuerySpecialFielder {
    /**
     * When false, reloadSpecialField returns at once, and every row keeps its queried value.
     */
    private final boolean enable;

    public QueryMultiLangFieldLoader(boolean enable) {
        this.enable = enable;
    }

    @Override
    public void reloadSpecialField(DynamicObjectCollection rows, List<QueryFieldInfo> fieldInfos) {
        // Null or empty rows or field infos change nothing, and no query is issued.
        if (!enable || rows == null || rows.isEmpty() || fieldInfos == null || fieldInfos.isEmpty()) {
            return;
        }
        for (QueryFieldInfo info : fieldInfos) {
            // Joined-entity columns are named alias plus dot plus field. Main-entity fields, a
            // blank alias, or an alias equal to the entity name use the bare name. Example: alias
            // "org" on another entity with pk name "id" gives pkField "org.id".
            String prefix = info.isMainEntityField() || HRStringUtils.isEmpty(info.getEntityAlias())
                || info.getEntityAlias().equals(info.getEntityName()) ? "" : info.getEntityAlias() + ".";
            String pkField = prefix + info.getPkName();
            String field = prefix + info.getFieldName();
            Map<String, List<DynamicObject>> rowsByPk = new HashMap<>(16);
            for (DynamicObject row : rows) {
                // Rows whose type has no key column are skipped.
                if (row.getDynamicObjectType().getProperty(pkField) == null) {
                    continue;
                }
                Object pk = row.get(pkField);
                if (pk != null) {
                    // Keys are stored as strings so that they match the result set's getString(1).
                    // Rows sharing a key share one list, so all of them receive the text.
                    rowsByPk.computeIfAbsent(String.valueOf(pk), k -> new ArrayList<>()).add(row);
                }
            }
            // With no keys there is nothing to look up, so no query runs for this field.
            if (rowsByPk.isEmpty()) {
                continue;
            }
            // The sql has one placeholder per distinct key, after the locale placeholder. This is
            // why the params below list the locale parameters first and then the keys in map
            // order.
            String sql = "select " + info.getPkAlias() + ", " + info.getFieldAlias() + " from " + info.getTableName()
                + "_L where flocaleid = #{flocalid} and " + info.getPkAlias() + " in ("
                + HRMulBaseDataQuery.getParamString(rowsByPk.size()) + ")";
            List<Object> params = new ArrayList<>(Arrays.asList(KsqlMultiLangUtil.getSQLParams(sql)));
            params.addAll(rowsByPk.keySet());
            // The select runs on the database route of the field's own entity.
            DBRoute route = new DBRoute(EntityMetadataCache.getDataEntityType(info.getEntityName()).getDBRouteKey());
            HRDBUtil.query(route, KsqlMultiLangUtil.localTransPlaceholder(sql), params.toArray(), rs -> {
                while (rs.next()) {
                    String text = rs.getString(2);
                    List<DynamicObject> matched = rowsByPk.get(rs.getString(1));
                    // A null or blank text leaves the queried value in place, and a key absent
                    // from the map is ignored.
                    if (matched != null && text != null && !text.trim().isEmpty()) {
                        matched.forEach(row -> row.set(field, text));
                    }
                }
                // The callback's return value is unused, because the rows were updated in place.
                return null;
            });
        }
    }
}
