package kd.hr.hbp.common.enums.query;

/**
 * Where a query entity reads its rows from, as named by the "datasourcetype" field of its release
 * record. ALGO, the platform's own query, is the default when no record exists.
 */
public enum EnumQueryEntityDatasourceType {
    ALGO("ALGO"),
    KSQL("KSQL"),
    ES("ES");

    private final String type;

    EnumQueryEntityDatasourceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
