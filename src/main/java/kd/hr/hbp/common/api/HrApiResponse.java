/*
 * success() sets only the data, so the default true flag and the "200" code stay. fail() sets the
 * flag to false and stores the given code and message, leaving data null.
 */
package kd.hr.hbp.common.api;

import java.io.Serializable;

/**
 * Result of an HR service API: success flag, code, error message and data. A new response is a
 * success until a failure is set.
 */
public class HrApiResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;

    private String code = EnumResponseCode.SUCCESS.getCode();

    private String errorMessage;

    private T data;

    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.setData(data);
        return response;
    }

    /**
     * Any code string is stored as given; it is not checked against EnumResponseCode.
     */
    public static <T> HrApiResponse<T> fail(String code, String errorMessage) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.setSuccess(false);
        response.setCode(code);
        response.setErrorMessage(errorMessage);
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * A null argument is read as false instead of being unboxed.
     */
    public void setSuccess(Boolean success) {
        this.success = success != null && success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
