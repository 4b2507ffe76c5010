/*
 * Collects what one formula parse produces and needs: its identity and source text, the generated
 * code, look-up maps from node text to items, the parsed nodes, and the sets and maps of items the
 * formula depends on or outputs. The state is changed in place through setters, add methods and
 * the live references the getters return. Nothing here validates or copies its input. The fields
 * fall into two groups: replaceable collections whose setters turn null into a new empty
 * collection, and final collections that are created once and only added to.
 */
package kd.hr.hbp.business.service.formula.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * The working state of one formula parse: its look-up maps (keyed by the node text of an item),
 * the nodes, the generated Java code and what the formula depends on. Every collection starts
 * empty, never null.
 */
public class FormulaInfo {

    private String id;
    private String name;
    private String resultItemPropertyName;
    private String originalCode;
    private String executeCode;
    private String uniqueKeyCode;
    private ResultItem resultItem;
    private boolean prorateItemFormula;
    private int resultCount;

    /**
     * These HashMap fields iterate in no defined order, unlike the linked collections further
     * down.
     */
    private Map<String, FunctionItem> fcMap = new HashMap<>(16);
    private Map<String, DataGradeItem> dataGradeMap = new HashMap<>(16);
    private Map<String, CalItem> calItemMap = new HashMap<>(16);
    private Map<String, ResultItem> resultItemMap = new HashMap<>(16);
    private Map<String, CalItem> entityNumberBaseDataCalItemMap = new HashMap<>(16);
    private Map<String, List<CalItem>> enumValueToCalItemMap = new HashMap<>(16);
    /**
     * A LinkedHashSet, so categories iterate in the order they were first added and a repeated
     * category is kept only once.
     */
    private Set<String> itemCategorySet = new LinkedHashSet<>(16);
    private List<OriginalNode> originalNodes = new ArrayList<>(16);

    /**
     * These final collections are created with the object and never replaced. They change only
     * through the add methods below or through the live references their getters return, and as
     * linked types they keep first-insertion order on iteration.
     */
    private final Set<String> fcUniqueCodeSet = new LinkedHashSet<>(16);
    private final Map<String, CalItem> calUniqueCodeKeyMap = new LinkedHashMap<>(16);
    private final Set<String> calCustomUniqueCodeSet = new LinkedHashSet<>(16);
    private final Map<String, CalItem> calCustomItemMap = new LinkedHashMap<>(16);
    private final Map<String, CalItem> calForFuncUniqueCodeKeyMap = new LinkedHashMap<>(16);
    private final Map<String, CalItem> calForDataGradeUniqueCodeKeyMap = new LinkedHashMap<>(16);
    private final Set<String> dataGradeUniqueCodeSet = new LinkedHashSet<>(16);
    /**
     * The base-data and enum sets, and the three maps that follow them, have no add method. They
     * are filled only through their getters.
     */
    private final Set<String> baseDataUniqueCodeSet = new LinkedHashSet<>(16);
    private final Set<String> enumUniqueCodeSet = new LinkedHashSet<>(16);
    private final Map<String, CalItem> calItemValueChangeMap = new LinkedHashMap<>(16);
    private final Map<String, CalItem> outputCalItemMap = new LinkedHashMap<>(16);
    private final Map<String, CalItem> outputCustomCalItemMap = new LinkedHashMap<>(16);
    /**
     * A list, so a node passed twice to addOriginalKey is kept twice, in call order.
     */
    private final List<OriginalNode> originalKeys = new ArrayList<>(16);
    /**
     * Keyed by code in addTempVariable. A later node with the same code replaces the earlier one,
     * while the key keeps its first position.
     */
    private final Map<String, OriginalNode> tempVariableMap = new LinkedHashMap<>(16);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResultItemPropertyName() {
        return resultItemPropertyName;
    }

    public void setResultItemPropertyName(String resultItemPropertyName) {
        this.resultItemPropertyName = resultItemPropertyName;
    }

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    public String getUniqueKeyCode() {
        return uniqueKeyCode;
    }

    public void setUniqueKeyCode(String uniqueKeyCode) {
        this.uniqueKeyCode = uniqueKeyCode;
    }

    public ResultItem getResultItem() {
        return resultItem;
    }

    public void setResultItem(ResultItem resultItem) {
        this.resultItem = resultItem;
    }

    public boolean isProrateItemFormula() {
        return prorateItemFormula;
    }

    public void setProrateItemFormula(boolean prorateItemFormula) {
        this.prorateItemFormula = prorateItemFormula;
    }

    public Map<String, FunctionItem> getFcMap() {
        return fcMap;
    }

    public void setFcMap(Map<String, FunctionItem> fcMap) {
        // The given map is stored by reference, not copied, so later changes by the caller show
        // here. A null argument becomes a fresh empty map, so getFcMap never returns null.
        this.fcMap = fcMap == null ? new HashMap<>(16) : fcMap;
    }

    public Map<String, DataGradeItem> getDataGradeMap() {
        return dataGradeMap;
    }

    public void setDataGradeMap(Map<String, DataGradeItem> dataGradeMap) {
        this.dataGradeMap = dataGradeMap == null ? new HashMap<>(16) : dataGradeMap;
    }

    public Map<String, CalItem> getCalItemMap() {
        return calItemMap;
    }

