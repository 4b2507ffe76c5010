// Stand-in for the platform: a property holding a collection of rows of an item type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        super();
        setPropertyType(DynamicObjectCollection.class);
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return getDynamicCollectionItemPropertyType();
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    /** A new empty collection for this property's value in the given object. */
    public DynamicObjectCollection newCollection(Object parent) {
        return new DynamicObjectCollection(getDynamicCollectionItemPropertyType(), parent);
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
