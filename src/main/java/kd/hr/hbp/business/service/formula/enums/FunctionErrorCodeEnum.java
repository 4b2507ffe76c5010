package kd.hr.hbp.business.service.formula.enums;

/**
 * Error codes that user-defined functions raise; its package is imported by generated code.
 */
public enum FunctionErrorCodeEnum {
    PARAM_ERROR("hbp.formula.function.param"), EXEC_ERROR("hbp.formula.function.exec");

    private final String code;

    FunctionErrorCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
