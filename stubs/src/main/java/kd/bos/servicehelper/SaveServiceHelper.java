// Stand-in for the platform: saves data objects into the in-memory entity store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    /** Inserts or updates by key; objects without a key get a new id. Returns the objects. */
    public static Object[] save(DynamicObject[] dataEntities) {
        ORM.create().save(dataEntities);
        return dataEntities;
    }
}
