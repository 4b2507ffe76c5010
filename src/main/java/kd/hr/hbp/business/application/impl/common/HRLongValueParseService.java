/*
 * Converts loosely typed values to Long through one lazily created shared instance. Map lookups
 * and list conversion both hand each value to parseLong, so empty input becomes 0 and unparseable
 * text raises a KDBizException.
 */
package kd.hr.hbp.business.application.impl.common;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.application.common.IHRLongValueParseService;

import org.apache.commons.lang3.ObjectUtils;

public class HRLongValueParseService implements IHRLongValueParseService {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile HRLongValueParseService service = null;

    public static HRLongValueParseService getInstance() {
        if (service == null) {
            synchronized(HRLongValueParseService.class) {
                if (service==null) {
                    service = new HRLongValueParseService();
                }
            }
        }
        return service;
    }

    @Override
    public Long parseLong(Object obj) {

        // Null, empty strings and empty collections, arrays or maps all yield 0, e.g. "" gives 0L.
        if (ObjectUtils.isEmpty(obj)) {
            return 0L;
        }

        if (obj instanceof Integer) {
            return ((Integer) obj).longValue();
        }

        if (obj instanceof Long) {
            return (Long) obj;
        }

        try {
            // Other types go through their string form, e.g. "42" gives 42L, while "4.2" or a
            // Double 4.0 (text "4.0") throws and is rethrown below.
            return Long.valueOf(String.valueOf(obj));
        } catch (Exception e) {
            String message = e.getMessage();
            throw new KDBizException(String.format(Locale.ROOT,
                ResManager.loadKDString("值转Long类型错误，值：%1$s，错误信息：%2$s。", "HRFormShowParameterService_1", "hrmp-hbp-business"),
                obj.toString(), message));
        }

    }

    @Override
    public Long getLongValueFromMap(Map<String, Object> map, String key) {
        // A missing key also ends as 0, since the null lookup result goes through parseLong.
        if (StringUtils.isEmpty(key) || map == null || map.isEmpty()) {
            return 0L;
        }
        Object objParam = map.get(key);
        return parseLong(objParam);
    }

    @Override
    public List<Long> parseLongForList(List<Object> list) {
        if (CollectionUtils.isEmpty(list)) {
            return Lists.newArrayList();
        }
        // Output keeps the input order and size, with empty elements becoming 0.
        List<Long> result = Lists.newArrayListWithCapacity(list.size());
        for (Object obj : list) {
            result.add(parseLong(obj));
        }
        return result;
    }
}
