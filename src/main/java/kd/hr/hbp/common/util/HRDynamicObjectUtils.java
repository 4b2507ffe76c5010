package kd.hr.hbp.common.util;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * DynamicObject helpers shared by the HR services.
 */
public class HRDynamicObjectUtils {

    /**
     * Copies the values of every property of source that target also has, except the ignored
     * names. Entry rows are copied into new rows of the target; with newEntryId the copied rows
     * have an empty primary key, so that saving gives them new ids, else they keep their keys.
     * References are shared, dates are copied.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys, boolean newEntryId) {
        DynamicObjectType targetType = target.getDynamicObjectType();
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (ignoreKeys != null && ignoreKeys.contains(name)) {
                continue;
            }
            IDataEntityProperty targetProperty = targetType.getProperty(name);
            if (targetProperty == null) {
                continue;
            }
            Object value = source.get(property);
            if (value instanceof DynamicObjectCollection && targetProperty instanceof DynamicCollectionProperty) {
                DynamicObjectCollection targetRows = (DynamicObjectCollection) target.get(targetProperty);
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = targetRows.addNew();
                    copy(row, newRow, null, newEntryId);
                    ISimpleProperty pk = newRow.getDynamicObjectType().getPrimaryKey();
                    if (newEntryId && pk != null) {
                        newRow.set(pk, pk.getPropertyType() == String.class ? "" : 0L);
                    }
                }
            } else if (value instanceof Date) {
                target.set(targetProperty, ((Date) value).clone());
            } else {
                target.set(targetProperty, value);
            }
        }
    }
}
