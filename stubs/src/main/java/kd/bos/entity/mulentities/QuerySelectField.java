// Stand-in for the platform: a field a query entity selects, named by its alias path ("dept.name").
package kd.bos.entity.mulentities;

import java.io.Serializable;

public class QuerySelectField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alias;
    private String displayName;

    public QuerySelectField() {
    }

    public QuerySelectField(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
