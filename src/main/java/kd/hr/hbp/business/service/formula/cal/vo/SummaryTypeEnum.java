package kd.hr.hbp.business.service.formula.cal.vo;

/**
 * How a NUM item's sub-period results merge into the period result: the first, the last, or the
 * sum.
 */
public enum SummaryTypeEnum {
    FIRST, LAST, SUM
}
