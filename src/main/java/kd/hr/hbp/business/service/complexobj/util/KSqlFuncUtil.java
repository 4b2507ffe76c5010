/*
 * Maps each supported date-splitting type to a KSQL snippet and inlines a column expression into
 * it. Each template uses the word expression as a placeholder. The static block fills the map
 * once, and substitutionFunc replaces every occurrence of the placeholder with the caller's
 * expression.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description: KSQL函数处理Map
 */
public class KSqlFuncUtil {

    private final static String EXPRESSION = "expression";
    private final static String FUNC_MONTH = " MONTH ( expression ) ";
    private final static String FUNC_QUARTER = " QUARTER ( expression ) ";
    private final static String FUNC_DAYOFMONTH = " DAYOFMONTH ( expression ) ";
    private final static String FUNC_YEAR = " YEAR ( expression ) ";
    /**
     * Returns NULL for a NULL date and otherwise concatenates the year, a hyphen and the quarter.
     * The placeholder appears three times here, and all three are replaced.
     */
    private final static String FUNC_YEAR_QUARTER = " CASE WHEN expression IS NULL THEN NULL ELSE CONCAT (YEAR(expression), CONCAT ('-', QUARTER(expression))) END ";
    /**
     * These forms cut the TO_CHAR text with SUBSTRING from position 0, with length 8 for
     * year-month and 11 for year-month-day, rather than combining numeric parts.
     */
    private final static String FUNC_YEAR_MONTH = " SUBSTRING (TO_CHAR(expression) , 0 , 8) ";
    private final static String FUNC_YEAR_MONTH_DAY = " SUBSTRING (TO_CHAR(expression) , 0 , 11) ";
    /**
     * Only read after the static block; SN and FN variants of the same unit share one template.
     */
    private static final Map<SplitDateTypeEnum, String> splitDateFuncMap = new HashMap<>(16);

    static {
        // 月
        splitDateFuncMap.put(SplitDateTypeEnum.SN_MONTH, FUNC_MONTH);
        splitDateFuncMap.put(SplitDateTypeEnum.FN_MONTH, FUNC_MONTH);
        // 季度
        splitDateFuncMap.put(SplitDateTypeEnum.SN_QUARTER, FUNC_QUARTER);
        splitDateFuncMap.put(SplitDateTypeEnum.FN_QUARTER, FUNC_QUARTER);
        // 日
        splitDateFuncMap.put(SplitDateTypeEnum.SN_DAY, FUNC_DAYOFMONTH);
        splitDateFuncMap.put(SplitDateTypeEnum.FN_DAY, FUNC_DAYOFMONTH);
        // 年
        splitDateFuncMap.put(SplitDateTypeEnum.FN_YEAR, FUNC_YEAR);
        splitDateFuncMap.put(SplitDateTypeEnum.SN_YEAR, FUNC_YEAR);
        // 年季
        splitDateFuncMap.put(SplitDateTypeEnum.SN_YEAR_QUARTER, FUNC_YEAR_QUARTER);
        splitDateFuncMap.put(SplitDateTypeEnum.FN_YEAR_QUARTER, FUNC_YEAR_QUARTER);
        // 年月
        splitDateFuncMap.put(SplitDateTypeEnum.SN_YEAR_MONTH, FUNC_YEAR_MONTH);
        splitDateFuncMap.put(SplitDateTypeEnum.FN_YEAR_MONTH, FUNC_YEAR_MONTH);
        // 年月日
        splitDateFuncMap.put(SplitDateTypeEnum.FN_YEAR_MONTH_DAY, FUNC_YEAR_MONTH_DAY);

    }

    /**
     * A null type, or one with no template in the map, returns the expression unchanged.
     * Otherwise, for example, "t.fdate" with SN_MONTH gives " MONTH ( t.fdate ) ", surrounding
     * spaces included.
     */
    public static String substitutionFunc(String expression, SplitDateTypeEnum splitDateTypeEnum) {
        if (splitDateTypeEnum == null) {
            return expression;
        }
        String func = splitDateFuncMap.get(splitDateTypeEnum);
        if (HRStringUtils.isEmpty(func)) {
            return expression;
        }
        return func.replace(EXPRESSION, expression);
    }

}
