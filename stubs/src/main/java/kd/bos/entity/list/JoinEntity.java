// Stand-in for the platform: an entity joined into a query entity under an alias.
package kd.bos.entity.list;

import java.io.Serializable;

public class JoinEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityName;
    private String alias;
    private String displayName;

    public JoinEntity() {
    }

    public JoinEntity(String entityName, String alias) {
        this.entityName = entityName;
        this.alias = alias;
        this.displayName = alias;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
