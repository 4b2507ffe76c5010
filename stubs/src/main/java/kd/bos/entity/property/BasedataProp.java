// Stand-in for the platform: a base data (reference) field; its type is the referenced entity's type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's type, read from its metadata on first use. */
    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType type = super.getComplexType();
        if (type == null && baseEntityId != null) {
            type = EntityMetadataCache.getDataEntityType(baseEntityId);
            setComplexType(type);
        }
        return type;
    }

    /** The property holding the referenced id, named {@code <name>_id}, with this field's column. */
    public LongProp getRefIdProp() {
        LongProp id = new LongProp();
        id.setName(getName() + "_id");
        id.setAlias(getAlias());
        id.setTableGroup(getTableGroup());
        id.setPropertyType(Long.class);
        id.setDefaultValue(0L);
        return id;
    }
}
