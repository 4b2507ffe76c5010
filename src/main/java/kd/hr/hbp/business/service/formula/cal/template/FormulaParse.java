/*
 * Serves as the runtime state for generated formula code. Setters load the batch's section,
 * proportion, custom item, data grade and running-total maps, and setResultMap starts each param
 * id's run. The getFieldValueAs readers feed formulas through one lookup and a set of converters,
 * while addResultValue, updateCalItemValue, sumItemResultValue and calAddSumValueAfterAllCal write
 * back. The result and input maps are inherited, so setResultMap must come before any result is
 * written outside a section. Section results reach the result map only when sumItemResultValue
 * folds them.
 */
package kd.hr.hbp.business.service.formula.cal.template;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;

/**
 * The calculation template: the class javassist extends with one method per formula and a
 * calculate() that runs them in order. It holds the inputs of one param id and collects its
 * results, by section when the batch is split into sections.
 *
 * <p>A field is read, for a section, from that section's results, prior results and section
 * inputs; then from the results of formulas already run; then from the inputs, scaled by the
 * result item's proportion for the section when it is numeric. Every method the generated code
 * calls takes objects, never primitives, because javassist does no autoboxing.
 */
public class FormulaParse extends ParentFormulaParse {

    /**
     * Renders date custom values as text to the second.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Section key to item code to a result carried over for that section; it is read after the
     * section's own results.
     */
    private Map<String, Map<String, Object>> sectionPriorResultMap = new HashMap<>(16);
    /**
     * Section key to item code to input value; updateCalItemValue writes assigned values here so
     * later reads in the same section see them.
     */
    private Map<String, Map<String, Object>> sectionParamMap = new HashMap<>(16);
    /**
     * Result item code to section key to the factor applied to numeric inputs read for that
     * section.
     */
    private Map<String, Map<String, BigDecimal>> proportionMap = new HashMap<>(16);
    /**
     * Result item code to the section keys it is calculated in; it is consulted only while section
     * is true.
     */
    private Map<String, List<String>> itemSectionMap = new HashMap<>(16);
    /**
     * Item code to section key to value, kept in recording order, which decides the last value
     * taken by sumItemResultValue.
     */
    private Map<String, LinkedHashMap<String, Object>> itemSectionResultMap = new HashMap<>(16);
    /**
     * Result item code to its running total, updated in insertion order.
     */
    private Map<String, AddSumVO> addSumMap = new LinkedHashMap<>(4);
    private Map<String, CalItemVO> uniqueCodeCalItemMap = new HashMap<>(16);
    private Map<String, Object> customCalItemMap = new HashMap<>(16);
    private Map<String, DataGradeVO> dataGradeMap = new HashMap<>(4);
    private Map<String, Object> outputCustomCalItemValueMap = new LinkedHashMap<>(4);
    /**
     * When false, every item runs once with a null section key.
     */
    private boolean section;
    private boolean calProportion;
    private String currentSectionKey;
    private String classNameKey;

    public FormulaParse() {
        super();
    }

    /**
     * Each run starts with new results, so the exported custom values and the log start empty too:
     * every param id's record keeps its own log.
     */
    @Override
    public void setResultMap(Map<String, Object> resultMap) {
        super.setResultMap(resultMap);
        this.outputCustomCalItemValueMap = new LinkedHashMap<>(4);
        // The log is replaced rather than cleared, so a map taken from an earlier param id keeps
        // its entries.
        setResultLog(new LinkedHashMap<>(16));
    }

    /**
     * The sections the result item is calculated in; one null section when it is not split.
     */
    public List getItemSectionList(String resultCode) {
        // A null map or an item without an entry falls to the single-section case. With section
        // true and item A mapped to [s1, s2], the list is [s1, s2]; with section false it is
        // [null] whatever the map holds.
        List<String> sections = section && itemSectionMap != null ? itemSectionMap.get(resultCode) : null;
        if (sections == null || sections.isEmpty()) {
            List<String> single = new ArrayList<>(1);
            // A single null element makes the generated loop run once with no section key.
            single.add(null);
            return single;
        }
        return sections;
    }

    public void setCurrentSectionKey(String sectionKey) {
        this.currentSectionKey = sectionKey;
    }

