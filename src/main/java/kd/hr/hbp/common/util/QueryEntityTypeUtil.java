package kd.hr.hbp.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Builds the row type of a query over a query entity from its field list. A field of a joined
 * entity ("dept.name", "dept.org.name") is one flat property of that name. A field of the main
 * entity is its own property; a path into main-entity base data ("org.name") gives the base data
 * property "org" with its reference id "org_id", filled from the query and loaded afterwards, and
 * a path into multi-select base data gives that multi-select property.
 */
public class QueryEntityTypeUtil {
    private final QueryEntityType queryEntityType;

    private final String fields;

    public QueryEntityTypeUtil(QueryEntityType queryEntityType, String fields, boolean withJoinPk) {
        this.queryEntityType = queryEntityType;
        this.fields = fields;
    }

    public QueryEntityTypeUtil(QueryEntityType queryEntityType, String fields) {
        this(queryEntityType, fields, false);
    }

    /**
     * A main entity type named after the query entity, with a property for every field.
     */
    public DynamicObjectType genDynamicObjectType() {
        MainEntityType type = new MainEntityType(queryEntityType.getName());
        type.setAlias(queryEntityType.getAlias());
        type.setDBRouteKey(queryEntityType.getDBRouteKey());
        if (HRStringUtils.isNotEmpty(fields)) {
            for (String field : fields.split(",")) {
                registerProperty(type, field.trim());
            }
        }
        return type;
    }

    /**
     * Adds the primary key of the main entity and of each joined entity ("alias.id") when missing.
     */
    public void tryRegisterJoinPk(DynamicObjectType type) {
        registerProperty(type, queryEntityType.getPrimaryKey().getName());
        for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
            MainEntityType joinType = EntityMetadataCache.getDataEntityType(joinEntity.getEntityName());
            registerProperty(type, joinEntity.getAlias() + "." + joinType.getPrimaryKey().getName());
        }
    }

    /**
     * Adds the property of one field when the type has none of that name.
     */
    public void registerProperty(DynamicObjectType type, String field) {
        if (HRStringUtils.isEmpty(field) || type.getProperty(field) != null) {
            return;
        }
        String[] segments = field.split("\\.");
        for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
            if (joinEntity.getAlias().equalsIgnoreCase(segments[0])) {
                MainEntityType joinType = EntityMetadataCache.getDataEntityType(joinEntity.getEntityName());
                IDataEntityProperty leaf = QueryEntityUtil.getSimpleProperty(joinType, field.substring(segments[0].length() + 1));
                type.addProperty(new DynamicSimpleProperty(field, valueClass(leaf), null));
                return;
            }
        }
        MainEntityType mainType = queryEntityType.getMainEntityType();
        DynamicProperty property = mainType.getProperty(segments[0]);
        if (property instanceof BasedataProp) {
            if (type.getProperty(segments[0]) == null) {
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setName(segments[0]);
                basedataProp.setAlias(property.getAlias());
                basedataProp.setBaseEntityId(((BasedataProp) property).getBaseEntityId());
                type.addProperty(basedataProp);
                LongProp refId = new LongProp();
                refId.setName(segments[0] + "_id");
                refId.setPropertyType(Long.class);
                refId.setDefaultValue(0L);
                type.addProperty(refId);
            }
        } else if (property instanceof MulBasedataProp) {
            if (type.getProperty(segments[0]) == null) {
                MulBasedataProp source = (MulBasedataProp) property;
                MulBasedataProp mulBasedataProp = new MulBasedataProp();
                mulBasedataProp.setName(segments[0]);
                mulBasedataProp.setBaseEntityId(source.getBaseEntityId());
                mulBasedataProp.setItemType(source.getDynamicCollectionItemPropertyType());
                type.addProperty(mulBasedataProp);
            }
        } else {
            type.addProperty(new DynamicSimpleProperty(field, valueClass(QueryEntityUtil.getSimpleProperty(mainType, field)), null));
        }
    }

    private static Class<?> valueClass(IDataEntityProperty leaf) {
        if (leaf == null) {
            return Object.class;
        }
        if (leaf instanceof DynamicComplexProperty) {
            return Long.class;
        }
        return leaf.getPropertyType();
    }
}
