package kd.hr.hbp.common.model.report;

/**
 * How a date column is split in a report: SN_ and FN_ variants of each period.
 */
public enum SplitDateTypeEnum {
    SN_MONTH, FN_MONTH,
    SN_QUARTER, FN_QUARTER,
    SN_DAY, FN_DAY,
    SN_YEAR, FN_YEAR,
    SN_YEAR_QUARTER, FN_YEAR_QUARTER,
    SN_YEAR_MONTH, FN_YEAR_MONTH,
    FN_YEAR_MONTH_DAY
}