    /**
     * containsKey is used at each step, so a stored null still wins over later sources. The final
     * input step returns the stored value, which may be null.
     */
    protected Object getFieldValue(String code, String sectionKey, String resultCode) {
        if (sectionKey != null) {
            Map<String, Object> sectionResult = itemSectionResultMap == null ? null : itemSectionResultMap.get(code);
            if (sectionResult != null && sectionResult.containsKey(sectionKey)) {
                return sectionResult.get(sectionKey);
            }
            Map<String, Object> prior = sectionPriorResultMap == null ? null : sectionPriorResultMap.get(sectionKey);
            if (prior != null && prior.containsKey(code)) {
                return prior.get(code);
            }
            Map<String, Object> sectionParams = sectionParamMap == null ? null : sectionParamMap.get(sectionKey);
            if (sectionParams != null && sectionParams.containsKey(code)) {
                return sectionParams.get(code);
            }
        }
        if (resultMap != null && resultMap.containsKey(code)) {
            return resultMap.get(code);
        }
        Object value = params == null ? null : params.get(code);
        BigDecimal proportion = getProportion(resultCode, sectionKey);
        // Only BigDecimal and Integer inputs are scaled, and the product is always BigDecimal. An
        // Integer 3000 with a section proportion of 0.5 becomes 1500.0. Results and section values
        // are never scaled.
        if (proportion != null && (value instanceof BigDecimal || value instanceof Integer)) {
            return new BigDecimal(String.valueOf(value)).multiply(proportion);
        }
        return value;
    }

    private BigDecimal getProportion(String resultCode, String sectionKey) {
        // There is no proportion outside a section, so inputs read without a section key are
        // returned as stored.
        if (sectionKey == null || proportionMap == null) {
            return null;
        }
        Map<String, BigDecimal> itemProportion = proportionMap.get(resultCode);
        return itemProportion == null ? null : itemProportion.get(sectionKey);
    }

    /**
     * Each typed reader runs the same lookup and converts through the to helpers below.
     * Non-numeric text read as BigDecimal or Integer therefore throws NumberFormatException.
     */
    public String getFieldValueAsString(String code, String sectionKey, String resultCode) {
        return toStr(getFieldValue(code, sectionKey, resultCode));
    }

    public BigDecimal getFieldValueAsBigDecimal(String code, String sectionKey, String resultCode) {
        return toBigDecimal(getFieldValue(code, sectionKey, resultCode));
    }

    public Integer getFieldValueAsInteger(String code, String sectionKey, String resultCode) {
        return toInteger(getFieldValue(code, sectionKey, resultCode));
    }

    public Boolean getFieldValueAsBoolean(String code, String sectionKey, String resultCode) {
        return toBoolean(getFieldValue(code, sectionKey, resultCode));
    }

    public Date getFieldValueAsDate(String code, String sectionKey, String resultCode) {
        return toDate(getFieldValue(code, sectionKey, resultCode));
    }

