// Stand-in for the platform: loads referenced objects for rows read by raw queries, from the entity store.
package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** The objects with these keys as objects of the type (its name is the entity), by key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Set<Object> distinct = new LinkedHashSet<>();
        for (Object pk : pks) {
            distinct.add(pk);
        }
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(distinct.toArray(), type)) {
            for (Object pk : distinct) {
                if (String.valueOf(pk).equals(String.valueOf(obj.getPkValue()))) {
                    result.put(pk, obj);
                }
            }
        }
        return result;
    }

    /**
     * For each base data property of the type that has its reference id property ("org_id"), sets
     * the referenced object, loaded from its entity, on every row where the id is set.
     */
    public static void loadRefence(DynamicObject[] rows, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof BasedataProp)) {
                continue;
            }
            BasedataProp ref = (BasedataProp) p;
            DynamicProperty idProp = type.getProperty(ref.getName() + "_id");
            if (idProp == null) {
                continue;
            }
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : rows) {
                Object id = row.get(idProp);
                if (id != null && !"0".equals(String.valueOf(id)) && !ids.contains(id)) {
                    ids.add(id);
                }
            }
            if (ids.isEmpty()) {
                continue;
            }
            Map<Object, DynamicObject> loaded = loadFromCache(ids.toArray(), ref.getComplexType());
            for (DynamicObject row : rows) {
                DynamicObject target = loaded.get(row.get(idProp));
                if (target != null) {
                    row.set(ref, target);
                }
            }
        }
    }
}
