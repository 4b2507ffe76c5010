// Stand-in for the platform: creates key temp tables of long or string keys.
package kd.bos.db.pktemptable;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DBRoute;

public class PKTempTables {

    private static final AtomicLong COUNTER = new AtomicLong();

    public static PKTempTable createPKLong(DBRoute route) {
        return new PKTempTable(route, "TK_PK_LONG_" + COUNTER.incrementAndGet(), "BIGINT");
    }

    public static PKTempTable createPKBigString(DBRoute route) {
        return new PKTempTable(route, "TK_PK_STR_" + COUNTER.incrementAndGet(), "VARCHAR(1000)");
    }
}
