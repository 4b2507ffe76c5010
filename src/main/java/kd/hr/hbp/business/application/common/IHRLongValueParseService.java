/*
 * Declares conversions to Long for a single value, for one map entry and for a whole list.
 */
package kd.hr.hbp.business.application.common;

import java.util.List;
import java.util.Map;

/**
 * Turns loosely typed values into Long.
 */
public interface IHRLongValueParseService {

    Long parseLong(Object obj);

    Long getLongValueFromMap(Map<String, Object> map, String key);

    List<Long> parseLongForList(List<Object> list);
}
