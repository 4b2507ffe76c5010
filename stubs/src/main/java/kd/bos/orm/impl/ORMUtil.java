// Stand-in for the platform: turns query rows into data objects and names a route's database kind.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.sequence.DBType;

public final class ORMUtil {

    private ORMUtil() {
    }

    /** Every route of the stand-in is its in-memory H2 database. */
    public static DBType getDBType(String routeKey) {
        return DBType.H2;
    }

    /**
     * One object per row, of a type named entityName built from the columns: a column "a.b" is
     * the property b of the object held by the property a, so the row reads back by the same paths.
     */
    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> rows, RowMeta rowMeta, String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        String[] names = new String[rowMeta.getFieldCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = rowMeta.getField(i).getAlias();
            register(type, names[i], javaClass(rowMeta.getDataType(i).toString()));
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(type, null);
        while (rows.hasNext()) {
            Row row = rows.next();
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
            coll.add(obj);
        }
        return coll;
    }

    private static void register(DynamicObjectType type, String path, Class<?> cls) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (type.getProperty(path) == null) {
                type.addProperty(new DynamicSimpleProperty(path, cls, null));
            }
            return;
        }
        String head = path.substring(0, dot);
        DynamicProperty p = type.getProperty(head);
        if (!(p instanceof DynamicComplexProperty)) {
            DynamicObjectType sub = new DynamicObjectType(head);
            p = new DynamicComplexProperty(head, sub);
            type.addProperty(p);
        }
        register(((DynamicComplexProperty) p).getComplexType(), path.substring(dot + 1), cls);
    }

    private static Class<?> javaClass(String dataType) {
        switch (dataType) {
            case "Long":
                return Long.class;
            case "Integer":
                return Integer.class;
            case "BigDecimal":
                return BigDecimal.class;
            case "Boolean":
                return Boolean.class;
            case "Timestamp":
                return Date.class;
            default:
                return String.class;
        }
    }
}
