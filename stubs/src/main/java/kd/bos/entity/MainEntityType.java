// Stand-in for the platform: the main type of an entity (header fields, entries, route and table).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The fields of the header and of every entry (not the entry properties themselves), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collectFields(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), fields);
            } else {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }

    /** A property of the header or of any entry, by name; null if none has it. */
    public IDataEntityProperty findProperty(String name) {
        return findProperty(this, name);
    }

    private static IDataEntityProperty findProperty(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty child : type.getProperties()) {
            if (child instanceof EntryProp) {
                p = findProperty(((DynamicCollectionProperty) child).getDynamicCollectionItemPropertyType(), name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
