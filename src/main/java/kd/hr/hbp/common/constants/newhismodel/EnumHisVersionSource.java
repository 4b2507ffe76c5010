package kd.hr.hbp.common.constants.newhismodel;

/**
 * Where a version came from (the versionsource field).
 */
public enum EnumHisVersionSource {

    /** 新增 */
    NEW("0"),
    /** 变更 */
    CHANGE("1"),
    /** 修订 */
    REVISE("2");

    private final String type;

    EnumHisVersionSource(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
