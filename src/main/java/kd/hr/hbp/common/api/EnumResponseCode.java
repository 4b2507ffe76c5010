package kd.hr.hbp.common.api;

/**
 * Response codes of the HR service APIs.
 */
public enum EnumResponseCode {

    SUCCESS("200"),
    FAIL("500"),
    FAIL_501("501");

    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
