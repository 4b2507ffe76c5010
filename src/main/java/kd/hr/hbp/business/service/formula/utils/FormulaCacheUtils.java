/*
 * Reads JSON strings that the formula editor keeps in the form's page cache and turns them into
 * typed Java values. Both readers go through getCacheValue, so a missing page cache, a missing key
 * or an empty string gives an empty map or list rather than an error.
 */
package kd.hr.hbp.business.service.formula.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Reads the formula editor's look-up data from the page cache, where it is kept as JSON: a map of
 * objects keyed by item key, or a list of plain values.
 */
public class FormulaCacheUtils {

    private FormulaCacheUtils() {
    }

    public static <T> Map<String, T> getMapCustValueFromFormulaPageCache(IFormView view, String key, Class<T> clazz) {
        Map<String, T> result = new LinkedHashMap<>(16);
        String json = getCacheValue(view, key);
        if (HRStringUtils.isEmpty(json)) {
            return result;
        }
        JSONObject object = JSON.parseObject(json);
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            Object value = entry.getValue();
            // Object values are converted directly; any other value is written back to JSON and
            // parsed again, so every entry ends up as clazz.
            result.put(entry.getKey(), value instanceof JSONObject ? ((JSONObject) value).toJavaObject(clazz)
                    : JSON.parseObject(JSON.toJSONString(value), clazz));
        }
        return result;
    }

    public static <T> Collection<T> getListBaseValueFromFormulaPageCache(IFormView view, String key, Class<T> clazz) {
        String json = getCacheValue(view, key);
        if (HRStringUtils.isEmpty(json)) {
            return new ArrayList<>(0);
        }
        return JSON.parseArray(json, clazz);
    }

    private static String getCacheValue(IFormView view, String key) {
        IPageCache pageCache = view.getPageCache();
        // A view without a page cache reads as null, which both callers treat as empty.
        return pageCache == null ? null : pageCache.get(key);
    }
}
