/*
 * Checks ReportFunctionExecuteByCache.getFormulaVal, which evaluates a formula against a map of
 * named values and keeps results in the given RptLRUCache. The same formula with the same values
 * is stored once, while new values add an entry. Date values of fields given at construction are
 * moved into that field's time zone before evaluation.
 */
package kd.hr.hbp.business.service.complexobj.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import org.junit.jupiter.api.Test;

class ReportFunctionExecuteByCacheTest {

    /**
     * flag selects the IF branch, and x is 4.
     */
    private static Map<String, Object> params(boolean flag) {
        Map<String, Object> params = new HashMap<>();
        params.put("flag", flag);
        params.put("x", 4);
        return params;
    }

    @Test
    void evaluatesOnceAndCachesByFormulaAndValues() {
        ReportFunctionExecuteByCache executor = new ReportFunctionExecuteByCache(new HRComplexObjContext(), List.of());
        RptLRUCache<String, Object> cache = new RptLRUCache<>(10);

        Object first = executor.getFormulaVal(cache, "IF(flag, x * 10, 0)", params(true));

        // With flag true the result is 4 * 10 = 40, returned as a BigDecimal.
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) first));
        assertEquals(1, cache.size());
        // The same formula and values return the same result and add no entry.
        assertEquals(first, executor.getFormulaVal(cache, "IF(flag, x * 10, 0)", params(true)));
        assertEquals(1, cache.size());
        // flag false changes the values, so a second entry is stored.
        executor.getFormulaVal(cache, "IF(flag, x * 10, 0)", params(false));
        assertEquals(2, cache.size());
    }

    @Test
    void movesDateValuesIntoTheirFieldTimeZone() throws Exception {
        HRComplexObjFieldInfo dateField = new HRComplexObjFieldInfo();
        dateField.setAlias("d");
        dateField.setTimeZoneInfo(new TimeZoneInfo("Asia/Shanghai"));
        ReportFunctionExecuteByCache executor = new ReportFunctionExecuteByCache(new HRComplexObjContext(), List.of(dateField));
        Date instant = Date.from(java.time.Instant.parse("2024-01-01T00:00:00Z"));
        Map<String, Object> params = new HashMap<>(Map.of("d", instant));

        Object value = executor.getFormulaVal(new RptLRUCache<>(10), "d", params);

        // Midnight UTC on 2024-01-01 is 08:00 in Shanghai (UTC+8). The result equals that
        // wall-clock time read in the default zone, so the Date itself is shifted rather than only
        // formatted.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-01 08:00:00"), value);
    }
}
