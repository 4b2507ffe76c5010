/*
 * Evaluates report formulas through ReportFunctionExecuteService and keeps results in a
 * caller-supplied RptLRUCache. It holds a time zone table keyed by field alias, plus the context
 * that supplies the user's date-time format. Before each evaluation, Date parameters of fields
 * with a time zone are converted in place, and the cache key is built from the formula and the
 * parameter map's text. Only on a miss are Boolean parameters rewritten to "1" or "0" and the
 * formula run.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.formula.excel.Expr;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import kd.hr.hbp.common.util.ReportTimeZoneUtil;

public class ReportFunctionExecuteByCache implements Serializable {

    private static final long serialVersionUID = 2520779306143183129L;

    private final Map<String, TimeZoneInfo> timeZoneInfoMap;

    private final HRComplexObjContext context;

    public ReportFunctionExecuteByCache(HRComplexObjContext context, List<HRComplexObjFieldInfo> allFields) {
        this.context = context;
        // Only fields with time zone info are kept, keyed by alias; when two fields share an alias
        // the first one wins.
        this.timeZoneInfoMap = allFields.stream().filter(field -> field.getTimeZoneInfo() != null).collect(
                Collectors.toMap(HRComplexObjFieldInfo::getAlias, HRComplexObjFieldInfo::getTimeZoneInfo, (k1, k2) -> k1));
    }

    public ReportFunctionExecuteByCache(HRComplexObjContext context, Map<String, TimeZoneInfo> timeZoneInfoMap) {
        this.context = context;
        this.timeZoneInfoMap = timeZoneInfoMap;
    }

    /**
     * 计算公式结果，按公式和参数缓存。
     *
     * @param lruCache
     * @param formula
     * @param expr
     * @param paramMap
     * @return java.lang.Object
     */
    public Object getFormulaVal(RptLRUCache<String, Object> lruCache, String formula, Expr expr,
                                Map<String, Object> paramMap) {
        transferTimeZone(paramMap);
        // The key uses the map's text after time zone conversion but before Boolean conversion, so
        // Boolean parameters appear in it as true or false. The map belongs to the caller and is
        // changed in place.
        String cacheKey = formula + paramMap;
        // 先从缓存获取
        Object val = lruCache.get(cacheKey);
        // A null result cannot be told apart from a miss, so a formula that yields null is
        // executed again on every call.
        if (val == null) {
            // 处理布尔类型参数
            handleBooleanParam(paramMap);
            // 获取结果并保存缓存
            val = ReportFunctionExecuteService.getInstance().execute(formula, expr, paramMap);
            lruCache.put(cacheKey, val);
        }
        return val;
    }

    public Object getFormulaVal(RptLRUCache<String, Object> lruCache, String formula, Map<String, Object> paramMap) {
        transferTimeZone(paramMap);
        String cacheKey = formula + paramMap;
        Object val = lruCache.get(cacheKey);
        if (val == null) {
            handleBooleanParam(paramMap);
            val = ReportFunctionExecuteService.getInstance().execute(formula, paramMap);
            lruCache.put(cacheKey, val);
        }
        return val;
    }

    /**
     * 处理布尔类型参数
     *
     * @param paramMap 参数
     */
    private void handleBooleanParam(Map<String, Object> paramMap) {
        paramMap.forEach((fieldKey, param) -> {
            // 处理布尔类型参数 TRUE : 1，FALSE : 0
            if (param instanceof Boolean) {
                // Only Boolean values change; for example, a true parameter becomes the string
                // "1".
                paramMap.put(fieldKey, (param == Boolean.TRUE ? "1" : "0"));
            }
        });
    }

    /**
     * 时区转换
     *
     * @param paramMap 参数
     */
    private void transferTimeZone(Map<String, Object> paramMap) {
        // A Date is converted only when its alias has time zone info with a non-null zone id. If
        // conversion throws ParseException, the original Date stays in the map.
        paramMap.forEach((fieldAlias, value) -> {
            TimeZoneInfo timeZoneInfo = timeZoneInfoMap.get(fieldAlias);
            if (timeZoneInfo != null && value instanceof Date) {
                String timeZone = timeZoneInfo.getTimeZone();
                if (timeZone != null) {
                    try {
                        // TimeZone.getTimeZone falls back to GMT for a zone id it does not
                        // recognise.
                        Date date = ReportTimeZoneUtil.transferUserDateTimeFormat(TimeZone.getTimeZone(timeZone),
                                (Date) value, context.getCurrentUserDateTimeFormat());
                        paramMap.put(fieldAlias, date);
                    } catch (ParseException ignored) {
                    }
                }
            }
        });
    }

}
