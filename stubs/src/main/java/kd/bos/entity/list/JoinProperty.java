// Stand-in for the platform: the property of a query entity that holds the row of a joined entity.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class JoinProperty extends DynamicComplexProperty {

    private static final long serialVersionUID = 1L;

    public JoinProperty(String alias, DynamicObjectType joinEntityType) {
        super(alias, joinEntityType);
    }
}
