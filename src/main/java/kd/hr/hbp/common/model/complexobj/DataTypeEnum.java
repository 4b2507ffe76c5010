package kd.hr.hbp.common.model.complexobj;

/**
 * Data type of a complex-object field.
 */
public enum DataTypeEnum {
    STRING, LONG, INTEGER, BIGDECIMAL, BOOLEAN, DATETIME
}
