// Stand-in for the platform: the type of a DynamicObject, an ordered set of named properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private IDataEntityType parent;
    private String dbRouteKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of this name, or null. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** Adds a property (replacing one of the same name) and makes this type its parent. */
    public void addProperty(IDataEntityProperty property) {
        DynamicProperty p = (DynamicProperty) property;
        IDataEntityProperty old = properties.get(p.getName());
        if (old != null && old.getName().equals(p.getName())) {
            properties.set(properties.indexOf(old), p);
        } else {
            properties.add(p);
        }
        p.setParent(this);
    }

    /** The property marked as primary key, else the one named "id", else null. */
    @Override
    public ISimpleProperty getPrimaryKey() {
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isPrimaryKey()) {
                return (ISimpleProperty) p;
            }
        }
        IDataEntityProperty id = properties.get("id");
        return id instanceof ISimpleProperty ? (ISimpleProperty) id : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
