// Stand-in for the platform: a SQL fragment with its "?" parameters.
package kd.bos.orm.query;

public class QParameter {

    private final String sql;
    private final Object[] parameters;

    public QParameter(String sql, Object[] parameters) {
        this.sql = sql;
        this.parameters = parameters;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParameters() {
        return parameters;
    }
}