    public DynamicObject getFieldValueAsDynamicObject(String code, String sectionKey, String resultCode) {
        Object value = getFieldValue(code, sectionKey, resultCode);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public Object getFieldValueAsObject(String code, String sectionKey, String resultCode) {
        return getFieldValue(code, sectionKey, resultCode);
    }

    /**
     * The Object, String and BigDecimal array readers only cast the exact array type and otherwise
     * return null, while the Boolean, Integer and Date array readers go through inherited
     * converters.
     */
    public Object[] getFieldValueAsObjectArray(String code, String sectionKey, String resultCode) {
        Object value = getFieldValue(code, sectionKey, resultCode);
        return value instanceof Object[] ? (Object[]) value : null;
    }

    public String[] getFieldValueAsStringArray(String code, String sectionKey, String resultCode) {
        Object value = getFieldValue(code, sectionKey, resultCode);
        return value instanceof String[] ? (String[]) value : null;
    }

    public BigDecimal[] getFieldValueAsBigDecimalArray(String code, String sectionKey, String resultCode) {
        Object value = getFieldValue(code, sectionKey, resultCode);
        return value instanceof BigDecimal[] ? (BigDecimal[]) value : null;
    }

    public Boolean[] getFieldValueAsBooleanArray(String code, String sectionKey, String resultCode) {
        return getBooleanArray(getFieldValue(code, sectionKey, resultCode));
    }

    public Integer[] getFieldValueAsIntegerArray(String code, String sectionKey, String resultCode) {
        return getIntArray(getFieldValue(code, sectionKey, resultCode));
    }

    public Date[] getFieldValueAsDateArray(String code, String sectionKey, String resultCode) {
        return getDateArray(getFieldValue(code, sectionKey, resultCode));
    }

    /**
     * Records a value: per section when there is one, else as the result.
     */
    public void addResultValue(String code, Object value, String sectionKey) {
        // A sectioned value stays out of resultMap until sumItemResultValue runs, though reads in
        // the same section see it first. Without a section key, resultMap must already be set.
        if (sectionKey != null) {
            itemSectionResultMap.computeIfAbsent(code, k -> new LinkedHashMap<>(8)).put(sectionKey, value);
        } else {
            resultMap.put(code, value);
        }
    }

    /**
     * Sums an item's section values into its result; non-numeric values keep the last section's.
     */
    public void sumItemResultValue(String code) {
        Map<String, Object> sections = itemSectionResultMap.get(code);
        if (sections == null || sections.isEmpty()) {
            return;
        }
        // Both flags start true. One BigDecimal makes the total BigDecimal, and one value of any
        // other type makes the item non-numeric.
        boolean allInteger = true;
        boolean numeric = true;
        Object last = null;
        BigDecimal sum = BigDecimal.ZERO;
        for (Object value : sections.values()) {
            // last is taken before the null check. Sections {s1: 2, s2: 3} give Integer 5, {s1: 2,
            // s2: 1.5} give BigDecimal 3.5, and {s1: "a", s2: null} give null.
            last = value;
            if (value == null) {
                continue;
            }
            if (value instanceof Integer || value instanceof BigDecimal) {
                allInteger &= value instanceof Integer;
                sum = sum.add(new BigDecimal(String.valueOf(value)));
            } else {
                numeric = false;
            }
        }
        if (!numeric) {
            resultMap.put(code, last);
        } else {
            // Integer totals are narrowed with intValue. An item whose section values are all null
            // keeps both flags and gives Integer 0.
            resultMap.put(code, allInteger ? Integer.valueOf(sum.intValue()) : sum);
        }
    }

    /**
     * Makes an assigned item's new value visible to later reads in this run.
     */
    public void updateCalItemValue(String code, Object value, String sectionKey, String resultCode) {
        // Assigned values go to the inputs, not the results, so a recorded result or prior value
        // for the same code is still found first. A section assignment is seen only in that
        // section.
        if (sectionKey != null) {
            if (sectionParamMap == null) {
                sectionParamMap = new HashMap<>(4);
            }
            sectionParamMap.computeIfAbsent(sectionKey, k -> new HashMap<>(8)).put(code, value);
        } else {
            if (params == null) {
                setParams(new HashMap<>(8));
            }
            params.put(code, value);
        }
    }

    public void addCustomCalItemValue(String code, Object value) {
        customCalItemMap.put(code, value);
    }

    public void addOutputCustomCalItemValue(String code, Object value) {
        outputCustomCalItemValueMap.put(code, value);
    }

    /**
     * The custom item's value as text; exactly the literal "" when it has none, which the
     * generated code compares by reference.
     */
    public String getCustomCalItemValue(String code) {
        // Dates are formatted with a new formatter on each call. BigDecimal uses plain notation,
        // so 1E+3 reads 1000.
        Object value = customCalItemMap == null ? null : customCalItemMap.get(code);
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_TIME_PATTERN).format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        String text = String.valueOf(value);
        // Empty text from String.valueOf is swapped for the literal so that the reference
        // comparison still holds.
        return text.isEmpty() ? "" : text;
    }

