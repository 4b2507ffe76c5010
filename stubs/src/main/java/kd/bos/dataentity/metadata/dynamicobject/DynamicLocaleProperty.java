// Stand-in for the platform: the auxiliary collection property that holds the per-language rows of multi-language fields.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ILocaleProperty;

public class DynamicLocaleProperty extends DynamicCollectionProperty implements ILocaleProperty {

    private static final long serialVersionUID = 1L;

    public DynamicLocaleProperty() {
        super();
    }

    public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
