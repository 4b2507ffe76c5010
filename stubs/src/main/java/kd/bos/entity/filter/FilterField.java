// Stand-in for the platform: a field of an entity named by a (dotted) filter path.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {

    private final DynamicProperty fieldProp;

    private FilterField(DynamicProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    /** The field the path ends on, walking references and entries; null when there is none. */
    public static FilterField create(MainEntityType entityType, String fieldName) {
        DynamicObjectType type = entityType;
        DynamicProperty p = null;
        for (String part : fieldName.split("\\.")) {
            if (type == null) {
                return null;
            }
            p = type.getProperty(part);
            if (p == null) {
                return null;
            }
            if (p instanceof DynamicComplexProperty) {
                type = ((DynamicComplexProperty) p).getComplexType();
            } else if (p instanceof DynamicCollectionProperty) {
                type = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            } else {
                type = null;
            }
        }
        return p == null ? null : new FilterField(p);
    }

    public DynamicProperty getFieldProp() {
        return fieldProp;
    }
}
