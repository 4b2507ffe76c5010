// Stand-in for the platform: a field holding a plain value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    private static final long serialVersionUID = 1L;
}
