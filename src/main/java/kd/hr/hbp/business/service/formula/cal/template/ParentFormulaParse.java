/*
 * Base class for formula templates. It holds the input values a formula reads (params), the values
 * it produces (resultMap) and per-formula logs (resultLog), and it converts map entries when a
 * typed getter reads them. A missing key gives null from every getter. A null map also gives null,
 * except from the Boolean getters, which return FALSE. Most conversions work on String.valueOf of
 * the stored value, so the result depends on the stored type, and the field and result Boolean
 * getters treat strings differently. Within this class, loopLimit is read only by the getter and
 * by the message of throwLoopException.
 */
package kd.hr.hbp.business.service.formula.cal.template;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.HRDefineFunction;

/**
 * Description: 此类写公式解析引擎的属性及函数
 */
public class ParentFormulaParse extends HRDefineFunction {
    private static final Log log = LogFactory.getLog(ParentFormulaParse.class);
    /**
     * Read-only view over the same map passed to setParams: it shows later changes made through
     * params but rejects writes, and it stays null until setParams is called.
     */
    protected Map<String, Object> originalParams;
    protected Map<String, Object> params = new HashMap<>(16);
    /**
     * Linked map, so results keep the order in which they were put; setResultMap with null swaps
     * in a plain HashMap that has no such order.
     */
    protected Map<String, Object> resultMap = Maps.newLinkedHashMapWithExpectedSize(16);
    /**
     * Filled by logResult keyed on FormulaLog id; a second log with the same id replaces the first
     * but keeps the first one's position.
     */
    protected Map<String, FormulaLog> resultLog = Maps.newLinkedHashMapWithExpectedSize(16);

    /**
     * Only stored and returned in this class; logResult does not check it.
     */
    private boolean openLog;

    private int loopLimit = 100;

    /**
     * Does nothing in this class and leaves params and resultMap untouched.
     */
    public void calculate() {
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        // A null argument becomes an empty map, so the getters read an empty map instead of
        // failing.
        if (null == params) {
            params = new HashMap<>();
        }
        this.params = params;
        // The view wraps the map object itself, not a copy, so it has to be rebuilt here whenever
        // params is replaced.
        originalParams = Collections.unmodifiableMap(this.params);
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, Object> resultMap) {
        if (null == resultMap) {
            resultMap = new HashMap<>();
        }
        this.resultMap = resultMap;
    }

    public String getFieldValueAsString(String uniqueCode) {
        if (params != null) {
            Object value = params.get(uniqueCode);
            return value == null ? null : String.valueOf(value);
        }
        return null;
    }

    public Object getFieldValueAsObject(String uniqueCode) {
        if (params != null) {
            return params.get(uniqueCode);
        }
        return null;
    }

    public BigDecimal getFieldValueAsBigDecimal(String uniqueCode) {
        if (params != null) {
            Object value = params.get(uniqueCode);
            // Goes through String.valueOf, so 12.50 stored as a String or a BigDecimal gives
            // 12.50, while non-numeric text throws NumberFormatException.
            return value == null ? null : new BigDecimal(String.valueOf(value));
        }
        return null;
    }

    public Integer getFieldValueAsInteger(String uniqueCode) {
        if (params != null) {
            Object value = params.get(uniqueCode);
            // A BigDecimal loses its fraction (12.7 gives 12). Any other type is parsed from its
            // text, so a Double 3.0 becomes "3.0" and Integer.parseInt throws.
            if (value instanceof BigDecimal) {
                return ((BigDecimal)value).intValue();
            }
            return value == null ? null : Integer.parseInt(String.valueOf(value));
        }
        return null;
    }

    public Boolean getFieldValueAsBoolean(String uniqueCode) {
        if (params != null) {
            Object value = params.get(uniqueCode);
            if (value == null) {
                return null;
            }
            // For a string, "1" is TRUE and anything else goes to parseBoolean, which accepts
            // "true" in any case. Other types go through their text, so Integer 1 becomes "1" and
            // reads as FALSE, while Boolean TRUE stays TRUE.
            if (value instanceof String) {
                if ("1".equals(String.valueOf(value))) {
                    return Boolean.TRUE;
                }
                return Boolean.parseBoolean(String.valueOf(value));
            }
            return Boolean.valueOf(String.valueOf(value));
        }
        // A null params map gives FALSE, unlike a missing key, which gives null.
        return Boolean.FALSE;
    }

    public Date getFieldValueAsDate(String uniqueCode) {
        if (params != null) {
            Object value = params.get(uniqueCode);
            if (value == null) {
                return null;
            }
            if (value instanceof Date) {
                return (Date)value;
            }
            // Only Date and String values are converted; strings go to the inherited parseDate,
            // and any other type yields null.
            if (value instanceof String) {
                return parseDate(String.valueOf(value));
            }
        }
        return null;
    }

