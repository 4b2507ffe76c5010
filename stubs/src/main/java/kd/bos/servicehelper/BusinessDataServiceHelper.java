// Stand-in for the platform: loads full data objects (with their references) from the in-memory entity store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** A new object of the entity with default values. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The matching objects with the selected properties (top-level names) and the key. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
        String orderBy) {
        return ORM.create().load(entityName, selectProperties, filters, orderBy, -1);
    }

    /** The objects with these keys, as objects of the given type (its name is the entity), in key order. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        if (pks == null || pks.length == 0) {
            return new DynamicObject[0];
        }
        String pkName = type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName();
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            names.add(p.getName());
        }
        QFilter[] filters = {new QFilter(pkName, "in", Arrays.asList(pks))};
        DynamicObject[] found = ORM.create().load(type.getName(), String.join(",", names), filters, null, -1);
        List<DynamicObject> ordered = new ArrayList<>();
        for (Object pk : pks) {
            for (DynamicObject obj : found) {
                if (String.valueOf(obj.getPkValue()).equals(String.valueOf(pk)) && !ordered.contains(obj)) {
                    ordered.add(obj);
                    break;
                }
            }
        }
        return ordered.toArray(new DynamicObject[0]);
    }

    /** The object with this key (all properties), or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        String pkName = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getName();
        DynamicObject[] found =
            ORM.create().load(entityName, null, new QFilter[] {new QFilter(pkName, "=", pk)}, null, 1);
        return found.length == 0 ? null : found[0];
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = ORM.create().load(entityName, selectProperties, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }
}
