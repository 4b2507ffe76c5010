// Stand-in for the platform: deletes data objects from the in-memory entity store.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the matching objects; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return ORM.create().delete(entityName, filters);
    }

    /** Deletes the objects with these keys; returns how many. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        if (pks == null || pks.length == 0) {
            return 0;
        }
        String pkName = type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName();
        return ORM.create().delete(type.getName(), new QFilter[] {new QFilter(pkName, "in", Arrays.asList(pks))});
    }
}
