// Stand-in for the platform: the KSQL optimiser; the statement is already in its final form.
package kd.bos.ksql;

import kd.bos.ksql.exception.SqlTranslateException;

public final class KSqlUtil {

    private KSqlUtil() {
    }

    public static String optimize(String sql) throws SqlTranslateException {
        if (sql == null) {
            throw new SqlTranslateException("No statement to optimise");
        }
        return sql;
    }
}
