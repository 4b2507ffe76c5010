// Stand-in for the platform: a temporary one-column (FID) table of keys, dropped on close.
package kd.bos.db.pktemptable;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class PKTempTable {

    private final DBRoute route;
    private final String name;

    PKTempTable(DBRoute route, String name, String columnType) {
        this.route = route;
        this.name = name;
        DB.execute(route, "CREATE TABLE " + name + " (FID " + columnType + ")", new Object[0]);
    }

    public String getName() {
        return name;
    }

    public void insert(List<?> values) {
        for (Object value : values) {
            DB.execute(route, "INSERT INTO " + name + " (FID) VALUES (?)", new Object[]{value});
        }
    }

    public void close() {
        DB.execute(route, "DROP TABLE IF EXISTS " + name, new Object[0]);
    }
}
