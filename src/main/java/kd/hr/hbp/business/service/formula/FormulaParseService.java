package kd.hr.hbp.business.service.formula;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaDataServiceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaReplaceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaListUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FormulaParseService {
    private static final char NEWLINE = '\n';
    private static final String ENDINDEX = "endIndex";
    private static final String EXPRESSIONFLAG = "expression";
    private static final String DATA_GRADE_RESULT_FLAG = "dataGradeResult";
    private static final String CONDITION_EXP_PLACEHOLDER = "CONDITION_EXP_PLACEHOLDER_";
    /**
     * Matches one or more characters from the CJK range, ASCII letters, digits or underscore. It
     * matches nothing else, and never an empty string.
     */
    private static final String JAVA_VARIABLE_REGULAR = "^[\\u4e00-\\u9fa5_a-zA-Z0-9]+$";

    /**
     * Lookup data comes from the view's page cache, so those cache entries must be filled before
     * this is called.
     */
    public final FormulaInfo parseFormula(DynamicObject formula, long formulaId, IFormView view) {
        FormulaInfo formulaInfo = getFormulaInfo();
        this.setFormulaInfo(formula, formulaId, formulaInfo, view);
        this.parse(formulaInfo);
        // This runs after parse, so the unique-key form is built from the parsed expression.
        FormulaReplaceHelper.replaceToUniqueKey(formulaInfo);
        return formulaInfo;
    }

    /**
     * @param formula 公式数据对象
     * @param formulaId 公式ID
     * @param bizAppNumber 业务应用编码
     * @param treeNodeItems 计算项树形节点数据
     * @param resultItems 结果项
     * @param dataGradeItems 数据分级项
     * @param isParseByUniqueCodeExp 是否基于唯一键公式进行解析
     * @return 解析结果
     */
    public final DynamicObject parseFormulaDy(DynamicObject formula, long formulaId,
                                              String bizAppNumber,
                                              List<TreeNodeItem> treeNodeItems,
                                              List<ResultItem> resultItems,
                                              List<TreeNodeItem> dataGradeItems,
                                              boolean isParseByUniqueCodeExp) {
        FormulaInfo formulaInfo = getFormulaInfo();
        setFormulaInfo(formula, formulaId, formulaInfo, bizAppNumber, treeNodeItems, resultItems, dataGradeItems, isParseByUniqueCodeExp);
        this.parse(formulaInfo);
        FormulaReplaceHelper.replaceToUniqueKey(formulaInfo);
        // The parse results are written back into the caller's object, which is also the return
        // value. This call must come after replaceToUniqueKey so the unique-key expression is
        // already filled.
        setFormulaParseValue(formulaInfo, formula);
        return formula;
    }

    private void setFormulaInfo(DynamicObject formula, long formulaId, FormulaInfo formulaInfo, String bizAppNumber,
                                List<TreeNodeItem> treeNodeItems, List<ResultItem> resultItems,
                                List<TreeNodeItem> dataGradeItems, boolean isParseByUniqueCodeExp) throws KDBizException {
        formulaInfo.setId(String.valueOf(formulaId));
        IDataEntityProperty property = formula.getDataEntityType().getProperties().get("resultitem");
        String resultItemPropertyName = property.getDisplayName().getLocaleValue();
        formulaInfo.setResultItemPropertyName(resultItemPropertyName);
        setFormulaMapData(formulaInfo, bizAppNumber, treeNodeItems, resultItems, dataGradeItems);

        DynamicObject resultItemObj = formula.getDynamicObject("resultitem");
        if (Objects.isNull(resultItemObj)) {
            // The message uses the property display name twice through %1$s.
            throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("%1$s为空，请选择指定的%1$s。", "FormulaParseService_50", "hrmp-hbp-business", new Object[0]), resultItemPropertyName));
        }

        if (isParseByUniqueCodeExp) {
            // This must run after setFormulaMapData, because it reads the function map that call
            // just filled. Called earlier, it would see no functions.
            formulaInfo.setOriginalCode(getOriginalExpByUniqueCodeExp(formula, formulaInfo, formulaInfo.getFcMap().values(), treeNodeItems, dataGradeItems));
        } else {
            formulaInfo.setOriginalCode(formula.getString("originalexp"));
        }

        String resultItemName = resultItemObj.getString("name");
        ResultItem item = new ResultItem();
        item.setName(resultItemName);
        item.setItemCategory(resultItemObj.getString("itemcategory"));
        item.setUniqueCode(resultItemObj.getString("uniquecode"));
        item.setDataType(DataTypeEnum.getDataType(resultItemObj.getString("datatype")));
        // A plain string comparison, so null or any value other than "1" counts as false.
        item.setCalProportionItem("1".equals(resultItemObj.getString("issubsectionitem")));
        item.setDataLength(resultItemObj.getInt("datalength"));
        item.setScale(resultItemObj.getInt("scale"));
        formulaInfo.setResultItem(item);
        formulaInfo.setProrateItemFormula(item.isCalProportionItem());
        Map<String, ResultItem> resultItemMap = formulaInfo.getResultItemMap();
        ResultItem findResultItem = resultItemMap.get(FormulaUtils.getItemMapKey(item.getItemCategory(), resultItemName));
        // A result item missing from the map is tolerated only for prorate formulas, where
        // issubsectionitem is "1". Every other formula needs the result item to be present in the
        // supplied result items.
        if (Objects.isNull(findResultItem) && !formulaInfo.isProrateItemFormula()) {
            String msg = ResManager.loadKDString("%1$s“%2$s”无法使用，请检查审核状态，或是否已被删除。", "FormulaParseService_0", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(String.format(Locale.ROOT,
                    msg,
                    resultItemPropertyName,
                    resultItemName));
        }
    }

    private void setFormulaMapData(FormulaInfo formulaInfo, String bizAppNumber, List<TreeNodeItem> treeNodeItems, List<ResultItem> resultItems, List<TreeNodeItem> dataGradeItems) {
        Set<String> itemCategorySet = Sets.newHashSetWithExpectedSize(16);
        // If the lookup returns an empty Optional, the function map is never set and its
        // categories add nothing to the set.
        FormulaDataServiceHelper.getFuncList(bizAppNumber, null, null).ifPresent((funcList) -> {
            Map fcMap = (Map)funcList.stream().filter((func) -> {
                return func instanceof FunctionItem;
            }).map((func) -> {
                return (FunctionItem)func;
            }).collect(Collectors.toMap((func) -> {
                return FormulaUtils.getItemMapKey(func.getItemCategory(), func.getName());
            }, (func) -> {
                return func;
            }, (v1, v2) -> {
                // On a duplicate category-and-name key the later entry wins. Without this merge
                // function Collectors.toMap would throw IllegalStateException.
                return v2;
            }));
            formulaInfo.setFcMap(fcMap);
            itemCategorySet.addAll(FormulaUtils.getItemCategorySet(funcList));
        });
        // Null or empty input leaves the calculation-item maps unset on formulaInfo, instead of
        // setting them to empty maps. The same applies to data grades and result items below.
        if (treeNodeItems != null && treeNodeItems.size() > 0) {
            Map<String, CalItem> calItemMap = (Map)treeNodeItems.stream().filter((item) -> {
                return item instanceof CalItem;
            }).map((item) -> {
                return (CalItem)item;
            }).collect(Collectors.toMap((item) -> {
                return FormulaUtils.getItemMapKey(item.getItemCategory(), item.getName());
            }, (item) -> {
                return item;
            }, (v1, v2) -> {
                return v2;
            }));
            formulaInfo.setCalItemMap(calItemMap);
            // Only base-data items with an entity number are indexed here. When two items share an
            // entity number, the later one is kept.
            formulaInfo.setEntityNumberBaseDataCalItemMap(calItemMap.values().stream().filter(item -> HRStringUtils.isNotEmpty(item.getEntityNumber())).filter(item -> CalItemTypeEnum.BASE_DATA == item.getItemType()).collect(Collectors.toMap(CalItem::getEntityNumber, item -> item, (item1, item2) -> item2)));
            formulaInfo.setEnumValueToCalItemMap(this.getEnumShowValueToCalItemMap(calItemMap.values()));
            itemCategorySet.addAll(FormulaUtils.getItemCategorySet(treeNodeItems));
        }

        if (dataGradeItems != null && dataGradeItems.size() > 0) {
            Map dataGradeMap = (Map)dataGradeItems.stream().filter((dataGrade) -> {
                return dataGrade instanceof DataGradeItem;
            }).map((dataGrade) -> {
                return (DataGradeItem)dataGrade;
            }).collect(Collectors.toMap((dataGrade) -> {
                return FormulaUtils.getItemMapKey(dataGrade.getItemCategory(), dataGrade.getName());
            }, (dataGrade) -> {
                return dataGrade;
            }, (v1, v2) -> {
                return v2;
            }));
            formulaInfo.setDataGradeMap(dataGradeMap);
            itemCategorySet.addAll(FormulaUtils.getItemCategorySet(dataGradeItems));
        }

        if (resultItems != null && resultItems.size() > 0) {
            Map<String, ResultItem> resultMap = (Map)resultItems.stream().collect(Collectors.toMap((resultItem) -> {
                return FormulaUtils.getItemMapKey(resultItem.getItemCategory(), resultItem.getName());
            }, (resultItem) -> {
                return resultItem;
            }, (v1, v2) -> {
                return v2;
            }));
            formulaInfo.setResultItemMap(resultMap);
            itemCategorySet.addAll(FormulaUtils.getItemCategorySet(resultItems));
        }

        formulaInfo.setItemCategorySet(itemCategorySet);
    }

    /**
     * Rebuilds the display expression from the stored unique-code expression. Each unique code in
     * the split nodes is swapped for its display name, and the result is then formatted.
     */
    private String getOriginalExpByUniqueCodeExp(DynamicObject formula, FormulaInfo formulaInfo, Collection<FunctionItem> functionItems, List<TreeNodeItem> treeNodeItems, List<TreeNodeItem> dataGradeItems) {
        String uniqueCodeExp = formula.getString("uniquecodeexp");
        FormulaSplitHelper splitHelper = new FormulaSplitHelper();
        List<OriginalNode> splitNodes = splitHelper.getOriginalNodes(uniqueCodeExp, null);
        Map<String, String> uniqueCodeDisplayNameMap = FormulaReplaceHelper.getUniqueCodeToDisplayNameMap(formula, functionItems, dataGradeItems, treeNodeItems);
        return FormulaFormatService.formatFormulaExp(FormulaReplaceHelper.transfer(splitNodes, uniqueCodeDisplayNameMap), formulaInfo);
    }
    /**
     * Dependent codes are stored as comma-joined strings. For example, the set {A, B} becomes
     * "A,B" in that set's field. isdraft is cleared because the formula has just parsed.
     */
    private void setFormulaParseValue(FormulaInfo formulaInfo, DynamicObject formula) {
        formula.set("executeexp", formulaInfo.getExecuteCode());
        formula.set("uniquecodeexp", formulaInfo.getUniqueKeyCode());
        formula.set("originalexp", formulaInfo.getOriginalCode());
        formula.set("isdraft", false);
        formula.set("dependentfunc", FormulaListUtils.join(formulaInfo.getFcUniqueCodeSet(), ","));
        formula.set("dependentcalitem", FormulaListUtils.join(formulaInfo.getCalUniqueCodeKeyMap().keySet(), ","));
        formula.set("dependentcustitem", FormulaListUtils.join(formulaInfo.getCalCustomUniqueCodeSet(), ","));
        formula.set("dependentcalitemforfunc", FormulaListUtils.join(formulaInfo.getCalForFuncUniqueCodeKeyMap().keySet(), ","));
        formula.set("dependentcalitemfordg", FormulaListUtils.join(formulaInfo.getCalForDataGradeUniqueCodeKeyMap().keySet(), ","));
        formula.set("dependentdatagrade", FormulaListUtils.join(formulaInfo.getDataGradeUniqueCodeSet(), ","));
        formula.set("dependentbasedata", FormulaListUtils.join(formulaInfo.getBaseDataUniqueCodeSet(), ","));
        formula.set("dependentenum", FormulaListUtils.join(formulaInfo.getEnumUniqueCodeSet(), ","));
        formula.set("resultitemcategory", formulaInfo.getResultItem().getItemCategory());
        formula.set("resultitemuniquecode", formulaInfo.getResultItem().getUniqueCode());
        formula.set("resultitemdatatype", formulaInfo.getResultItem().getDataType().name());
        formula.set("resultitemdatalength", formulaInfo.getResultItem().getDataLength());
        formula.set("resultitemscale", formulaInfo.getResultItem().getScale());
    }

    private void setFormulaInfo(DynamicObject formula, long formulaId,
                                FormulaInfo formulaInfo, IFormView view) throws KDBizException {
        formulaInfo.setId(String.valueOf(formulaId));
        formulaInfo.setName(formula.getString("name"));
        // Requires the resultitem control to be a BasedataEdit; any other control type fails this
        // cast.
        BasedataEdit control = (BasedataEdit) view.getControl("resultitem");
        String resultItemPropertyName = control.getProperty().getDisplayName().getLocaleValue();
        formulaInfo.setResultItemPropertyName(resultItemPropertyName);
        formulaInfo.setOriginalCode(formula.getString("originalexp"));
        Map fcMap = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view, "formula_fuc_map_cache_key", FunctionItem.class);
        formulaInfo.setFcMap(fcMap);
        Map dataGradeMap = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view, "formula_data_grade_map_cache_key", DataGradeItem.class);
        formulaInfo.setDataGradeMap(dataGradeMap);
        Map<String, CalItem> calItemMap = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view, "formula_cal_item_map_cache_key", CalItem.class);
        formulaInfo.setCalItemMap(calItemMap);
        formulaInfo.setEntityNumberBaseDataCalItemMap(calItemMap.values().stream().filter(item -> HRStringUtils.isNotEmpty(item.getEntityNumber())).filter(item -> CalItemTypeEnum.BASE_DATA == item.getItemType()).collect(Collectors.toMap(CalItem::getEntityNumber, item -> item, (item1, item2) -> item2)));
        formulaInfo.setEnumValueToCalItemMap(getEnumShowValueToCalItemMap(calItemMap.values()));
        Map<String, ResultItem> resultMap = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view, "formula_result_item_map_cache_key", ResultItem.class);
        formulaInfo.setResultItemMap(resultMap);
        // Copied into a new HashSet, so later changes to the set do not touch the cached list.
        Set<String> itemCategorySet = new HashSet<>(FormulaCacheUtils.getListBaseValueFromFormulaPageCache(view, "formula_item_category_set_cache_key", String.class));
        formulaInfo.setItemCategorySet(itemCategorySet);

        DynamicObject resultItemObj = formula.getDynamicObject("resultitem");
        if (Objects.isNull(resultItemObj)) {
            throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("%1$s为空，请选择指定的%1$s。", "FormulaParseService_50", "hrmp-hbp-business", new Object[0]), resultItemPropertyName));
        }
        String resultItemName = resultItemObj.getString("name");
        ResultItem item = new ResultItem();
        item.setName(resultItemName);
        item.setItemCategory(resultItemObj.getString("itemcategory"));
        item.setUniqueCode(resultItemObj.getString("uniquecode"));
        item.setDataType(DataTypeEnum.getDataType(resultItemObj.getString("datatype")));
        item.setCalProportionItem("1".equals(resultItemObj.getString("issubsectionitem")));
        item.setDataLength(resultItemObj.getInt("datalength"));
        item.setScale(resultItemObj.getInt("scale"));
        formulaInfo.setResultItem(item);
        formulaInfo.setProrateItemFormula(item.isCalProportionItem());
        Map<String, ResultItem> resultItemMap = formulaInfo.getResultItemMap();
        ResultItem findResultItem = resultItemMap.get(FormulaUtils.getItemMapKey(item.getItemCategory(), resultItemName));
        if (Objects.isNull(findResultItem) && !formulaInfo.isProrateItemFormula()) {
            String msg = ResManager.loadKDString("%1$s“%2$s”无法使用，请检查审核状态，或是否已被删除。", "FormulaParseService_0", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(String.format(Locale.ROOT,
                    msg,
                    resultItemPropertyName,
                    resultItemName));
        }
        // Runs only after the result item has passed both checks above.
        childSetFormulaInfo(formula, formulaInfo, view);
    }

    /**
     * Builds a map from each combo option's display key to the enum calculation items that offer
     * it. A null collection gives an empty map.
     */
    private Map<String, List<CalItem>> getEnumShowValueToCalItemMap(Collection<CalItem> calItems) {
        Map<String, List<CalItem>> map = Maps.newHashMapWithExpectedSize(16);
        if (calItems == null) {
            return map;
        }
        // Only enum items with both an entity number and a property field are looked up in
        // metadata.
        List<CalItem> enumItems = calItems.stream().filter(item ->CalItemTypeEnum.ENUM == item.getItemType())
                .filter(item -> HRStringUtils.isNotEmpty(item.getEntityNumber()))
                .filter(item -> HRStringUtils.isNotEmpty(item.getPropertyField())).collect(Collectors.toList());
        for (CalItem item : enumItems) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(item.getEntityNumber());
            DynamicProperty property = entityType.getProperty(item.getPropertyField());
            if (property instanceof ComboProp) {
                ComboProp prop = (ComboProp) property;
                List<ValueMapItem> comboItems = prop.getComboItems();
                for (ValueMapItem valueMapItem : comboItems) {
                    String showKey = SelectItem.getShowKey(valueMapItem.getName().getLocaleValue());

                    // putIfAbsent followed by computeIfPresent always appends the item. Several
                    // enum items can share one display key, so each key maps to every CalItem
                    // offering that option. Two items with an option shown as the same text both
                    // land in one list. The lambda parameters are the key and the existing list,
                    // whatever their names suggest.
                    map.putIfAbsent(showKey, new ArrayList<>(10));

                    map.computeIfPresent(showKey, (value1, value2) -> {
                        value2.add(item);
                        return value2;
                    });

                }
            } else {
                // A non-combo property, or a missing one (null fails instanceof), aborts the whole
                // parse rather than skipping the item.
                throw new KDBizException(MessageFormat.format("{0} is not a enum field in metadata {1}", item.getPropertyField(), item.getEntityNumber()));
            }
        }
        return map;
    }
}
