/*
 * Pairs each failure code with a default message text and the resource key that localises it.
 */
package kd.hr.hbp.common.enums.smartsearch;

import kd.bos.dataentity.resource.ResManager;

/**
 * Failure codes of the smart-search services, with their localised message.
 */
public enum SearchRespCodeEnum {
    NOT_FOUND("404", "未找到数据。", "SearchRespCodeEnum_0"),
    PARAM_ERROR("400", "参数错误。", "SearchRespCodeEnum_1");

    private final String code;

    private final String msg;

    private final String msgKey;

    SearchRespCodeEnum(String code, String msg, String msgKey) {
        this.code = code;
        this.msg = msg;
        this.msgKey = msgKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * Looks the message up under msgKey in the hrmp-hbp-common resources, with msg as the default
     * text.
     */
    public String getLocalMsg() {
        return ResManager.loadKDString(msg, msgKey, "hrmp-hbp-common", new Object[0]);
    }
}
