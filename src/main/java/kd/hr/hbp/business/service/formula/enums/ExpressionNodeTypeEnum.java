package kd.hr.hbp.business.service.formula.enums;

/**
 * What a node or a compiled expression stands for.
 */
public enum ExpressionNodeTypeEnum {
    ASS, CONDITION, EXIT, EXPORT, OPERATOR, RESULT
}