    public void setCalItemMap(Map<String, CalItem> calItemMap) {
        this.calItemMap = calItemMap == null ? new HashMap<>(16) : calItemMap;
    }

    public Map<String, ResultItem> getResultItemMap() {
        return resultItemMap;
    }

    public void setResultItemMap(Map<String, ResultItem> resultItemMap) {
        this.resultItemMap = resultItemMap == null ? new HashMap<>(16) : resultItemMap;
    }

    public void setEntityNumberBaseDataCalItemMap(Map<String, CalItem> entityNumberBaseDataCalItemMap) {
        this.entityNumberBaseDataCalItemMap = entityNumberBaseDataCalItemMap == null ? new HashMap<>(16) : entityNumberBaseDataCalItemMap;
    }

    public void setEnumValueToCalItemMap(Map<String, List<CalItem>> enumValueToCalItemMap) {
        this.enumValueToCalItemMap = enumValueToCalItemMap == null ? new HashMap<>(16) : enumValueToCalItemMap;
    }

    public Set<String> getItemCategorySet() {
        return itemCategorySet;
    }

    public void setItemCategorySet(Set<String> itemCategorySet) {
        this.itemCategorySet = itemCategorySet == null ? new LinkedHashSet<>(16) : itemCategorySet;
    }

    public List<OriginalNode> getOriginalNodes() {
        return originalNodes;
    }

    public void setOriginalNodes(List<OriginalNode> originalNodes) {
        this.originalNodes = originalNodes == null ? new ArrayList<>(16) : originalNodes;
    }

    /**
     * Follows set rules: adding a code that is already present changes nothing and keeps its first
     * position, and LinkedHashSet accepts null as an element.
     */
    public void addFcUniqueCode(String uniqueCode) {
        fcUniqueCodeSet.add(uniqueCode);
    }

    public Set<String> getFcUniqueCodeSet() {
        return fcUniqueCodeSet;
    }

    /**
     * Keys the item by its unique code. A second item with the same code replaces the first but
     * keeps the original position in iteration order. A null item fails with NullPointerException
     * when its unique code is read.
     */
    public void addDependCalItem(CalItem calItem) {
        calUniqueCodeKeyMap.put(calItem.getUniqueCode(), calItem);
    }

    public Map<String, CalItem> getCalUniqueCodeKeyMap() {
        return calUniqueCodeKeyMap;
    }

    public void addCalCustomUniqueCode(String uniqueCode) {
        calCustomUniqueCodeSet.add(uniqueCode);
    }

    public Set<String> getCalCustomUniqueCodeSet() {
        return calCustomUniqueCodeSet;
    }

    /**
     * Uses the same unique-code keying as addDependCalItem, but into the custom item map. The set
     * filled by addCalCustomUniqueCode is separate and is not updated here.
     */
    public void addCalCustomItemInfoToMap(CalItem calItem) {
        calCustomItemMap.put(calItem.getUniqueCode(), calItem);
    }

    public Map<String, CalItem> getCalCustomItemMap() {
        return calCustomItemMap;
    }

    /**
     * Records the item in a map of its own. It is not added to calUniqueCodeKeyMap, so callers
     * that need it there too must call addDependCalItem as well.
     */
    public void addCalDependForFunc(CalItem calItem) {
        calForFuncUniqueCodeKeyMap.put(calItem.getUniqueCode(), calItem);
    }

    public Map<String, CalItem> getCalForFuncUniqueCodeKeyMap() {
        return calForFuncUniqueCodeKeyMap;
    }

    /**
     * The data-grade counterpart of addCalDependForFunc, kept apart from the general and function
     * dependency maps.
     */
    public void addCalDependForDataGrade(CalItem calItem) {
        calForDataGradeUniqueCodeKeyMap.put(calItem.getUniqueCode(), calItem);
    }

    public Map<String, CalItem> getCalForDataGradeUniqueCodeKeyMap() {
        return calForDataGradeUniqueCodeKeyMap;
    }

    public void addDataGradeUniqueCode(String uniqueCode) {
        dataGradeUniqueCodeSet.add(uniqueCode);
    }

    public Set<String> getDataGradeUniqueCodeSet() {
        return dataGradeUniqueCodeSet;
    }

    public Set<String> getBaseDataUniqueCodeSet() {
        return baseDataUniqueCodeSet;
    }

    public Set<String> getEnumUniqueCodeSet() {
        return enumUniqueCodeSet;
    }

    public Map<String, CalItem> getCalItemValueChangeMap() {
        return calItemValueChangeMap;
    }

    public Map<String, CalItem> getOutputCalItemMap() {
        return outputCalItemMap;
    }

    public Map<String, CalItem> getOutputCustomCalItemMap() {
        return outputCustomCalItemMap;
    }

    public void addOriginalKey(OriginalNode node) {
        originalKeys.add(node);
    }

    public List<OriginalNode> getOriginalKeys() {
        return originalKeys;
    }

    public void addTempVariable(String code, OriginalNode node) {
        tempVariableMap.put(code, node);
    }

    public Map<String, OriginalNode> getTempVariableMap() {
        return tempVariableMap;
    }

    /**
     * Adds one per call, starting from zero. Nothing here resets the count, so reusing the object
     * continues from the old total.
     */
    public void addResultCount() {
        resultCount++;
    }

    public int getResultCount() {
        return resultCount;
    }
}
