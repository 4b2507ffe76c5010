// Stand-in for the platform: a query entity, a main entity with other entities joined to it under aliases.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DataSetDataType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Its own properties are one {@link JoinProperty} per join alias; every other name is looked up on
 * the main entity, so "name", "org.name" and "dept.name" all resolve. Table, key and route are the
 * main entity's. {@link #getQueryDataSet} reads the rows of the main entity from the entity store,
 * joins each entity's rows by the join conditions (left or inner), then filters, orders and pages
 * the joined rows and selects the named fields.
 *
 * Metadata (the "query" object of metadata/&lt;number&gt;.json):
 * {
 *   "entity": "hbp_bill",               the main entity
 *   "alias": "bill",                    optional: the main entity's alias in the query
 *   "joins": [{ "entity": "hbp_dept", "alias": "dept", "type": "left",
 *               "on": [{ "left": "dept", "op": "=", "right": "dept.id", "logic": "AND" }] }],
 *   "select": ["name", "dept.name"]     optional: the select fields, by default the main entity's
 * }
 */
public class QueryEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    private String entityName;
    private String editEntityAliasName;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();
    private final List<QuerySourceJoinRelation> joinRelations = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    /** Builds a query entity from the "query" object of its metadata file. */
    public static QueryEntityType fromJson(String number, JSONObject query) {
        QueryEntityType type = new QueryEntityType(number);
        type.entityName = query.getString("entity");
        String alias = query.getString("alias");
        type.editEntityAliasName = alias == null ? type.entityName : alias;
        MainEntityType main = type.getMainEntityType();
        type.setAlias(main.getAlias());
        type.setDBRouteKey(main.getDBRouteKey());
        JSONArray joins = query.getJSONArray("joins");
        for (int i = 0; joins != null && i < joins.size(); i++) {
            JSONObject j = joins.getJSONObject(i);
            JoinEntity joinEntity = new JoinEntity(j.getString("entity"), j.getString("alias"));
            type.joinEntitys.add(joinEntity);
            type.addProperty(new JoinProperty(joinEntity.getAlias(),
                EntityMetadataCache.getDataEntityType(joinEntity.getEntityName())));
            QuerySourceJoinRelation relation = new QuerySourceJoinRelation();
            relation.setId(String.valueOf(i));
            relation.setEntityNumber(type.entityName);
            relation.setRelEntityNumber(joinEntity.getAlias());
            if (j.getString("type") != null) {
                relation.setJoinType(j.getString("type"));
            }
            JSONArray on = j.getJSONArray("on");
            for (int k = 0; on != null && k < on.size(); k++) {
                JSONObject c = on.getJSONObject(k);
                QSConditionRow row = new QSConditionRow();
                row.setLeftItem(new QSIdentifierExpr(c.getString("left")));
                row.setRightItem(new QSIdentifierExpr(c.getString("right")));
                if (c.getString("op") != null) {
                    row.setCompareOp(c.getString("op"));
                }
                if (c.getString("logic") != null) {
                    row.setLogicOp(c.getString("logic"));
                }
                relation.addCondition(row);
            }
            type.joinRelations.add(relation);
        }
        JSONArray select = query.getJSONArray("select");
        if (select != null) {
            for (int i = 0; i < select.size(); i++) {
                type.selectFields.add(new QuerySelectField(select.getString(i)));
            }
        } else {
            main.getProperties().forEach(p -> type.selectFields.add(new QuerySelectField(p.getName())));
        }
        return type;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEditEntityName() {
        return entityName;
    }

    public String getEditEntityAliasName() {
        return editEntityAliasName;
    }

    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public List<QuerySourceJoinRelation> getJoinRelations() {
        return joinRelations;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }

    /** A join alias, else a property of the main entity. */
    @Override
    public DynamicProperty getProperty(String name) {
        DynamicProperty own = super.getProperty(name);
        return own != null ? own : getMainEntityType().getProperty(name);
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return getMainEntityType().getPrimaryKey();
    }

    public DataSet getQueryDataSet(String selectFields, QFilter[] filters, String orderBys) {
        return getQueryDataSet(selectFields, filters, orderBys, false, 0, 0);
    }

    public DataSet getQueryDataSet(String selectFields, QFilter[] filters, String orderBys, boolean isLimit,
        int start, int limit) {
        List<DynamicObject> rows = joinedRows();
        List<DynamicObject> kept = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (ORM.matches(row, filters)) {
                kept.add(row);
            }
        }
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            kept.sort(ORM.comparator(orderBys));
        }
        if (isLimit) {
            int from = Math.min(Math.max(start, 0), kept.size());
            int to = limit > 0 ? Math.min(from + limit, kept.size()) : kept.size();
            kept = kept.subList(from, to);
        }
        String[] fields = selectFields.split(",");
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            DynamicProperty p = leaf(fields[i]);
            if (p == null) {
                throw new KDBizException(String.format("Query entity %s has no field %s", getName(), fields[i]));
            }
            types[i] = DataSetDataType.getDataType(p instanceof DynamicComplexProperty ? Long.class : p.getPropertyType());
        }
        DataSetBuilder builder = Algo.create(getName()).createDataSetBuilder(RowMetaFactory.createRowMeta(fields, types));
        for (DynamicObject row : kept) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = valueOf(row, fields[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }

    /** The property a dotted field path ends on, or null. */
    private DynamicProperty leaf(String path) {
        DynamicObjectType type = this;
        DynamicProperty p = null;
        for (String part : path.split("\\.")) {
            if (type == null) {
                return null;
            }
            p = type.getProperty(part);
            if (p == null) {
                return null;
            }
            type = p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
        }
        return p;
    }

    private static Object valueOf(DynamicObject row, String path) {
        Object v = row.get(path);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** One row per main row and combination of matching joined rows. */
    private List<DynamicObject> joinedRows() {
        MainEntityType main = getMainEntityType();
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject mainRow : BusinessDataServiceHelper.load(entityName, null, null)) {
            DynamicObject row = new DynamicObject(this);
            main.getProperties().forEach(p -> row.set(p.getName(), mainRow.get(p.getName())));
            rows.add(row);
        }
        for (int i = 0; i < joinEntitys.size(); i++) {
            JoinEntity join = joinEntitys.get(i);
            QuerySourceJoinRelation relation = joinRelations.get(i);
            DynamicObject[] joinRows = BusinessDataServiceHelper.load(join.getEntityName(), null, null);
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject row : rows) {
                boolean found = false;
                for (DynamicObject joinRow : joinRows) {
                    if (conditionHolds(relation, row, join.getAlias(), joinRow)) {
                        DynamicObject copy = copy(row);
                        copy.set(join.getAlias(), joinRow);
                        next.add(copy);
                        found = true;
                    }
                }
                if (!found && !"inner".equalsIgnoreCase(relation.getJoinType())) {
                    next.add(row);
                }
            }
            rows = next;
        }
        return rows;
    }

    private DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(this);
        getMainEntityType().getProperties().forEach(p -> copy.set(p.getName(), row.get(p.getName())));
        joinEntitys.forEach(j -> copy.set(j.getAlias(), row.get(j.getAlias())));
        return copy;
    }

    /** Rows combined with their logic operators, AND binding tighter than OR. */
    private boolean conditionHolds(QuerySourceJoinRelation relation, DynamicObject row, String alias, DynamicObject joinRow) {
        boolean or = false;
        boolean and = true;
        boolean first = true;
        for (QSConditionRow c : relation.getCondition()) {
            Object left = side(c.getLeftItem(), row, alias, joinRow);
            Object right = side(c.getRightItem(), row, alias, joinRow);
            boolean v = ORM.test(left, c.getCompareOp().trim().toLowerCase(), right);
            if (first || "AND".equalsIgnoreCase(c.getLogicOp())) {
                and = and && v;
            } else {
                or = or || and;
                and = v;
            }
            first = false;
        }
        return or || and;
    }

    /** A field of the joined entity ("alias.x"), of the main entity, or a literal. */
    private Object side(QSIdentifierExpr item, DynamicObject row, String alias, DynamicObject joinRow) {
        String expr = item == null ? null : item.toString();
        if (expr == null) {
            return null;
        }
        expr = expr.trim();
        Object v;
        if (expr.startsWith(alias + ".")) {
            v = joinRow.get(expr.substring(alias.length() + 1));
        } else if (expr.startsWith("'") && expr.endsWith("'") && expr.length() >= 2) {
            return expr.substring(1, expr.length() - 1);
        } else if (expr.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(expr);
        } else {
            v = row.get(expr);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
