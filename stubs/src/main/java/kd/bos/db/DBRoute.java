// Stand-in for the platform: the name of a database route; every route reaches the one in-memory H2 database.
package kd.bos.db;

import java.io.Serializable;
import java.util.Objects;

public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute permission = new DBRoute("permission");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && Objects.equals(routeKey, ((DBRoute) o).routeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
