package kd.hr.hbp.business.service.formula.enums;

/**
 * Where a calculation item is used: in a plain statement, as a function argument or as a data
 * grade argument.
 */
public enum CalItemParamsEnum {
    COMMON, FUNCTION, DATA_GRADE
}
