// Stand-in for the platform: the ordered properties of a data entity type, found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    /** The property with this name (case-insensitive), or null. */
    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    /** The collection properties; with includeChildren also those of the item types, depth first. */
    public List<ICollectionProperty> getCollectionProperties(boolean includeChildren) {
        List<ICollectionProperty> result = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty) {
                ICollectionProperty cp = (ICollectionProperty) p;
                result.add(cp);
                if (includeChildren && cp.getItemType() != null) {
                    result.addAll(cp.getItemType().getProperties().getCollectionProperties(true));
                }
            }
        }
        return result;
    }
}
