// Stand-in for the platform: raw SQL on every route, run on one H2 database in memory.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * All routes share the database {@code jdbc:h2:mem:kdbos}. On first use it runs the
 * {@code platform-schema.sql} script from the classpath (the tables of the platform and other
 * applications that the code reads). Two forms of the platform's SQL dialect that H2 rejects are
 * rewritten before a statement runs: {@code select top L,S ...} becomes
 * {@code select ... limit L offset S}, and {@code {ts'...'}} becomes {@code {ts '...'}}.
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:kdbos;DB_CLOSE_DELAY=-1";
    private static final String SCHEMA = "platform-schema.sql";
    private static final Pattern TOP = Pattern.compile("\\bselect\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern TS = Pattern.compile("\\{ts'", Pattern.CASE_INSENSITIVE);

    private static boolean started;

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            String[] names = new String[count];
            DataType[] types = new DataType[count];
            for (int i = 0; i < count; i++) {
                names[i] = meta.getColumnLabel(i + 1);
                types[i] = dataType(meta.getColumnType(i + 1));
            }
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
            while (rs.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = value(rs, i + 1, types[i]);
                }
                builder.append(row);
            }
            return builder.build();
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sqlBuilder, ResultSetHandler<T> handler) {
        return query(route, sqlBuilder.getSql(), sqlBuilder.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        String runSql = rewrite(sql);
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, runSql, params);
             ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage() + " [route " + route + "] " + runSql);
        }
    }

    /** Runs a statement that returns no rows (DDL, insert, update, delete). */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        String runSql = rewrite(sql);
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, runSql, params)) {
            statement.execute();
            return true;
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage() + " [route " + route + "] " + runSql);
        }
    }

    static synchronized Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(URL);
        if (!started) {
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream(SCHEMA)) {
                if (in != null) {
                    RunScript.execute(connection, new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new SQLException("cannot read " + SCHEMA, e);
            }
            started = true;
        }
        return connection;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                if (param instanceof Date && !(param instanceof java.sql.Date) && !(param instanceof Timestamp)) {
                    param = new Timestamp(((Date) param).getTime());
                } else if (param instanceof Character) {
                    param = param.toString();
                }
                statement.setObject(i + 1, param);
            }
        }
        return statement;
    }

    static String rewrite(String sql) {
        String result = TS.matcher(sql).replaceAll("{ts '");
        Matcher matcher = TOP.matcher(result);
        while (matcher.find()) {
            int end = endOfSelect(result, matcher.end());
            result = result.substring(0, matcher.start()) + "select " + result.substring(matcher.end(), end)
                    + " limit " + matcher.group(1) + " offset " + matcher.group(2) + result.substring(end);
            matcher = TOP.matcher(result);
        }
        return result;
    }

    /** The end of the select that starts before {@code from}: its closing bracket, or the end of the text. */
    private static int endOfSelect(String sql, int from) {
        int depth = 0;
        boolean quoted = false;
        for (int i = from; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                if (depth == 0) {
                    return i;
                }
                depth--;
            }
        }
        int end = sql.length();
        while (end > from && (Character.isWhitespace(sql.charAt(end - 1)) || sql.charAt(end - 1) == ';')) {
            end--;
        }
        return end;
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    private static Object value(ResultSet rs, int column, DataType type) throws SQLException {
        Object value;
        if (type == DataType.LongType) {
            value = rs.getLong(column);
        } else if (type == DataType.IntegerType) {
            value = rs.getInt(column);
        } else if (type == DataType.BigDecimalType) {
            value = rs.getBigDecimal(column);
        } else if (type == DataType.BooleanType) {
            value = rs.getBoolean(column);
        } else if (type == DataType.TimestampType) {
            value = rs.getTimestamp(column);
        } else {
            value = rs.getString(column);
        }
        return rs.wasNull() ? null : value;
    }
}
