// Stand-in for the platform: an entry (child rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {

    private static final long serialVersionUID = 1L;
}
