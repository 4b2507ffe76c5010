package kd.hr.hbp.business.service.query.ksql;

import java.io.Serializable;

/**
 * A field a query selects, named by its alias path: "name" on the main entity, "dept.name" on the
 * entity joined as "dept".
 */
public class QueryField implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String alias;

    public QueryField(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
