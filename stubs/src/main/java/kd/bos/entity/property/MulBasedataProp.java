// Stand-in for the platform: a multi-select base data field; each row holds one reference in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectCollection newCollection(Object parent) {
        return new MulBasedataDynamicObjectCollection(getDynamicCollectionItemPropertyType(), parent);
    }

    /** The reference property "fbasedataid" of the row type. */
    public BasedataProp getRefBaseProp() {
        return (BasedataProp) getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
    }

    /** The referenced entity's type. */
    public DynamicObjectType getComplexType() {
        return getRefBaseProp().getComplexType();
    }
}
