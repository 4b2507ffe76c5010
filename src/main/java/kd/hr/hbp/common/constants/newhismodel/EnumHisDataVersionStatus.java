package kd.hr.hbp.common.constants.newhismodel;

/**
 * Data status of a history version (the datastatus field).
 */
public enum EnumHisDataVersionStatus {

    /** 暂存 */
    TEMP("-1"),
    /** 待生效 */
    TO_BE_EFFECT("0"),
    /** 生效中 */
    EFFECTING("1"),
    /** 已失效 */
    INVALIDED("2"),
    /** 已删除 */
    DELETED("-2"),
    /** 已废弃 */
    DISCARDED("-3");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
