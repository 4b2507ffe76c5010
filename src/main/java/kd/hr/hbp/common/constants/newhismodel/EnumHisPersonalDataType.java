package kd.hr.hbp.common.constants.newhismodel;

/**
 * Kind of personal (personalised copy) data a version save works on.
 */
public enum EnumHisPersonalDataType {

    /** 个性化数据保存 */
    PERSONAL_DATA_SAVE("1");

    private final String type;

    EnumHisPersonalDataType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
