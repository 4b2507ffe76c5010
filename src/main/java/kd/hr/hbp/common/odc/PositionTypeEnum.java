package kd.hr.hbp.common.odc;

/**
 * Whether a row is placed on a position or on a standard position.
 */
public enum PositionTypeEnum {

    /** 岗位 */
    POSITIONTYPE_POSITION("1"),
    /** 标准岗位 */
    POSITIONTYPE_STDPOSITION("0");

    private final String value;

    PositionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
