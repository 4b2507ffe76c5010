package kd.hr.hbp.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/**
 * Raw SQL access for the HR services.
 */
public class HRDBUtil {

    /**
     * Runs the query on the route with the given parameters and hands the result set to the
     * handler; returns what the handler returns.
     */
    public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(dbRoute, sql, params, handler);
    }
}
