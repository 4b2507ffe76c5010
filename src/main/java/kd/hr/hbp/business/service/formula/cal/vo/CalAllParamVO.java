/*
 * Carries the inputs of one calculation batch in a single mutable, serializable object: run
 * settings (trace id, log switch, loop limit), parameter and section maps, item definitions,
 * running totals, data grades, and the formula and function code lists. Each field is a plain
 * getter/setter pair with no logic. The collections exist from construction, so callers can fill
 * them through the getters. The setters store the caller's reference without copying it and accept
 * null, after which the matching getter returns null.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All inputs of a calculation batch, keyed by param id (one person, period or record to
 * calculate). Every map starts empty; the loop limit defaults to 100.
 */
public class CalAllParamVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String traceId;
    private boolean openLog;
    /**
     * The default applies to every instance made by the implicit no-argument constructor.
     * setLoopLimit checks no range, so zero or a negative value is stored as given.
     */
    private int loopLimit = 100;
    /**
     * The numbers passed to these constructors are only initial capacities. Each map and list
     * grows past them, so 16 or 4 puts no limit on how many entries a batch may hold.
     */
    private Map<String, Map<String, List<String>>> paramIdToConvertSectionMap = new HashMap<>(16);
    /**
     * Three string-keyed levels end in a ProportionRuleVO. A missing key at any level makes get
     * return null, so readers must check each level before going deeper.
     */
    private Map<String, Map<String, Map<String, ProportionRuleVO>>> itemSectionProportionRuleMap = new HashMap<>(16);
    private Map<String, List<String>> calParamIdRelationMap = new HashMap<>(16);
    /**
     * The values are typed Object, so serializing this VO succeeds only when every value placed in
     * this map and in the other Object-valued maps is itself Serializable. The VO types stored in
     * the other fields all implement Serializable.
     */
    private Map<String, Map<String, Object>> paramIdToParamMap = new HashMap<>(16);
    private Map<String, Map<String, Map<String, Object>>> paramIdToSectionParamMap = new HashMap<>(16);
    private Map<String, Map<String, Map<String, Object>>> sectionPriorResultMap = new HashMap<>(16);
    private Map<String, Map<String, List<String>>> itemSectionMap = new HashMap<>(16);
    private Map<String, Object> customCalItemMap = new HashMap<>(16);
    /**
     * Each CalItemVO starts with summary type SUM and a null data length. An item put here without
     * those values set therefore merges its sub-periods by sum and carries no length.
     */
    private Map<String, CalItemVO> uniqueCodeCalItemMap = new HashMap<>(16);
    /**
     * The inner entries are AddSumVO running totals. One built with the no-argument constructor
     * has a prior value of zero. One built with the two-argument constructor keeps whatever prior
     * value was passed, including null. In both cases the sum value stays null until setSumValue
     * runs.
     */
    private Map<String, Map<String, AddSumVO>> paramIdAddSumMap = new HashMap<>(16);
    /**
     * Lookups go through DataGradeVO.match, which returns the first row whose argument count and
     * text forms agree, or null if none does. BigDecimal values lose their trailing zeros first.
     * For example, the arguments {new BigDecimal("1.50"), "A"} match the row {new
     * BigDecimal("1.5"), "A"}, because both give "1.5" and "A".
     */
    private Map<String, DataGradeVO> dataGradeVOMap = new HashMap<>(16);
    /**
     * Each FormulaVO carries generated Java source in its execute code, and the list keeps the
     * order in which formulas were added.
     */
    private List<FormulaVO> formulaVOList = new ArrayList<>(16);
    private List<FormulaVO> proportionFormulaVOList = new ArrayList<>(4);
    /**
     * Each FunctionVO brings the source of one method and the packages it imports; the FunctionVO
     * constructor stores a null import collection as given.
     */
    private List<FunctionVO> functionVOList = new ArrayList<>(4);

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public boolean isOpenLog() {
        return openLog;
    }

    public void setOpenLog(boolean openLog) {
        this.openLog = openLog;
    }

    public int getLoopLimit() {
        return loopLimit;
    }

    public void setLoopLimit(int loopLimit) {
        this.loopLimit = loopLimit;
    }

    public Map<String, Map<String, List<String>>> getParamIdToConvertSectionMap() {
        return paramIdToConvertSectionMap;
    }

    public void setParamIdToConvertSectionMap(Map<String, Map<String, List<String>>> paramIdToConvertSectionMap) {
        this.paramIdToConvertSectionMap = paramIdToConvertSectionMap;
    }

    public Map<String, Map<String, Map<String, ProportionRuleVO>>> getItemSectionProportionRuleMap() {
        return itemSectionProportionRuleMap;
    }

    public void setItemSectionProportionRuleMap(Map<String, Map<String, Map<String, ProportionRuleVO>>> itemSectionProportionRuleMap) {
        this.itemSectionProportionRuleMap = itemSectionProportionRuleMap;
    }

    public Map<String, List<String>> getCalParamIdRelationMap() {
        return calParamIdRelationMap;
    }

    public void setCalParamIdRelationMap(Map<String, List<String>> calParamIdRelationMap) {
        this.calParamIdRelationMap = calParamIdRelationMap;
    }

    public Map<String, Map<String, Object>> getParamIdToParamMap() {
        return paramIdToParamMap;
    }

    public void setParamIdToParamMap(Map<String, Map<String, Object>> paramIdToParamMap) {
        this.paramIdToParamMap = paramIdToParamMap;
    }

    public Map<String, Map<String, Map<String, Object>>> getParamIdToSectionParamMap() {
        return paramIdToSectionParamMap;
    }

    public void setParamIdToSectionParamMap(Map<String, Map<String, Map<String, Object>>> paramIdToSectionParamMap) {
        this.paramIdToSectionParamMap = paramIdToSectionParamMap;
    }

    public Map<String, Map<String, Map<String, Object>>> getSectionPriorResultMap() {
        return sectionPriorResultMap;
    }

    public void setSectionPriorResultMap(Map<String, Map<String, Map<String, Object>>> sectionPriorResultMap) {
        this.sectionPriorResultMap = sectionPriorResultMap;
    }

    public Map<String, Map<String, List<String>>> getItemSectionMap() {
        return itemSectionMap;
    }

    public void setItemSectionMap(Map<String, Map<String, List<String>>> itemSectionMap) {
        this.itemSectionMap = itemSectionMap;
    }

    public Map<String, Object> getCustomCalItemMap() {
        return customCalItemMap;
    }

    public void setCustomCalItemMap(Map<String, Object> customCalItemMap) {
        this.customCalItemMap = customCalItemMap;
    }

    public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
        return uniqueCodeCalItemMap;
    }

    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
    }

    public Map<String, Map<String, AddSumVO>> getParamIdAddSumMap() {
        return paramIdAddSumMap;
    }

    public void setParamIdAddSumMap(Map<String, Map<String, AddSumVO>> paramIdAddSumMap) {
        this.paramIdAddSumMap = paramIdAddSumMap;
    }

    public Map<String, DataGradeVO> getDataGradeVOMap() {
        return dataGradeVOMap;
    }

    public void setDataGradeVOMap(Map<String, DataGradeVO> dataGradeVOMap) {
        this.dataGradeVOMap = dataGradeVOMap;
    }

    public List<FormulaVO> getFormulaVOList() {
        return formulaVOList;
    }

    public void setFormulaVOList(List<FormulaVO> formulaVOList) {
        this.formulaVOList = formulaVOList;
    }

    public List<FormulaVO> getProportionFormulaVOList() {
        return proportionFormulaVOList;
    }

    public void setProportionFormulaVOList(List<FormulaVO> proportionFormulaVOList) {
        this.proportionFormulaVOList = proportionFormulaVOList;
    }

    public List<FunctionVO> getFunctionVOList() {
        return functionVOList;
    }

    public void setFunctionVOList(List<FunctionVO> functionVOList) {
        this.functionVOList = functionVOList;
    }
}
