// Stand-in for the platform: an entity joined into a query entity under an alias.
package kd.bos.entity.list;

import java.io.Serializable;

public class JoinEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final String alias;
    private final String displayName;

    public JoinEntity(String entityName, String alias) {
        this.entityName = entityName;
        this.alias = alias;
        this.displayName = alias;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayName() {
        return displayName;
    }
}
