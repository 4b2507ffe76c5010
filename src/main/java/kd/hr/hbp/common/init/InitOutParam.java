package kd.hr.hbp.common.init;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The callback of an init-data task message: the task and batch, whether it succeeded, and extra
 * information such as the error message.
 */
public class InitOutParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long execTaskId;

    private String batchNumber;

    private boolean success = true;

    private Map<String, String> extendInfo = new LinkedHashMap<>();

    /** A new, empty result (success until set otherwise). */
    public static InitOutParam getInstance() {
        return new InitOutParam();
    }

    public Long getExecTaskId() {
        return execTaskId;
    }

    public void setExecTaskId(Long execTaskId) {
        this.execTaskId = execTaskId;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, String> getExtendInfo() {
        return extendInfo;
    }


    public void addExtendInfo(String key, String value) {
        extendInfo.put(key, value);
    }
}