    public DynamicObject getFieldValueAsDynamicObject(String uniqueCode) {
        if (params != null) {
            Object value = params.get(uniqueCode);
            if (value == null) {
                return null;
            }
            // Values of any other type return null instead of failing a cast.
            if (value instanceof DynamicObject) {
                return (DynamicObject)value;
            }
        }
        return null;
    }

    public String getResultValueAsString(String uniqueCode) {
        if (resultMap != null) {
            Object value = resultMap.get(uniqueCode);
            return value == null ? null : String.valueOf(value);
        }
        return null;
    }

    public BigDecimal getResultValueAsBigDecimal(String uniqueCode) {
        if (resultMap != null) {
            Object value = resultMap.get(uniqueCode);
            return value == null ? null : new BigDecimal(String.valueOf(value));
        }
        return null;
    }

    public Integer getResultValueAsInteger(String uniqueCode) {
        if (resultMap != null) {
            Object value = resultMap.get(uniqueCode);
            if (value instanceof BigDecimal) {
                return ((BigDecimal)value).intValue();
            }
            return value == null ? null : Integer.parseInt(String.valueOf(value));
        }
        return null;
    }

    public Boolean getResultValueAsBoolean(String uniqueCode) {
        if (resultMap != null) {
            Object value = resultMap.get(uniqueCode);
            if (value == null) {
                return null;
            }
            // Unlike getFieldValueAsBoolean, any string other than "1" reads as FALSE, so the text
            // "true" gives FALSE here.
            if (value instanceof String) {
                if ("1".equals(String.valueOf(value))) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
            return Boolean.valueOf(String.valueOf(value));
        }
        return Boolean.FALSE;
    }

    public Date getResultValueAsDate(String uniqueCode) {
        if (resultMap != null) {
            Object value = resultMap.get(uniqueCode);
            if (value == null) {
                return null;
            }
            // Only a stored Date is returned; a date string gives null here, unlike
            // getFieldValueAsDate.
            if (value instanceof Date) {
                return (Date)value;
            }
        }
        return null;
    }

    public Object[] getFieldValueAsObjectArray(String uniqueCode) {
        if (params != null) {
            Object value = params.get(uniqueCode);
            // Because Java arrays are covariant, this also accepts arrays of other reference
            // types, such as String[].
            return (value instanceof Object[]) ? (Object[])value : null;
        }
        return null;
    }

    public String[] getFieldValueAsStringArray(String uniqueCode) {
        if (params != null) {
            Object value = params.get(uniqueCode);
            // Needs the runtime type String[]; an Object[] that holds only strings returns null.
            return (value instanceof String[]) ? (String[])value : null;
        }
        return null;
    }

    public BigDecimal[] getFieldValueAsBigDecimalArray(String uniqueCode) {
        if (params != null) {
            Object value = params.get(uniqueCode);
            return (value instanceof BigDecimal[]) ? (BigDecimal[])value : null;
        }
        return null;
    }

    public Boolean[] getFieldValueAsBooleanArray(String uniqueCode) {
        if (params != null) {
            Object value = params.get(uniqueCode);
            // Conversion is left to the inherited getBooleanArray, as it is for the Integer and
            // Date arrays below.
            return getBooleanArray(value);
        }
        return null;
    }

    public Integer[] getFieldValueAsIntegerArray(String uniqueCode) {
        if (params != null) {
            Object value = params.get(uniqueCode);
            return getIntArray(value);
        }
        return null;
    }

    public Date[] getFieldValueAsDateArray(String uniqueCode) {
        if (params != null) {
            Object value = params.get(uniqueCode);
            return getDateArray(value);
        }
        return null;
    }

    public void throwLoopException() {
        // Always throws; the message carries loopLimit, so with the default it reports 100.
        throw new KDBizException(MessageFormat.format(
            ResManager.loadKDString("循环次数超过{0}次，请检查数据。", "ParentFormulaParse_4", "hrmp-hbp-business", new Object[0]),
            loopLimit));
    }

    public Map<String, FormulaLog> getResultLog() {
        return resultLog;
    }

    public void setResultLog(Map<String, FormulaLog> resultLog) {
        this.resultLog = resultLog;
    }

    public void logResult(FormulaLog formulaLog) {
        // Needs a non-null resultLog; setResultLog stores its argument without the null guard that
        // setParams and setResultMap apply.
        resultLog.put(formulaLog.getId(), formulaLog);
    }

    public boolean isOpenLog() {
        return openLog;
    }

    public void setOpenLog(boolean openLog) {
        this.openLog = openLog;
    }

    // 循环上限默认设置为100，如果业务需要，可以设置参数值
    public int getLoopLimit() {
        return loopLimit;
    }

    public void setLoopLimit(int loopLimit) {
        // The value is stored without any range check.
        this.loopLimit = loopLimit;
    }
}
