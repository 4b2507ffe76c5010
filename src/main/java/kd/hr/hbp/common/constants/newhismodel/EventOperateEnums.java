package kd.hr.hbp.common.constants.newhismodel;

/**
 * Values stored on the event entities: batch type, execution way, status and event type.
 */
public enum EventOperateEnums {

    /** 单笔单人 */
    EVENT_PATCH_TYPE_SINGLE("1"),
    /** 批量原子性 */
    EVENT_PATCH_TYPE_ATOM("2"),
    /** 批量非原子性 */
    EVENT_PATCH_TYPE_NOTATOM("3"),
    /** 手动执行 */
    EVENT_EXECUTE_MANUAL("1"),
    /** 自动执行 */
    EVENT_EXECUTE_AUTO("2"),
    /** 已执行 */
    EVENT_STATUS_ALREADY_EXEC("1"),
    /** 已撤销 */
    EVENT_STATUS_CANCELED("2"),
    /** 普通事件 */
    EVENT_TYPE_NORMAL("1"),
    /** 仅源单下沉事件 */
    EVENT_TYPE_ORIGIN_ONLY_SINK("2");

    private final String value;

    EventOperateEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
