// Stand-in for the platform: a property referencing one data entity of another type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
        super();
        setPropertyType(DynamicObject.class);
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class, null);
        this.complexType = complexType;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** A value that is not a DynamicObject is taken as the id of the referenced object. */
    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        DynamicObjectType type = getComplexType();
        if (type == null) {
            return value;
        }
        DynamicObject ref = new DynamicObject(type);
        ref.setPkValue(value);
        return ref;
    }
}