    public DynamicObject getCustomCalItemValueAsDynamicObj(String code) {
        Object value = customCalItemMap == null ? null : customCalItemMap.get(code);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * The running totals: each total becomes its prior value plus this run's result.
     */
    public void calAddSumValueAfterAllCal() {
        // Reads resultMap as it stands, so it belongs after the last formula and after
        // sumItemResultValue for sectioned items. The totals are written into the AddSumVO objects
        // of the map given to setAddSumMap.
        if (addSumMap == null) {
            return;
        }
        for (Map.Entry<String, AddSumVO> entry : addSumMap.entrySet()) {
            AddSumVO addSum = entry.getValue();
            BigDecimal current = toBigDecimal(resultMap.get(entry.getKey()));
            // A null prior counts as zero, and a null result keeps the prior. Prior 100 and result
            // 20 give 120; prior null and result null give 0.
            BigDecimal prior = addSum.getPriorValue() == null ? BigDecimal.ZERO : addSum.getPriorValue();
            addSum.setSumValue(current == null ? prior : prior.add(current));
        }
    }

    /**
     * The return value (column key, or the first column when null) of the data grade row matching
     * the arguments; null when no row matches.
     */
    public Object getDataGradeValue(String code, String returnKey, Object[] args) {
        DataGradeVO dataGrade = dataGradeMap == null ? null : dataGradeMap.get(code);
        Map<String, Object> row = dataGrade == null ? null : dataGrade.match(args);
        if (row == null || row.isEmpty()) {
            return null;
        }
        return returnKey == null ? row.values().iterator().next() : row.get(returnKey);
    }

    /**
     * Works through the trimmed string form, so Integer 5 gives 5, blank text gives null, and
     * non-numeric text throws NumberFormatException.
     */
    public BigDecimal toBigDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    /**
     * Other types go through toBigDecimal and are truncated by intValue, so "7.9" gives 7.
     */
    public Integer toInteger(Object value) {
        if (value == null || value instanceof Integer) {
            return (Integer) value;
        }
        BigDecimal number = toBigDecimal(value);
        return number == null ? null : Integer.valueOf(number.intValue());
    }

    /**
     * Plain notation keeps exponents out of the text.
     */
    public String toStr(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : String.valueOf(value);
    }

    public Boolean toBoolean(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = String.valueOf(value);
        // Only "1" and case-insensitive "true" give TRUE; any other text, including "0" and "yes",
        // gives FALSE, never null.
        return Boolean.valueOf("1".equals(text) || Boolean.parseBoolean(text));
    }

    public Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        return parseDate(String.valueOf(value));
    }

    /**
     * The primary key of a base-data value as text, for comparing it with a resolved literal.
     */
    public String baseDataId(Object value) {
        // A base-data object gives its primary key and any other value its text, so a
        // DynamicObject with pk 100 and the Long 100 both give "100".
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        return value == null ? null : String.valueOf(value);
    }

    public void setSectionPriorResultMap(Map<String, Map<String, Object>> sectionPriorResultMap) {
        this.sectionPriorResultMap = sectionPriorResultMap;
    }

    public void setSectionParamMap(Map<String, Map<String, Object>> sectionParamMap) {
        this.sectionParamMap = sectionParamMap;
    }

    public Map<String, Map<String, BigDecimal>> getProportionMap() {
        return proportionMap;
    }

    public void setProportionMap(Map<String, Map<String, BigDecimal>> proportionMap) {
        this.proportionMap = proportionMap;
    }

    public Map<String, List<String>> getItemSectionMap() {
        return itemSectionMap;
    }

    public void setItemSectionMap(Map<String, List<String>> itemSectionMap) {
        this.itemSectionMap = itemSectionMap;
    }

    public Map<String, LinkedHashMap<String, Object>> getItemSectionResultMap() {
        return itemSectionResultMap;
    }

    public void setItemSectionResultMap(Map<String, LinkedHashMap<String, Object>> itemSectionResultMap) {
        this.itemSectionResultMap = itemSectionResultMap;
    }

    public Map<String, AddSumVO> getAddSumMap() {
        // Never returns null: when no map is set, a fresh empty map is returned and not stored.
        return addSumMap == null ? new LinkedHashMap<>(0) : addSumMap;
    }

    public void setAddSumMap(Map<String, AddSumVO> addSumMap) {
        this.addSumMap = addSumMap;
    }

    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
    }

    public void setCustomCalItemMap(Map<String, Object> customCalItemMap) {
        // A null map becomes an empty one, so addCustomCalItemValue, which does no null check,
        // always has a map to write to.
        this.customCalItemMap = customCalItemMap == null ? new HashMap<>(4) : customCalItemMap;
    }

    public void setDataGradeMap(Map<String, DataGradeVO> dataGradeMap) {
        this.dataGradeMap = dataGradeMap;
    }

    public Map<String, Object> getOutputCustomCalItemValueMap() {
        return outputCustomCalItemValueMap;
    }

    public void setSection(boolean section) {
        // Enables the per-section lists in getItemSectionList.
        this.section = section;
    }

    public void setCalProportion(boolean calProportion) {
        this.calProportion = calProportion;
    }

    public String getClassNameKey() {
        return classNameKey;
    }

    public void setClassNameKey(String classNameKey) {
        this.classNameKey = classNameKey;
    }
}
