package kd.hr.hbp.business.service.formula.enums;

/**
 * Kinds of calculation items: base data and enum items resolve quoted literals against their
 * entity.
 */
public enum CalItemTypeEnum {
    COMMON, BASE_DATA, ENUM, CUSTOM
}
