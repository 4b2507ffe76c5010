/*
 * Checks that KSqlFuncUtil.substitutionFunc wraps a column expression in the KSQL date function
 * for each split-date type, padded with spaces, and returns the expression untouched when the type
 * is null.
 */
package kd.hr.hbp.business.service.complexobj.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import org.junit.jupiter.api.Test;

class KSqlFuncUtilTest {

    @Test
    void eachSplitTypeGivesItsKsqlText() {
        assertEquals(" MONTH ( t.fdate ) ", KSqlFuncUtil.substitutionFunc("t.fdate", SplitDateTypeEnum.SN_MONTH));
        assertEquals(" QUARTER ( d ) ", KSqlFuncUtil.substitutionFunc("d", SplitDateTypeEnum.FN_QUARTER));
        assertEquals(" DAYOFMONTH ( d ) ", KSqlFuncUtil.substitutionFunc("d", SplitDateTypeEnum.SN_DAY));
        assertEquals(" YEAR ( d ) ", KSqlFuncUtil.substitutionFunc("d", SplitDateTypeEnum.FN_YEAR));
        // Year-quarter joins year and quarter with "-" and maps a null date to NULL instead of a
        // partial string.
        assertEquals(" CASE WHEN d IS NULL THEN NULL ELSE CONCAT (YEAR(d), CONCAT ('-', QUARTER(d))) END ",
            KSqlFuncUtil.substitutionFunc("d", SplitDateTypeEnum.SN_YEAR_QUARTER));
        // Year-month and year-month-day cut the date text with SUBSTRING from 0, with lengths 8
        // and 11.
        assertEquals(" SUBSTRING (TO_CHAR(d) , 0 , 8) ", KSqlFuncUtil.substitutionFunc("d", SplitDateTypeEnum.FN_YEAR_MONTH));
        assertEquals(" SUBSTRING (TO_CHAR(d) , 0 , 11) ", KSqlFuncUtil.substitutionFunc("d", SplitDateTypeEnum.FN_YEAR_MONTH_DAY));
        // A null type returns the bare expression, without padding.
        assertEquals("d", KSqlFuncUtil.substitutionFunc("d", null));
    }
}
