package kd.hr.hbp.common.constants.newhismodel;

/**
 * Operation asked of the history version change service.
 */
public enum EnumHisOperateType {

    /** 保存版本 */
    SAVE_VERSION("save_version");

    private final String type;

    EnumHisOperateType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
