/*
 * Turns a formula's source text into Java source code and records what the formula depends on.
 * Both public entry points first fill a FormulaInfo, taking its item, function and data-grade
 * lookup maps either from the form's page cache or from lists passed in. They then call parse: it
 * splits the text into nodes, groups them into nested ConditionExpression blocks, checks the
 * keyword structure, and turns every statement row into Expression objects. Each Expression is
 * compiled to a code fragment and appended to one generated method body. FormulaInfo is the shared
 * state throughout, collecting temp variables, dependency sets, result-statement counts and the
 * final execute code, so each call needs a fresh instance.
 */
package kd.hr.hbp.business.service.formula;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ArrayIndexExpression;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.BooleanExpression;
import kd.hr.hbp.business.service.formula.entity.expression.CalExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeResultExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DateExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DateTimeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ExitExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ExportExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.FunExpression;
import kd.hr.hbp.business.service.formula.entity.expression.IntExpression;
import kd.hr.hbp.business.service.formula.entity.expression.InvokeMethodExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NullExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NumExpression;
import kd.hr.hbp.business.service.formula.entity.expression.OperatorExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ResultExpression;
import kd.hr.hbp.business.service.formula.entity.expression.SelectItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.StrExpression;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemParamsEnum;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.enums.InvokeMethodEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.business.service.formula.helper.ExpressionParseHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaDataServiceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaReplaceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaListUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

import org.jetbrains.annotations.NotNull;

/**
 * 取值公式解析服务类.
 * Parses formula nodes into nested condition blocks and typed expressions, checks keyword
 * structure and operand syntax, resolves quoted texts to base-data/enum selections, dates or
 * strings, and turns the result into the Java source run by the calculation template.
 * Errors are KDBizException with 1-based line and column.
 */
@SdkPublic
public class FormulaParseService {
    /**
     * Line terminator for the generated code. deleteLastChar also strips it before an else or
     * else-if is attached to the preceding block.
     */
    private static final char NEWLINE = '\n';
    /**
     * Key in the map returned by getParamExp. It holds the index of the last node of the parsed
     * argument, so the caller resumes at the next ',' or ')'.
     */
    private static final String ENDINDEX = "endIndex";
    /**
     * Key in the map returned by getParamExp. It holds the argument's expression: the single
     * expression, or a CalExpression when the argument has several parts.
     */
    private static final String EXPRESSIONFLAG = "expression";
    /**
     * Flag key set in getParamExp's result only when the argument is a single data-grade return
     * field. addParamsExpAndGetEndIndex then stores that argument as the grade's result expression
     * instead of as an ordinary parameter.
     */
    private static final String DATA_GRADE_RESULT_FLAG = "dataGradeResult";
    /**
     * Prefix of the synthetic node text that stands in for a nested condition block inside its
     * parent block. The numeric suffix is the block's position in the parent's child list; for
     * example the second nested block is the prefix followed by 1.
     */
    private static final String CONDITION_EXP_PLACEHOLDER = "CONDITION_EXP_PLACEHOLDER_";
    /**
     * A temp variable name must be one or more characters from CJK ideographs U+4E00 to U+9FA5,
     * underscore, ASCII letters or digits. For example "total_1" matches and "a-b" does not.
     */
    private static final String JAVA_VARIABLE_REGULAR = "^[\\u4e00-\\u9fa5_a-zA-Z0-9]+$";

    /**
     * View-based entry point. It fills FormulaInfo from the form page cache, parses it, rewrites
     * it with unique keys and returns it without writing anything back to the formula object. Any
     * structural or type error surfaces as a KDBizException.
     */
    public final FormulaInfo parseFormula(DynamicObject formula, long formulaId, IFormView view) {
        // Subclasses can override getFormulaInfo to supply their own FormulaInfo instance; a new
        // one is created per call.
        FormulaInfo formulaInfo = getFormulaInfo();
        this.setFormulaInfo(formula, formulaId, formulaInfo, view);
        // parse fills FormulaInfo with nodes, unique keys and execute code, so it has to run
        // before the unique-key replacement that follows.
        this.parse(formulaInfo);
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
        // Same setup as the view variant, except that the lookup maps are built from the passed
        // lists and the function list of the business app, and the original code may be rebuilt
        // from the stored unique-code expression.
        setFormulaInfo(formula, formulaId, formulaInfo, bizAppNumber, treeNodeItems, resultItems, dataGradeItems, isParseByUniqueCodeExp);
        this.parse(formulaInfo);
        FormulaReplaceHelper.replaceToUniqueKey(formulaInfo);
        // Writes the parse results back into the same DynamicObject, which is then returned. No
        // save happens here.
        setFormulaParseValue(formulaInfo, formula);
        return formula;
    }

    private void setFormulaInfo(DynamicObject formula, long formulaId, FormulaInfo formulaInfo, String bizAppNumber,
                                List<TreeNodeItem> treeNodeItems, List<ResultItem> resultItems,
                                List<TreeNodeItem> dataGradeItems, boolean isParseByUniqueCodeExp) throws KDBizException {
        // The ID is stored as text because the generated code embeds it as a string literal and,
        // for proration formulas, uses it as the result key.
        formulaInfo.setId(String.valueOf(formulaId));
        formulaInfo.setName(formula.getString("name"));
        // The localized display name of the resultitem property is used only inside error
        // messages, so they name the field as the user sees it.
        IDataEntityProperty property = formula.getDataEntityType().getProperties().get("resultitem");
        String resultItemPropertyName = property.getDisplayName().getLocaleValue();
        formulaInfo.setResultItemPropertyName(resultItemPropertyName);
        // The maps must be loaded first, because rebuilding the original code from unique codes
        // below reads fcMap.
        setFormulaMapData(formulaInfo, bizAppNumber, treeNodeItems, resultItems, dataGradeItems);

        DynamicObject resultItemObj = formula.getDynamicObject("resultitem");
        // The missing-result-item check comes before any field of the result item is read.
        if (Objects.isNull(resultItemObj)) {
            throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("%1$s为空，请选择指定的%1$s。", "FormulaParseService_50", "hrmp-hbp-business", new Object[0]), resultItemPropertyName));
        }

        if (isParseByUniqueCodeExp) {
            // The stored unique-code expression is converted back to display names and
            // reformatted, so parsing works on display text whatever names the items currently
            // have.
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
        // Only the exact string "1" marks a proration item; any other value, including null, gives
        // false.
        item.setCalProportionItem("1".equals(resultItemObj.getString("issubsectionitem")));
        item.setDataLength(resultItemObj.getInt("datalength"));
        item.setScale(resultItemObj.getInt("scale"));
        formulaInfo.setResultItem(item);
        formulaInfo.setProrateItemFormula(item.isCalProportionItem());
        Map<String, ResultItem> resultItemMap = formulaInfo.getResultItemMap();
        // The result map is keyed by item category plus name through getItemMapKey, the same key
        // built in setFormulaMapData.
        ResultItem findResultItem = resultItemMap.get(FormulaUtils.getItemMapKey(item.getItemCategory(), resultItemName));
        // An item missing from the result map is tolerated only for proration formulas; in every
        // other case the formula is rejected and the message names the item.
        if (Objects.isNull(findResultItem) && !formulaInfo.isProrateItemFormula()) {
            String msg = ResManager.loadKDString("%1$s“%2$s”无法使用，请检查审核状态，或是否已被删除。", "FormulaParseService_0", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(String.format(Locale.ROOT,
                    msg,
                    resultItemPropertyName,
                    resultItemName));
        }
    }

    /**
     * Builds every lookup map keyed by getItemMapKey(category, name), and a later element replaces
     * an earlier one on a duplicate key. A null or empty list leaves that map unset. The union of
     * all item categories is stored so that parse can pass it to the splitter.
     */
    private void setFormulaMapData(FormulaInfo formulaInfo, String bizAppNumber, List<TreeNodeItem> treeNodeItems, List<ResultItem> resultItems, List<TreeNodeItem> dataGradeItems) {
        Set<String> itemCategorySet = Sets.newHashSetWithExpectedSize(16);
        // When the helper returns an empty Optional, fcMap stays unset and the categories of
        // functions are not added.
        FormulaDataServiceHelper.getFuncList(bizAppNumber, null, null).ifPresent((funcList) -> {
            Map<String, FunctionItem> fcMap = funcList.stream().filter((func) -> {
                return func instanceof FunctionItem;
            }).map((func) -> {
                return (FunctionItem)func;
            }).collect(Collectors.toMap((func) -> {
                return FormulaUtils.getItemMapKey(func.getItemCategory(), func.getName());
            }, (func) -> {
                return func;
            }, (v1, v2) -> {
                return v2;
            }));
            formulaInfo.setFcMap(fcMap);
            itemCategorySet.addAll(FormulaUtils.getItemCategorySet(funcList));
        });
        if (treeNodeItems != null && treeNodeItems.size() > 0) {
            // Only CalItem instances are kept from the tree nodes; other node kinds are dropped by
            // the instanceof filter.
            Map<String, CalItem> calItemMap = treeNodeItems.stream().filter((item) -> {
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
            // Indexes base-data items that have an entity number, keyed by that entity number.
            // When two items share one entity, the later item wins.
            formulaInfo.setEntityNumberBaseDataCalItemMap(calItemMap.values().stream().filter(item -> HRStringUtils.isNotEmpty(item.getEntityNumber())).filter(item -> CalItemTypeEnum.BASE_DATA == item.getItemType()).collect(Collectors.toMap(CalItem::getEntityNumber, item -> item, (item1, item2) -> item2)));
            // Builds the index from the display text of an enum option to the items that offer it,
            // using the full CalItem map built just above.
            formulaInfo.setEnumValueToCalItemMap(this.getEnumShowValueToCalItemMap(calItemMap.values()));
            itemCategorySet.addAll(FormulaUtils.getItemCategorySet(treeNodeItems));
        }

        if (dataGradeItems != null && dataGradeItems.size() > 0) {
            Map<String, DataGradeItem> dataGradeMap = dataGradeItems.stream().filter((dataGrade) -> {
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
            // Unlike the other lists, result items are not filtered by type before being
            // collected.
            Map<String, ResultItem> resultMap = resultItems.stream().collect(Collectors.toMap((resultItem) -> {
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

    private String getOriginalExpByUniqueCodeExp(DynamicObject formula, FormulaInfo formulaInfo, Collection<FunctionItem> functionItems, List<TreeNodeItem> treeNodeItems, List<TreeNodeItem> dataGradeItems) {
        // Reads the stored unique-code form and splits it without an item-category set, because
        // only unique codes appear in it.
        String uniqueCodeExp = formula.getString("uniquecodeexp");
        FormulaSplitHelper splitHelper = new FormulaSplitHelper();
        List<OriginalNode> splitNodes = splitHelper.getOriginalNodes(uniqueCodeExp, null);
        // Maps each unique code to its display name across functions, data grades and tree items;
        // transfer then substitutes the names node by node.
        Map<String, String> uniqueCodeDisplayNameMap = FormulaReplaceHelper.getUniqueCodeToDisplayNameMap(formula, functionItems, dataGradeItems, treeNodeItems);
        return FormulaFormatService.formatFormulaExp(FormulaReplaceHelper.transfer(splitNodes, uniqueCodeDisplayNameMap), formulaInfo);
    }
    private void setFormulaParseValue(FormulaInfo formulaInfo, DynamicObject formula) {
        // Reads values filled by parse and replaceToUniqueKey, so this method only works after
        // both have run.
        formula.set("executeexp", formulaInfo.getExecuteCode());
        formula.set("uniquecodeexp", formulaInfo.getUniqueKeyCode());
        formula.set("originalexp", formulaInfo.getOriginalCode());
        // The formula is marked as no longer a draft once parsing has succeeded.
        formula.set("isdraft", false);
        // Each dependency set was filled during parsing (for example by addUniqueCodeByItemType
        // and addFcUniqueCode) and is stored as one comma-joined string.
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
        // The data type is stored by enum constant name rather than by alias.
        formula.set("resultitemdatatype", formulaInfo.getResultItem().getDataType().name());
        formula.set("resultitemdatalength", formulaInfo.getResultItem().getDataLength());
        formula.set("resultitemscale", formulaInfo.getResultItem().getScale());
    }

    private void setFormulaInfo(DynamicObject formula, long formulaId,
                                FormulaInfo formulaInfo, IFormView view) throws KDBizException {
        formulaInfo.setId(String.valueOf(formulaId));
        formulaInfo.setName(formula.getString("name"));
        // The resultitem control is assumed to be a BasedataEdit; its property supplies the
        // display name used in error messages.
        BasedataEdit control = (BasedataEdit) view.getControl("resultitem");
        String resultItemPropertyName = control.getProperty().getDisplayName().getLocaleValue();
        formulaInfo.setResultItemPropertyName(resultItemPropertyName);
        formulaInfo.setOriginalCode(formula.getString("originalexp"));
        // Every lookup map comes from page-cache entries under fixed keys. Those entries must have
        // been filled earlier for the same view.
        Map<String, FunctionItem> fcMap = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view, "formula_fuc_map_cache_key", FunctionItem.class);
        formulaInfo.setFcMap(fcMap);
        Map<String, DataGradeItem> dataGradeMap = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view, "formula_data_grade_map_cache_key", DataGradeItem.class);
        formulaInfo.setDataGradeMap(dataGradeMap);
        Map<String, CalItem> calItemMap = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view, "formula_cal_item_map_cache_key", CalItem.class);
        formulaInfo.setCalItemMap(calItemMap);
        // Same entity-number index as in setFormulaMapData. Here calItemMap is used directly, so
        // the cache must return a map rather than null.
        formulaInfo.setEntityNumberBaseDataCalItemMap(calItemMap.values().stream().filter(item -> HRStringUtils.isNotEmpty(item.getEntityNumber())).filter(item -> CalItemTypeEnum.BASE_DATA == item.getItemType()).collect(Collectors.toMap(CalItem::getEntityNumber, item -> item, (item1, item2) -> item2)));
        formulaInfo.setEnumValueToCalItemMap(getEnumShowValueToCalItemMap(calItemMap.values()));
        Map<String, ResultItem> resultMap = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view, "formula_result_item_map_cache_key", ResultItem.class);
        formulaInfo.setResultItemMap(resultMap);
        // Copies the cached list into a set, because the splitter takes the category set.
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
        // The subclass hook runs last, so it sees a fully filled and validated FormulaInfo. The
        // list-based setFormulaInfo does not call it.
        childSetFormulaInfo(formula, formulaInfo, view);
    }

    private Map<String, List<CalItem>> getEnumShowValueToCalItemMap(Collection<CalItem> calItems) {
        // A null collection returns this empty map.
        Map<String, List<CalItem>> map = Maps.newHashMapWithExpectedSize(16);
        if (calItems == null) {
            return map;
        }
        // Only ENUM items that have both an entity number and a property field can be resolved
        // against metadata.
        List<CalItem> enumItems = calItems.stream().filter(item ->CalItemTypeEnum.ENUM == item.getItemType())
                .filter(item -> HRStringUtils.isNotEmpty(item.getEntityNumber()))
                .filter(item -> HRStringUtils.isNotEmpty(item.getPropertyField())).collect(Collectors.toList());
        for (CalItem item : enumItems) {
            // Entity metadata is fetched once per enum item, and the item's property field must be
            // a combo property.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(item.getEntityNumber());
            DynamicProperty property = entityType.getProperty(item.getPropertyField());
            if (property instanceof ComboProp) {
                ComboProp prop = (ComboProp) property;
                List<ValueMapItem> comboItems = prop.getComboItems();
                for (ValueMapItem valueMapItem : comboItems) {
                    // Options are keyed by SelectItem.getShowKey of the localized name. This is
                    // the same form that getEnumOrStrExpression compares quoted node text against.
                    String showKey = SelectItem.getShowKey(valueMapItem.getName().getLocaleValue());

                    // putIfAbsent followed by computeIfPresent always appends the item. Several
                    // enum items can share one display key, so each key maps to every CalItem
                    // offering that option. Two items with an option shown as the same text both
                    // land in one list.
                    map.putIfAbsent(showKey, new ArrayList<>(10));

                    map.computeIfPresent(showKey, (key, list) -> {
                        list.add(item);
                        return list;
                    });

                }
            } else {
                // An ENUM item whose field is not a combo property stops parsing with the field
                // and entity named.
                throw new KDBizException(MessageFormat.format("{0} is not a enum field in metadata {1}", item.getPropertyField(), item.getEntityNumber()));
            }
        }
        return map;
    }

	/**
	 * 拆分当前条件表达式的所有条件关键字
	 * 
	 * @param nodes 公式节点
	 * @param isOutermost 是否为最外层的if表达式，true表示是，false表示不是，如果不是指的是IF...THEN...ELSE
	 * @return 条件表达式集合
	 */
	private List<ConditionExpression> getConditionExpressionList(List<OriginalNode> nodes, boolean isOutermost) {
		// Counts the IF/WHILE blocks opened at this level and not yet closed. A non-outermost call
		// uses it to tell its own keywords from those of the enclosing level.
		int complexIndex = 0;
		List<ConditionExpression> conditionExpressionList = new ArrayList<>(10);
		Map<String, ConditionEnum> conditionKeyMap = FormulaUtils.getConditionMap();
		// cur collects plain nodes; a null node marks a block that is not a keyword block. Example
		// for "IF a > 1 THEN result = 1 ENDIF" at the outermost level: IF opens a block holding a,
		// > and 1; THEN recurses on the rest; ENDIF closes the block.
		ConditionExpression cur = new ConditionExpression(null);
		int index = 0;
		while (index < nodes.size()) {
			OriginalNode node = nodes.get(index);
			ConditionEnum conditionEnum = conditionKeyMap.get(node.getNodeText());
			if (null != conditionEnum) {
				if (ConditionEnum.ENDIF == conditionEnum || ConditionEnum.END_WHILE == conditionEnum || ConditionEnum.ELSEIF == conditionEnum) {
					// Before a keyword is handled, a pending plain block with content is flushed
					// to the list so that it keeps its place.
					if (!CollectionUtils.isEmpty(cur.getExpressions()) && Objects.isNull(cur.getNode())) {
						conditionExpressionList.add(cur);
					}
					// The keyword is consumed here only when it closes or continues a block opened
					// at this level, or when this is the outermost call. Otherwise it belongs to
					// the caller, so the loop breaks and the caller resumes at this node.
					if (complexIndex != 0 || isOutermost) {
						cur = new ConditionExpression(node);
						cur.setConditionEnum(conditionEnum);
						conditionExpressionList.add(cur);
						if (ConditionEnum.ENDIF == conditionEnum || ConditionEnum.END_WHILE == conditionEnum) {
							// After ENDIF or END_WHILE a new plain block starts. After ELSEIF, cur
							// stays on the ELSEIF block so that its condition nodes are collected
							// into it.
							cur = new ConditionExpression(null);
							--complexIndex;
						}
						++index;
						continue;
					} else {
						break;
					}
				} else if (ConditionEnum.THEN == conditionEnum || ConditionEnum.ELSE == conditionEnum) {
					if (!CollectionUtils.isEmpty(cur.getExpressions()) && Objects.isNull(cur.getNode())) {
						conditionExpressionList.add(cur);
					}
					if (complexIndex != 0 || isOutermost) {
						// THEN and ELSE bodies are parsed by a recursive call on the remaining
						// nodes. That call returns at the first keyword that ends the body at its
						// own level.
						List<OriginalNode> nodeList = nodes.stream().skip(index + 1).collect(Collectors.toList());
						cur = new ConditionExpression(node);
						cur.setConditionEnum(conditionEnum);
						List<ConditionExpression> childConditionExpressionList = getConditionExpressionList(nodeList, false);
						// 下一个解析的节点位置=子条件表达式的非条件关键字节点数量+条件关键字节点数量+1，+1为当前的THEN/ELSE节点
						index = index + getExpressionNodesCount(childConditionExpressionList)
								+ getCurrentConditionExpressionNodesCount(childConditionExpressionList) + 1;
						// In the example, the child call returns one plain block of three nodes,
						// so index moves from THEN (4) to 4+3+0+1 = 8, the ENDIF. The plain nodes
						// are then merged into the THEN block.
						childConditionExpressionList = getActualChildAndSetExpressions(cur, childConditionExpressionList);
						cur.setChildConditionExpressions(childConditionExpressionList);
						conditionExpressionList.add(cur);
						continue;
					} else {
						break;
					}
				} else {
					if (!CollectionUtils.isEmpty(cur.getExpressions()) && Objects.isNull(cur.getNode())) {
						conditionExpressionList.add(cur);
					}
					// IF and WHILE increase the open count. Other keywords reaching this branch
					// only start a new keyword block.
					if (ConditionEnum.IF == conditionEnum || ConditionEnum.WHILE == conditionEnum) {
						++complexIndex;
					}
					cur = new ConditionExpression(node);
					cur.setConditionEnum(conditionEnum);
					conditionExpressionList.add(cur);
				}
			} else {
				cur.addExpression(node);
			}
			// A result keyword marks the whole current block, so that quoted strings in it are
			// later resolved against the result item.
			if (isResultKey(node.getNodeText())) {
				cur.setIsResult(Boolean.TRUE);
			}
			++index;
		}
		// Only the outermost call flushes the trailing plain block, because nested calls flush
		// before they break.
		if (isOutermost && !CollectionUtils.isEmpty(cur.getExpressions()) && Objects.isNull(cur.getNode())) {
			conditionExpressionList.add(cur);
		}
		return conditionExpressionList;
	}

	/**
	 * 仅返回子条件表达式的所有非条件表达式节点数量
	 * 
	 * @param conditionExpressionList 子条件表达式集合
	 * @return 子条件表达式的所有非条件表达式节点数量
	 */
	private int getExpressionNodesCount(List<ConditionExpression> conditionExpressionList) {
		// Adds up the sizes of the expression lists at this level and, recursively, at every
		// nested level. The result feeds the skip distance after a THEN or ELSE.
		if (CollectionUtils.isEmpty(conditionExpressionList)) {
			return 0;
		}
		int childConditionNodesCount = conditionExpressionList.stream().filter(exp -> !CollectionUtils.isEmpty(exp.getChildConditionExpressions()))
				.mapToInt((exp) -> getExpressionNodesCount(exp.getChildConditionExpressions())).sum();
		return childConditionNodesCount + conditionExpressionList.stream().mapToInt(exp -> exp.getExpressions().size()).sum();
	}

	/**
	 * 仅返回当前层带条件关键字节点的条件表达式数量
	 * 
	 * @param conditionExpressionList 子条件表达式集合
	 * @return 带条件关键字节点的条件表达式数量
	 */
	private int getCurrentConditionExpressionNodesCount(List<ConditionExpression> conditionExpressionList) {
		// Counts only the keyword blocks at this level; nested levels are not counted.
		if (CollectionUtils.isEmpty(conditionExpressionList)) {
			return 0;
		}
		return (int) conditionExpressionList.stream().filter(exp -> Objects.nonNull(exp.getNode())).count();
	}

	/**
	 * 将子条件表达式中的非条件表达式并入父条件表达式，带条件关键字的子条件表达式
	 * 在父条件表达式中以占位符 CONDITION_EXP_PLACEHOLDER_index 引用
	 * 
	 * @param cur 当前条件表达式，即其子条件表达式的父条件表达式
	 * @param childConditionExpressionList 子条件表达式集合
	 * @return 带条件关键字节点的子条件表达式集合
	 */
	private List<ConditionExpression> getActualChildAndSetExpressions(ConditionExpression cur, List<ConditionExpression> childConditionExpressionList) {
		// index counts only keyword children, so placeholder N refers to element N of the filtered
		// list that is returned. For example, children [plain(2 nodes), IF, plain(1), ENDIF] give
		// the parent 2 nodes, placeholder 0, 1 node, placeholder 1, and the returned list is [IF,
		// ENDIF].
		if (!CollectionUtils.isEmpty(childConditionExpressionList)) {
			int index = 0;
			for (ConditionExpression childExp : childConditionExpressionList) {
				if (Objects.isNull(childExp.getNode())) {
					childExp.getExpressions().forEach(cur::addExpression);
				} else {
					OriginalNode placeholderNode = new OriginalNode();
					placeholderNode.setNodeText(CONDITION_EXP_PLACEHOLDER + index);
					cur.addExpression(placeholderNode);
					++index;
				}
			}
			return childConditionExpressionList.stream().filter(childExp -> Objects.nonNull(childExp.getNode())).collect(Collectors.toList());
		}
		// A null or empty child list is returned as it is.
		return childConditionExpressionList;
	}


	/**
	 * 批量解析表达式，每个List<OriginalNode>为一个表达式（行）
	 * 
	 * @param conditionExpression 条件表达式
	 * @param nodes 表达式（行）集合
	 * @param formula 公式中间对象
	 * @return 所有表达式（行）的构建结果
	 */
	public List<Expression> getExpression(ConditionExpression conditionExpression, List<OriginalNode> nodes, FormulaInfo formula) {
		// Each element of expressionLists becomes one expression of the result. A placeholder
		// block is appended as soon as it is met, whereas the row's collected expressions are
		// appended once, after its last node.
		List<List<Expression>> expressionLists = new ArrayList<>(10);
		// One cursor serves the whole row, and every branch below advances it by the number of
		// nodes it consumed.
		LoopIndex loopIndex = new LoopIndex(nodes, 0);
		while (loopIndex.getCurrIndex() < loopIndex.getLen()) {
			OriginalNode node = loopIndex.getOriginalNode();
			// The subclass hook sees each node, the whole row and the expressions built so far,
			// before the node is classified.
			checkDetailNode(node, nodes, loopIndex.getSubExpList(), formula);
			// The order of tests matters: function, data grade and custom item come before plain
			// calculation item, and quoted strings are tested before operators.
			if (FormulaUtils.isFunction(formula, node.getNodeText())) {
				addFunctionExpression(nodes, formula, null, loopIndex);
			} else if (FormulaUtils.isDataGrade(formula, node.getNodeText())) {
				addDataGradeExpression(nodes, formula, null, loopIndex);
			} else if (FormulaUtils.isCalCustomItem(formula, node.getNodeText())) {
				addCalCustomExpression(formula, null, CalItemParamsEnum.COMMON, loopIndex);
			} else if (FormulaUtils.isCalItem(formula, node.getNodeText())) {
				addCalExpression(formula, null, CalItemParamsEnum.COMMON, loopIndex);
			} else if (FormulaUtils.isTempVariable(formula, node.getNodeText())) {
				addTempVariableExpression(formula, null, loopIndex, node);
			} else if (FormulaUtils.isInvokeMethod(node.getNodeText())) {
				addInvokeMethodExpression(null, loopIndex, node);
			} else if (FormulaUtils.isString(node.getNodeText())) {
				// 字符串节点：按上下文解析为下拉项、日期或字符串表达式
				boolean isResult = Objects.nonNull(conditionExpression) && conditionExpression.getIsResult();
				// When the block is marked as a result, a quoted string is resolved against the
				// result item instead of a nearby item.
				Expression expression = getSelectOrDateOrStrExpression(nodes, formula, loopIndex.currIndex, loopIndex.getSubExpList(), null, null, isResult);
				addSimpleNotOperatorExpression(null, loopIndex, node, expression);
			} else if (FormulaUtils.isOperation(node.getNodeText()) && !isAssignmentKey(node.getNodeText())) {
				addSimpleOperatorExpression(formula, conditionExpression, null, loopIndex, node);
			} else if (FormulaUtils.isInteger(node.getNodeText())) {
				// The range check considers a minus directly in front, so a value such as
				// -2147483648 is accepted.
				checkIntegerValue(loopIndex.getCurrIndex(), nodes, node);
				addSimpleNotOperatorExpression(null, loopIndex, node, new IntExpression(node));
			} else if (FormulaUtils.isNumber(node.getNodeText())) {
				addSimpleNotOperatorExpression(null, loopIndex, node, new NumExpression(node));
			} else if (FormulaUtils.isBoolean(node.getNodeText())) {
				addSimpleNotOperatorExpression(null, loopIndex, node, new BooleanExpression(node));
			} else if (isChildConditionKey(node.getNodeText())) {
				addChildConditionExpression(conditionExpression, expressionLists, loopIndex, node);
			} else if (FormulaUtils.isExit(node.getNodeText())) {
				addSimpleNotOperatorExpression(null, loopIndex, node, new ExitExpression(node));
			} else if (FormulaUtils.isNullType(node.getNodeText())) {
				addSimpleNotOperatorExpression(null, loopIndex, node, new NullExpression(node));
			} else if (isExportKey(node.getNodeText())) {
				addExportExpression(nodes, formula, loopIndex);
			} else if (FormulaUtils.isDataType(node.getNodeText())) {
				addDataTypeExpression(nodes, formula, loopIndex, node);
			} else if (FormulaUtils.isArrayIndex(node, formula)) {
				addArrayExpression(loopIndex, node);
			} else {
				// Any node that no branch recognises stops parsing, with a 1-based line and
				// column.
				String message = ResManager.loadKDString("第{0}行，第{1}列，存在未定义的关键字[{2}]。", "FormulaParseService_1",
						"hrmp-hbp-business", new Object[0]);
				throw new KDBizException(MessageFormat.format(message,
						node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
			}
			// The row's collected expressions are appended only once the cursor reaches the end.
			if (loopIndex.getCurrIndex() == loopIndex.getLen() && loopIndex.getSubExpList().size() > 0) {
				expressionLists.add(loopIndex.getSubExpList());
			}
		}
		return addCalExpressionAndReturnCommonList(expressionLists);
	}

	/**
	 * 获取字符串表达式或者下拉项表达式
	 * 
	 * @param nodes 公式节点
	 * @param formula 公式中间对象
	 * @param currentIndex 当前节点所在下标
	 * @param entityNode 下拉项节点
	 * @param complexNode 复杂节点，不为空时直接作为字符串表达式
	 * @param isResult 是否按结果项判定
	 * @return 表达式
	 */
	private Expression getSelectOrStrExpression(List<OriginalNode> nodes, FormulaInfo formula, int currentIndex,
			OriginalNode entityNode, OriginalNode complexNode, boolean isResult) {
		// Same search as getSelectOrDateOrStrExpression, but without any date handling: the quoted
		// text becomes a selection or a plain string.
		OriginalNode node = nodes.get(currentIndex);
		// 复杂节点，直接作为字符串表达式
		if (Objects.nonNull(complexNode)) {
			return new StrExpression(node);
		}
		// 没有指定下拉项节点时，向前查找中间对象中存在的项
		if (Objects.isNull(entityNode) && !isResult) {
			int i = currentIndex;
			// Walks backward from the node just before the string and stops at the nearest node
			// that names an item.
			while (i >= 1) {
				OriginalNode preNode = nodes.get(i - 1);
				if (FormulaUtils.isItem(formula, preNode.getNodeText())) {
					entityNode = preNode;
					break;
				}
				i = i - 1;
			}
			// 如果前面没有找到，往后找两个关键字
			if (entityNode == null) {
				int nodesSize = nodes.size();
				// The forward search runs only when at least two nodes follow, and it checks just
				// those two.
				if (currentIndex + 2 < nodesSize) {
					int j = currentIndex;
					int tempIndex = 0;
					while (tempIndex < 2) {
						OriginalNode nextNode = nodes.get(j + 1);
						if (FormulaUtils.isItem(formula, nextNode.getNodeText())) {
							entityNode = nextNode;
							break;
						}
						j = j + 1;
						tempIndex++;
					}
				}
			}
		}
		if (Objects.isNull(entityNode) && !isResult) {
			return new StrExpression(node);
		}
		CalItem calItem;
		if (isResult) {
			calItem = formula.getResultItem();
		} else {
			// Items are looked up by the raw node text of the item node that was found.
			calItem = formula.getCalItemMap().get(entityNode.getNodeText());
		}
		if (calItem == null) {
			return new StrExpression(node);
		}
		if (CalItemTypeEnum.BASE_DATA == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
			// 获取基础资料实体及下拉项属性
			return getBaseDataOrStrExpression(node, calItem);
		} else if (CalItemTypeEnum.ENUM == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField()) ) {
			// 获取下拉项属性及值
			return getEnumOrStrExpression(node, calItem);
		} else {
			return new StrExpression(node);
		}
	}

	/**
	 * 获取字符串表达式或者下拉项表达式或者日期表达式，根据中间对象的数据类型来确定
	 * 
	 * @param nodes 公式节点
	 * @param formula 公式中间对象
	 * @param currentIndex 当前节点所在下标
	 * @param expressionList 当前行已解析的表达式
	 * @param entityNode 下拉项节点
	 * @param complexNode 复杂节点，不为空时只区分日期和字符串
	 * @param isResult 是否按结果项判定
	 * @return 表达式
	 */
	private Expression getSelectOrDateOrStrExpression(List<OriginalNode> nodes, FormulaInfo formula, int currentIndex,
			List<Expression> expressionList, OriginalNode entityNode, OriginalNode complexNode, boolean isResult) {
		// A quoted text resolves in this order: inside a function or grade it can only be a date,
		// a date-time or a string; otherwise a nearby item chooses a base-data or enum selection;
		// failing that, date-like text is judged by getDateOrStrExpression.
		OriginalNode node = nodes.get(currentIndex);
		// 复杂节点，直接作为字符串表达式，只针对日期处理
		if (Objects.nonNull(complexNode)) {
			// A text containing a colon is taken to carry a time and becomes a date-time;
			// otherwise it is a plain date.
			if (FormulaUtils.isDate(node.getNodeText())) {
				if (node.getNodeText().contains(":")) {
					// 带时间的日期
					node.setDataType(DataTypeEnum.DATETIME);
					return new DateTimeExpression(node);
				} else {
					// 纯日期
					node.setDataType(DataTypeEnum.DATE);
					return new DateExpression(node);
				}
			}
			return new StrExpression(node);
		}
		// 没有指定下拉项节点时，向前查找中间对象中存在的项
		if (Objects.isNull(entityNode) && !isResult) {
			int i = currentIndex;
			// Backward search: for nodes [item, =, "x"] with the string at index 2, index 1 is
			// checked first, then index 0, which is the item.
			while (i >= 1) {
				OriginalNode preNode = nodes.get(i - 1);
				if (FormulaUtils.isItem(formula, preNode.getNodeText())) {
					entityNode = preNode;
					break;
				}
				i = i - 1;
			}
			// 如果前面没有找到，往后找两个关键字
			if (entityNode == null) {
				int nodesSize = nodes.size();
				// Forward search: for ["x", =, item] with the string at 0, 0+2 < 3 holds, so index
				// 1 and then index 2 are checked. When the string is the second-to-last node, no
				// forward search runs.
				if (currentIndex + 2 < nodesSize) {
					int j = currentIndex;
					int tempIndex = 0;
					while (tempIndex < 2) {
						OriginalNode nextNode = nodes.get(j + 1);
						if (FormulaUtils.isItem(formula, nextNode.getNodeText())) {
							entityNode = nextNode;
							break;
						}
						j = j + 1;
						tempIndex++;
					}
				}
			}
		}
		if (Objects.isNull(entityNode) && !isResult) {
			// With no item nearby, only a date-like text gets date handling; anything else stays a
			// string.
			if (FormulaUtils.isDate(node.getNodeText())) {
				// 没有定位到下拉项才去查日期
				return getDateOrStrExpression(nodes, formula, currentIndex, expressionList, null, false);
			} else {
				return new StrExpression(node);
			}
		}
		CalItem calItem;
		if (isResult) {
			calItem = formula.getResultItem();
		} else {
			calItem = formula.getCalItemMap().get(entityNode.getNodeText());
		}
		// A node that passed isItem may still be missing from the calculation-item map, for
		// example when it names something other than a calculation item. Such a string falls back
		// to the date or string rule.
		if (calItem == null) {
			if (FormulaUtils.isDate(node.getNodeText())) {
				// 没有定位到下拉项才去查日期
				return getDateOrStrExpression(nodes, formula, currentIndex, expressionList, null, false);
			} else {
				return new StrExpression(node);
			}
		}

		// A base-data selection needs both the entity number and the property field; otherwise the
		// date or string rule applies.
		if (CalItemTypeEnum.BASE_DATA == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
			// 获取基础资料实体及下拉项属性
			return getBaseDataOrStrExpression(node, calItem);
		} else if (CalItemTypeEnum.ENUM == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField()) ) {
			// 获取下拉项属性及值
			return getEnumOrStrExpression(node, calItem);
		} else {
			if (FormulaUtils.isDate(node.getNodeText())) {
				// isResult is passed on here, so a result-item context decides the type by the
				// result item's data type.
				return getDateOrStrExpression(nodes, formula, currentIndex, expressionList, null, isResult);
			} else {
				return new StrExpression(node);
			}
		}
	}

	/**
	 * 分析当前字符串应该是日期字符串还是普通字符串
	 * 
	 * @param nodes 公式节点
	 * @param formula 公式中间对象
	 * @param currentIndex 当前节点所在下标
	 * @param expressionList 当前行已解析的表达式
	 * @param complexNode 复杂节点，不为空时直接作为日期表达式
	 * @param isResult 是否按结果项判定
	 * @return 表达式
	 */
	private Expression getDateOrStrExpression(List<OriginalNode> nodes, FormulaInfo formula, int currentIndex,
			List<Expression> expressionList, OriginalNode complexNode, boolean isResult) {
		// Decides between date, date-time and string in a fixed order: a complex context, the
		// result item's type, the expression two places back, the item two nodes ahead, and
		// finally the presence of a colon. The first rule that applies decides.
		OriginalNode node = nodes.get(currentIndex);
		// 复杂节点，直接作为日期表达式
		if (Objects.nonNull(complexNode)) {
			if (node.getNodeText().contains(":")) {
				// 带时间的日期
				node.setDataType(DataTypeEnum.DATETIME);
				return new DateTimeExpression(node);
			} else {
				// 纯日期
				node.setDataType(DataTypeEnum.DATE);
				return new DateExpression(node);
			}
		}
		// 结果项按其数据类型判定
		if (isResult) {
			// For a result context, TEXT gives a string, DATETIME gives a date-time, and every
			// other type gives a plain date.
			ResultItem calItem = formula.getResultItem();
			DataTypeEnum dataType = calItem.getDataType();
			if (DataTypeEnum.TEXT == dataType) {
				return new StrExpression(node);
			} else if (DataTypeEnum.DATETIME == dataType) {
				node.setDataType(DataTypeEnum.DATETIME);
				// 带时间的日期
				return new DateTimeExpression(node);
			} else {
				node.setDataType(DataTypeEnum.DATE);
				// 纯日期
				return new DateExpression(node);
			}
		}
		// 前面第二个表达式若为项表达式，按其数据类型判定
		int listSize = expressionList.size();
		// With at least two expressions already in the row, the one two places back is the left
		// operand of the operator just before the string.
		if ((listSize - 2 >= 0)) {
			Expression matchExpression = expressionList.get(listSize - 2);
			if (matchExpression instanceof AssExpression) {
				CalItem calItem = ((AssExpression) matchExpression).getCalItem();
				DataTypeEnum dataType;
				// The type of the bound item is preferred; an expression without an item (such as
				// a temp variable) uses its own data type.
				if (calItem != null) {
					dataType = calItem.getDataType();
				} else {
					AssExpression tempExpression = (AssExpression) matchExpression;
					dataType = tempExpression.getDataType();
				}
				if (DataTypeEnum.TEXT == dataType) {
					return new StrExpression(node);
				} else if (DataTypeEnum.DATETIME == dataType) {
					node.setDataType(DataTypeEnum.DATETIME);
					// 带时间的日期
					return new DateTimeExpression(node);
				} else {
					node.setDataType(DataTypeEnum.DATE);
					// 纯日期
					return new DateExpression(node);
				}
			}
		}
		// For ["x", >, item] with the string at index 0, index 2 holds the item whose data type
		// decides.
		if (currentIndex + 2 < nodes.size()) {
			OriginalNode nextNode = nodes.get(currentIndex + 2);
			if (FormulaUtils.isItem(formula, nextNode.getNodeText())) {
				CalItem calItem = formula.getCalItemMap().get(nextNode.getNodeText());
				DataTypeEnum dataType = calItem.getDataType();
				if (DataTypeEnum.TEXT == dataType) {
					return new StrExpression(node);
				} else if (DataTypeEnum.DATETIME == dataType) {
					node.setDataType(DataTypeEnum.DATETIME);
					// 带时间的日期
					return new DateTimeExpression(node);
				} else {
					node.setDataType(DataTypeEnum.DATE);
					// 纯日期
					return new DateExpression(node);
				}
			}
		}
		// 默认先当作日期
		if (node.getNodeText().contains(":")) {
			// 带时间的日期
			node.setDataType(DataTypeEnum.DATETIME);
			return new DateTimeExpression(node);
		} else {
			// 纯日期
			node.setDataType(DataTypeEnum.DATE);
			return new DateExpression(node);
		}
	}

	/**
	 * 获取基础资料表达式或者字符串表达式
	 * 
	 * @param node 基础资料节点
	 * @param calItem 基础资料项
	 * @return 表达式
	 */
	public static Expression getBaseDataOrStrExpression(OriginalNode node, CalItem calItem) {
		// Expects quoted node text: the first and last characters are removed. A single property
		// field takes the whole inner text as one value. Several comma-separated fields take the
		// inner text split at "_", for example fields "number,name" with text "A01_Sales" give the
		// values A01 and Sales.
		String entityNumber = calItem.getEntityNumber();
		String propertyField = calItem.getPropertyField();
		String[] propertyArr = propertyField.split(",");
		String[] conditonValues;
		if (propertyArr.length == 1) {
			// 不存在联合约束字段
			conditonValues = new String[] { node.getNodeText().substring(1, 1 + (node.getNodeText().length() - 2)) };
		} else {
			conditonValues = node.getNodeText().substring(1, 1 + (node.getNodeText().length() - 2)).split("_");
		}
		// When the number of values differs from the number of fields, the text stays a plain
		// string and no query is made.
		if (conditonValues.length != propertyArr.length) {
			return new StrExpression(node);
		}
		List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(conditonValues.length);
		for (int i = 0; i < conditonValues.length; i++) {
			// Each value is matched by equality against the field at the same position.
			qFilterList.add(new QFilter(propertyArr[i], "=", conditonValues[i]));
		}
		// 加入基础资料查询属性条件（如果存在则加入）
		QFilter[] qFilters = calItem.getqFilters();
		if (qFilters != null && qFilters.length > 0) {
			qFilterList.addAll(Arrays.asList(qFilters));
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
		// Queries at most one row, with the id and the property fields, using the item's own extra
		// filters and sort order; no match leaves the text a plain string.
		DynamicObject baseDataObject = helper.queryOriginalOne("id," + calItem.getPropertyField(),
				qFilterList.toArray(new QFilter[0]), calItem.getOrders());
		if (Objects.nonNull(baseDataObject)) {
			return new SelectItemExpression(node, SelectItem.getSelectItemByBaseData(calItem, baseDataObject));
		} else {
			return new StrExpression(node);
		}
	}

	/**
	 * Despite the name, this always returns a selection or throws. The node text is compared with
	 * the show key of each option's localized name, then of its stored value, and the first
	 * matching option wins.
	 */
	public static Expression getEnumOrStrExpression(OriginalNode node, CalItem calItem) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(calItem.getEntityNumber());
        DynamicProperty property = mainEntityType.getProperty(calItem.getPropertyField());
        if(property instanceof ComboProp) {
            ComboProp prop = (ComboProp) property;
            List<ValueMapItem> comboItems = prop.getComboItems();
            // A combo property without an option list is treated as a metadata error.
            if (comboItems == null) {
            	throw new KDBizException(MessageFormat.format("{0} is empty enum select in metadata {1}", calItem.getPropertyField(), calItem.getEntityNumber()));
            }
            ValueMapItem item = null;
            for (ValueMapItem valueMapItem : comboItems) {
            	String name = valueMapItem.getName().getLocaleValue();
                String value = valueMapItem.getValue();
                if(node.getNodeText().equals(SelectItem.getShowKey(name))
                        || node.getNodeText().equals(SelectItem.getShowKey(value))) {
                    item = valueMapItem;
                    break;
                }
            }
            // Quoted text that matches no option is an error naming the position and the
            // calculation item.
            if(item == null){
                throw new KDBizException(MessageFormat.format(ResManager.loadKDString(
                        "第{0}行，第{1}列，“{2}”在计算项目“{3}”的枚举选项中不存在。", "FormulaParseService_57", "hrmp-hbp-business", new Object[0]),
                        node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText(), calItem.getName()));
            }
            return new SelectItemExpression(node, SelectItem.getSelectItemByValueMapItem(calItem, item));
        }
        // An item whose field is not a combo property is rejected with the field and entity named.
        throw new KDBizException(MessageFormat.format("{0} is not a enum field in metadata {1}", calItem.getPropertyField(), calItem.getEntityNumber()));
	}

	/**
	 * 将各个表达式对象进行封装，并添加<code>CalExpression</code>
	 * @param expressionLists 表达式列表
	 * @return 返回公共的列表
	 */
	private List<Expression> addCalExpressionAndReturnCommonList(List<List<Expression>> expressionLists) {
		List<Expression> expresses = new ArrayList<>(expressionLists.size());
		for (List<Expression> expList : expressionLists) {
			Expression expression;
			// A single-expression row is passed through unwrapped; longer rows are wrapped in a
			// CalExpression that holds the whole sequence in order.
			if (expList.size() == 1) {
				expression = expList.get(0);
			} else {
				CalExpression calExp = new CalExpression();
				calExp.setParameter(expList);
				expression = calExp;
			}
			expresses.add(expression);
		}
		return expresses;
	}

	/**
	 * 添加数组索引表达式
	 * 
	 * @param loopIndex 解析表达式时需要的参数封装信息
	 * @param node
	 */
	private void addArrayExpression(LoopIndex loopIndex, OriginalNode node) {
		// An array index cannot open a row, because it needs an array expression before it.
		if (loopIndex.getCurrIndex() == 0) {
			String errorMsg = ResManager.loadKDString(
					"第{0}行，第{1}列，不能以数组索引“{2}”作为一行公式定义的开头。",
					"FormulaParseService_2",
					"hrmp-hbp-business");
			throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
		}

		// The expression just before the index must be an array-typed AssExpression.
		checkArrayIndexPreviousExpression(loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 1), node);
		ArrayIndexExpression arrayExpress = new ArrayIndexExpression(node);
		loopIndex.addExpressionInSubList(arrayExpress);
		loopIndex.addCurrentIndex();
	}

	/**
	 * 处理数据类型节点
	 * 
	 * @param nodes
	 * @param formula
	 * @param loopIndex 解析表达式时需要的参数封装信息
	 * @param node
	 */
	private void addDataTypeExpression(List<OriginalNode> nodes, 
			FormulaInfo formula,
			LoopIndex loopIndex, OriginalNode node) {
	    // A data-type keyword adds no expression. It is recorded as assType for the adjacency
	    // check and kept as tempNode, so that the following "=" can take its place as the
	    // assignment node.
	    String assType = "assType";
		loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(),
		        assType, node));
		loopIndex.addCurrentIndex();
		loopIndex.setTempNode(node);
	}

	/**
	 * 
	 * 添加子条件的表达式
	 * 
	 * @param conditionExpression
	 * @param expressionLists
	 * @param loopIndex 解析表达式时需要的参数封装信息
	 * @param node
	 */
	private void addChildConditionExpression(ConditionExpression conditionExpression,
			List<List<Expression>> expressionLists, LoopIndex loopIndex, OriginalNode node) {
		List<ConditionExpression> childConditionExpressions = conditionExpression.getChildConditionExpressions();

		// The numeric suffix of the placeholder text is the index into this block's keyword
		// children.
		int index = Integer.parseInt(node.getNodeText().replace(CONDITION_EXP_PLACEHOLDER, ""));
		// An index outside the child list is reported as a failed parse of a complex condition.
		if (childConditionExpressions.size() <= index) {
			String errorMsg = ResManager.loadKDString("复杂条件表达式解析失败。", "FormulaParseService_4", "hrmp-hbp-business");
			throw new KDBizException(errorMsg);
		}

		List<Expression> childConditionKey = new ArrayList<>(1);
		childConditionKey.add(childConditionExpressions.get(index));

		// The nested block becomes a separate one-element row and leaves previousType untouched.
		expressionLists.add(childConditionKey);

		loopIndex.addCurrentIndex();
	}

	/**
	 * 
	 * 添加输出表达式
	 * 
	 * @param nodes
	 * @param formula
	 * @param loopIndex
	 */
	private void addExportExpression(List<OriginalNode> nodes, FormulaInfo formula, LoopIndex loopIndex) {
		OriginalNode exportNode = loopIndex.getOriginalNode();
		String otherType = "otherType";
		// An export statement counts as an operand for the adjacency check.
		loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), otherType, exportNode));
		int currIndex = loopIndex.getCurrIndex();
		int nextIndex = currIndex+1;
		// An export keyword that is the last node of the row has no item to export.
		if (nextIndex >= nodes.size()) {
			String errorMsg = ResManager.loadKDString(
					"第{0}行，第{1}列，输出语句必须满足格式：“{2} 计算项目”，输出多个计算项目则通过逗号对计算项目进行分割。",
					"FormulaParseService_64",
					"hrmp-hbp-business");
			throw new KDBizException(MessageFormat.format(errorMsg, exportNode.getLineIndex() + 1, exportNode.getStartColumnIndex() + 1, exportNode.getNodeText()));
		}
		exportNode.setKeyType(ExpressionNodeTypeEnum.EXPORT);
		exportNode.setUniqueKey(FormulaKeyEnum.EXPORT.getAlias());
		ExportExpression exportExpression = new ExportExpression(exportNode);

		// 计算项目与逗号交替出现
		boolean checkItem = true;
		OriginalNode nextNode;
		// Consumes the rest of the row, alternating between items and commas. For example "export
		// A , B" is accepted, while "export A B" fails at B.
		for (; nextIndex < nodes.size(); nextIndex++) {
			nextNode = nodes.get(nextIndex);
			if (checkItem) {
				try {
					// Exported items are recorded as COMMON dependencies. A lookup failure is
					// reported at the export keyword with the format message instead of the item
					// message.
					checkItemAndAddItemExpression(nextNode, formula, exportExpression.getExportItems(),
							CalItemParamsEnum.COMMON);
					checkItem = false;
				} catch (KDBizException exception) {
					String errorMsg = ResManager.loadKDString(
							"第{0}行，第{1}列，输出语句必须满足格式：“{2} 计算项目”，输出多个计算项目则通过逗号对计算项目进行分割。",
							"FormulaParseService_64",
							"hrmp-hbp-business");
					throw new KDBizException(MessageFormat.format(errorMsg, exportNode.getLineIndex() + 1, exportNode.getStartColumnIndex() + 1, exportNode.getNodeText()));
				}
			} else {
				if (!",".equals(nextNode.getNodeText())) {
					String errorMsg = ResManager.loadKDString(
							"第{0}行，第{1}列，“{2}”后面多个计算元素使用英文逗号进行分割。",
							"FormulaParseService_63",
							"hrmp-hbp-business");
					throw new KDBizException(MessageFormat.format(errorMsg, exportNode.getLineIndex() + 1, exportNode.getStartColumnIndex() + 1, exportNode.getNodeText()));
				}
				checkItem = true;
			}
		}
		// A trailing comma leaves the statement without its last item.
		if (checkItem) {
			String errorMsg = ResManager.loadKDString(
					"第{0}行，第{1}列，输出语句必须满足格式：“{2} 计算项目”，输出多个计算项目则通过逗号对计算项目进行分割。",
					"FormulaParseService_64",
					"hrmp-hbp-business");
			throw new KDBizException(MessageFormat.format(errorMsg, exportNode.getLineIndex() + 1, exportNode.getStartColumnIndex() + 1, exportNode.getNodeText()));
		}
		loopIndex.addExpressionInSubList(exportExpression);
		// The cursor is moved to the end of the row, so nothing may follow an export in the same
		// row.
		loopIndex.setCurrIndex(nextIndex);
	}

	/**
	 * 校验计算项目是否存在，并添加赋值表达式
	 * 
	 * @param node
	 * @param formula
	 * @param expressionList
	 * @param paramType
	 * @throws KDBizException
	 */
	private void checkAssItemAndAddAssExpression(OriginalNode node, FormulaInfo formula, List<Expression> expressionList, CalItemParamsEnum paramType) throws KDBizException {
		// Used for custom items. It builds an AssExpression and records the dependency as well.
		String nodeText = node.getNodeText();
		CalItem calItem = getCalItem(formula, nodeText);

		if (null == calItem) {
			throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，计算项目“{2}”不存在。", "FormulaParseService_6", "hrmp-hbp-business"),
					node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText));
		}

		List<OriginalNode> originalKeys = formula.getOriginalKeys();
		AssExpression assExpression;
		if (originalKeys != null) {
			// When the most recent recorded original key carries the RESULT code, the expression
			// is typed as a result assignment.
			OriginalNode lastKey = originalKeys.get(originalKeys.size() - 1);
			if (FormulaKeyEnum.RESULT.getCode().equals(lastKey.getUniqueKey())) {
				assExpression = new AssExpression(ExpressionNodeTypeEnum.RESULT, node);
			} else {
				assExpression = new AssExpression(node);
			}
		} else {
			assExpression = new AssExpression(node);
		}
		assExpression.setCalItem(calItem);
		assExpression.setItemType(calItem.getItemCategory());

		expressionList.add(assExpression);
		// The dependency is filed by the item's kind and the parsing context; see
		// addUniqueCodeByItemType.
		addUniqueCodeByItemType(calItem, formula, paramType);
	}

	/**
	 * Despite the name, this adds no expression. It validates the name after a data-type keyword
	 * and registers the variable under getTempVariableCode(name) with that data type.
	 */
	private void checkAssTempVariableDefineAndAddAssExpression(OriginalNode node, OriginalNode afterNode,
			FormulaInfo formula) throws KDBizException {
		final Pattern pattern = Pattern.compile(JAVA_VARIABLE_REGULAR);
		String afterNodeText = afterNode.getNodeText();
		// Names of calculation items, custom items, functions and data grades are rejected first,
		// so these get their own message before the character check.
		if(FormulaUtils.isCalItem(formula, afterNodeText) || FormulaUtils.isCalCustomItem(formula, afterNodeText)
			|| FormulaUtils.isFunction(formula, afterNodeText)
			|| FormulaUtils.isDataGrade(formula, afterNodeText)){
			throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，“{2}”“变量名涉及计算元素，请修改。", "FormulaParseService_62", "hrmp-hbp-business"),
					afterNode.getLineIndex() + 1, afterNode.getStartColumnIndex() + 1, afterNodeText));
		}
		if(!pattern.matcher(afterNodeText).matches()){
			throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，“{2}”变量名命名不规范，只支持英文、中文以及下划线。", "FormulaParseService_7", "hrmp-hbp-business"),
					afterNode.getLineIndex() + 1, afterNode.getStartColumnIndex() + 1, afterNodeText));
		}
		// Operators, placeholders, data-type words and formula keywords are not allowed as names.
		if (FormulaUtils.isOperation(afterNodeText) || isChildConditionKey(afterNodeText)
				|| FormulaUtils.isDataType(afterNodeText) || FormulaUtils.isFormulaKey(afterNodeText)) {
			throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，“{2}”变量名涉及部分关键字，请修改。", "FormulaParseService_8", "hrmp-hbp-business"),
					afterNode.getLineIndex() + 1, afterNode.getStartColumnIndex() + 1, afterNodeText));
		} else {
			String nodeText = node.getNodeText();
			DataTypeEnum typeEnum = FormulaUtils.getDataTypeMap().get(nodeText);
			OriginalNode tempVariableNode = formula.getTempVariableMap()
					.get(FormulaUtils.getTempVariableCode(afterNodeText));
			// Declaring the same name again is allowed only with the same data type; a different
			// type is an error.
			if (Objects.nonNull(tempVariableNode) && tempVariableNode.getDataType() != typeEnum) {
				throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，[{2}]变量重复声明，并且赋值类型不一致，请修改。", "FormulaParseService_9", "hrmp-hbp-business"),
						afterNode.getLineIndex() + 1, afterNode.getStartColumnIndex() + 1, afterNodeText));
			}
			afterNode.setUniqueKey(FormulaUtils.getTempVariableCode(afterNodeText));
			afterNode.setDataType(typeEnum);
			formula.addTempVariable(FormulaUtils.getTempVariableCode(afterNodeText), afterNode);
		}
	}

	/**
	 * 判断赋值的临时变量在公式中是否已经提前定义
	 * 
	 * @param node
	 * @param formula
	 * @param expressionList
	 * @throws KDBizException
	 */
	private void checkAssTempVariableAndAddAssExpression(OriginalNode node, FormulaInfo formula,
			List<Expression> expressionList) throws KDBizException {

		// Precondition: the variable was registered earlier, because its data type comes from the
		// registered declaration node.
		String nodeText = node.getNodeText();
		OriginalNode tempVariableNode = formula.getTempVariableMap()
				.get(FormulaUtils.getTempVariableCode(nodeText));
		node.setUniqueKey(FormulaUtils.getTempVariableCode(nodeText));
		node.setDataType(tempVariableNode.getDataType());

		AssExpression assExpression;
		List<OriginalNode> originalKeys = formula.getOriginalKeys();
		if (originalKeys != null) {
			OriginalNode lastKey = originalKeys.get(originalKeys.size() - 1);
			// Same RESULT check as for custom items: after a result key, the expression is typed
			// as a result assignment.
			if (FormulaKeyEnum.RESULT.getCode().equals(lastKey.getUniqueKey())) {
				assExpression = new AssExpression(ExpressionNodeTypeEnum.RESULT, node, tempVariableNode.getDataType());
			} else {
				assExpression = new AssExpression(node, tempVariableNode.getDataType());
			}
		} else {
			assExpression = new AssExpression(node, tempVariableNode.getDataType());
		}

		expressionList.add(assExpression);
	}

	/**
	 * 校验计算项目是否存在，并添加计算项目表达式
	 * 
	 * @param node
	 * @param formula
	 * @param expressionList
	 * @param paramType
	 * @throws KDBizException
	 */
	private void checkItemAndAddItemExpression(OriginalNode node, FormulaInfo formula, List<Expression> expressionList, CalItemParamsEnum paramType) throws KDBizException {
		// Looks the item up by raw node text. The node then takes the item's unique code as its
		// key, which the unique-key output and the dependency fields rely on.
		String nodeText = node.getNodeText();
		CalItem calItem = getCalItem(formula, nodeText);

		if (null == calItem) {
			throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，计算项目“{2}”不存在。", "FormulaParseService_6", "hrmp-hbp-business"),
					node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText));
		}

		node.setUniqueKey(calItem.getUniqueCode());
		ItemExpression itemExpression = new ItemExpression(node);
		itemExpression.setCalItem(calItem);
		itemExpression.setItemType(calItem.getItemCategory());

		expressionList.add(itemExpression);
		addUniqueCodeByItemType(calItem, formula, paramType);
	}

	/**
	 * Custom items always go to the custom set and map, whatever the context. Other items are
	 * filed by context: FUNCTION and DATA_GRADE each have their own map, and every other context
	 * counts as a common dependency. getCalItemCodeStr later reads all three maps.
	 */
	private void addUniqueCodeByItemType(CalItem calItem, FormulaInfo formula, CalItemParamsEnum paramType) {
		if(calItem.isCustomItem()) {
			formula.addCalCustomUniqueCode(calItem.getUniqueCode());
			formula.addCalCustomItemInfoToMap(calItem);
		} else {
			switch (paramType) {
			case FUNCTION:
				formula.addCalDependForFunc(calItem);
				break;
			case DATA_GRADE:
				formula.addCalDependForDataGrade(calItem);
				break;
			default:
				formula.addDependCalItem(calItem);
				break;
			}
		}
	}


	/**
	 * Returns null when the text names no calculation item.
	 */
	private CalItem getCalItem(FormulaInfo formula, String nodeText) {
		return formula.getCalItemMap().get(nodeText);
	}

	/**
	 * 整数校验
	 * 
	 * @param index
	 * @param nodeList
	 * @param node
	 * @throws KDBizException
	 */
	private void checkIntegerValue(int index, List<OriginalNode> nodeList, OriginalNode node) throws KDBizException {
		// Only a minus that acts as a sign is included. Examples: in [-, 5] the 5 sits at index 1,
		// so its value is "-5". In [x, =, -, 5] the node before the minus is "=", so the value is
		// "-5". In [a, -, 5] it is a subtraction, so the value stays "5".
		String value = node.getNodeText();

		if (index == 1 && "-".equals(nodeList.get(0).getNodeText())) {
			value = "-" + value;
		} else if (index > 1 && "-".equals(nodeList.get(index - 1).getNodeText())) {
			OriginalNode beforeMinusNode = nodeList.get(index - 2);

			if (isSpecialOperator(beforeMinusNode)) {
				value = "-" + value;
			}
		}

		// Values above 2147483647 or below -2147483648 do not fit a Java int and are rejected.
		if (FormulaUtils.isGtMaxInteger(value)) {
			String errorMsg = ResManager.loadKDString(
					"第{0}行，第{1}列，整数“{2}”数据过大，整数数据不能超出整数的最大值2147483647。",
					"FormulaParseService_11",
					"hrmp-hbp-business");
			throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
		} else if (FormulaUtils.isLtMinInteger(value)) {
			String errorMsg = ResManager.loadKDString(
					"第{0}行，第{1}列，整数“-{2}”数据过小，整数数据不能小于整数的最小值-2147483648。",
					"FormulaParseService_12",
					"hrmp-hbp-business");
			throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
		}
	}

    /**
     * 是否为特殊运算符
     * @param firstNode
     * @return
     */
    private boolean isSpecialOperator(OriginalNode firstNode) {
        // A minus following one of these operators, or a left parenthesis, cannot be a
        // subtraction, so it is taken as a sign.
        return HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.EQUAL.getAlias())
                || HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.UNEQUAL.getAlias())
                || HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.GT.getAlias())
                || HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.LT.getAlias())
                || HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.GTOREQUAL.getAlias())
                || HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.LTOREQUAL.getAlias())
                || HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.LPARENTHESES.getAlias());
    }


    /**
     * 检查相邻的节点是否相同类型
     * @param beforeExpressType
     * @param nowExpressType
     * @param nowNode
     */
    private String checkIsSameExpressType(String beforeExpressType, String nowExpressType, OriginalNode nowNode) throws KDBizException {
        // Kinds are "otherType" for operands, "operatorType" for operators and "assType" for
        // data-type keywords and method calls. The first node of a row is always accepted.
        if(beforeExpressType == null){
            return nowExpressType;
        }
        // Two operands in a row (for example two items) are an error. Two operators in a row pass
        // at row level, which lets a sign follow "=".
        if(HRStringUtils.equals(beforeExpressType,nowExpressType) && !HRStringUtils.equals("operatorType", beforeExpressType) ){
            String format = ResManager.loadKDString("第{0}行，第{1}列，关键字“{2}”维护不正确，项目、函数、字符串、数字等关键字不能连续出现，中间必须有运算符号、条件关键字。","FormulaParseService_13","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,nowNode.getLineIndex()+1,nowNode.getStartColumnIndex()+1,nowNode.getNodeText()));
        }
        return nowExpressType;
    }

    /**
     * 检查数组索引符的前一个节点是否符合条件
     * @param expression
     * @param nowNode
     * @throws KDBizException
     */
    private void checkArrayIndexPreviousExpression(Expression expression, OriginalNode nowNode) throws KDBizException {
        // An array index needs an array-typed AssExpression directly before it.
        boolean beforeIsArray =
                (expression instanceof AssExpression) && DataTypeEnum.isArrayType(((AssExpression) expression).getDataType());
        if (!beforeIsArray) {
            String format = ResManager.loadKDString("第{0}行，第{1}列，数组索引“{2}”维护不正确，数组索引前一个节点必须是数组类型的节点。","FormulaParseService_14","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,nowNode.getLineIndex()+1,nowNode.getStartColumnIndex()+1,nowNode.getNodeText()));
        }
    }

    /**
     * 检查调用方法的前一个节点是否符合条件
     * @param expression
     * @param nowNode
     * @param invokeMethodEnum
     * @throws KDBizException
     */
    private void checkInvokeMethodPreviousExpression(Expression expression, OriginalNode nowNode, InvokeMethodEnum invokeMethodEnum) throws KDBizException {
        // The expression before a method call must be an AssExpression whose data type is one of
        // those supported by the method.
        boolean beforeIsArray = (expression instanceof AssExpression)
                && invokeMethodEnum.getInvokeDataType().contains(((AssExpression) expression).getDataType());
        if (!beforeIsArray) {
            String format = ResManager.loadKDString("第{0}行，第{1}列，调用方法“{2}”维护不正确，该方法前一个节点不支持该类型的变量或节点。","FormulaParseService_15","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,nowNode.getLineIndex()+1,nowNode.getStartColumnIndex()+1,nowNode.getNodeText()));
        }
    }

    /**
     * 获取函数关联的表达式
     *
     * @param expression
     * @param nodeList
     * @param nowIndex
     * @param formula
     * @return
     * @throws KDBizException
     */
    private int getFunctionExpression(FunExpression expression, List<OriginalNode> nodeList, int nowIndex, FormulaInfo formula) throws KDBizException {
        // Example with nodes f ( a , b ) at indexes 0 to 5: the first argument starts at 2 and
        // ends at 2; the comma at 3 starts the next, which ends at 4; the ')' at 5 ends the loop,
        // and 5 is returned as endIndex.
        OriginalNode functionNode = nodeList.get(nowIndex);
        nowIndex = nowIndex + 1;
        if(nowIndex >= nodeList.size()){
            String format = ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”缺少括号。","FormulaParseService_18","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,functionNode.getLineIndex()+1,functionNode.getStartColumnIndex()+1,functionNode.getNodeText()));
        }
        OriginalNode firstNode = nodeList.get(nowIndex);
        // If the parentheses are empty, endIndex is later set to the ')' and the parameter list
        // stays empty.
        int endIndex = nowIndex;
        if (!firstNode.getNodeText().equals(OperatorEnum.LPARENTHESES.getAlias())) {
            String format = ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”缺少括号。","FormulaParseService_18","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,firstNode.getLineIndex()+1,firstNode.getStartColumnIndex()+1,functionNode.getNodeText()));
        }
        int k = nowIndex+1;
        int size = nodeList.size();
        // After each argument, k lands on the ',' or ')' that getParamExp stopped at, so the only
        // other way to reach the error below is a node directly after a finished argument.
        while (k < size) {
            OriginalNode innerNode = nodeList.get(k);
            if (innerNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                break;
            }
            if (innerNode.getNodeText().equals(OperatorEnum.COMMA.getAlias())) {
                Map<String, Object> tempResultMap = getParamExp(nodeList, k + 1, formula, functionNode,CalItemParamsEnum.FUNCTION);
                expression.addParameter((Expression) tempResultMap.get(EXPRESSIONFLAG));
                endIndex = (int) tempResultMap.get(ENDINDEX);
                k = endIndex + 1;
                continue;
            }
            if (k == nowIndex+1) {
                Map<String, Object> tempResultMap = getParamExp(nodeList, k, formula, functionNode,CalItemParamsEnum.FUNCTION);
                expression.addParameter((Expression) tempResultMap.get(EXPRESSIONFLAG));
                endIndex = (int) tempResultMap.get(ENDINDEX);
                k = endIndex + 1;
                continue;
            }
            String format = ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”存在错误的参数“{3}”。","FormulaParseService_16","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,functionNode.getLineIndex()+1,functionNode.getStartColumnIndex()+1,functionNode.getNodeText(),innerNode.getNodeText()));
        }
        // Reaching the end of the nodes without a ')' means the right parenthesis is missing.
        if (k < size) {
            OriginalNode tempEndNode = nodeList.get(k);
            if (!tempEndNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                String format = ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”缺失右括号。","FormulaParseService_17","hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(format,functionNode.getLineIndex()+1,functionNode.getStartColumnIndex()+1,functionNode.getNodeText()));
            }
            endIndex = k;
        } else {
            String format = ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”缺失右括号。","FormulaParseService_17","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,functionNode.getLineIndex()+1,functionNode.getStartColumnIndex()+1,functionNode.getNodeText()));
        }
        // The argument count must equal the number of parameters defined for the function.
        checkFuncParams(expression, formula);
        return endIndex;
    }

    /**
     * 获取数据分级关联的表达式
     *
     * @param expression
     * @param nodeList
     * @param nowIndex
     * @param formula
     * @return
     * @throws KDBizException
     */
    private int getDataGradeExpression(DataGradeExpression expression, List<OriginalNode> nodeList, int nowIndex, FormulaInfo formula)
            throws KDBizException {
        // Same walk as getFunctionExpression, but arguments go through addParamsExpAndGetEndIndex,
        // so a data-grade return field is stored apart from the ordinary parameters.
        OriginalNode dataGradeNode = nodeList.get(nowIndex);
        nowIndex = nowIndex + 1;
        if(nowIndex >= nodeList.size()){
            String format = ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”缺少括号。","FormulaParseService_21","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,dataGradeNode.getLineIndex()+1,dataGradeNode.getStartColumnIndex()+1,dataGradeNode.getNodeText()));
        }
        OriginalNode firstNode = nodeList.get(nowIndex);
        int endIndex = nowIndex;
        if (!firstNode.getNodeText().equals(OperatorEnum.LPARENTHESES.getAlias())) {
            String format = ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”缺少括号。","FormulaParseService_21","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,firstNode.getLineIndex()+1,firstNode.getStartColumnIndex()+1,dataGradeNode.getNodeText()));
        }
        int k = nowIndex+1;
        int size = nodeList.size();
        while (k < size) {
            OriginalNode innerNode = nodeList.get(k);
            if (innerNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                break;
            }
            //如果逗号
            if (innerNode.getNodeText().equals(OperatorEnum.COMMA.getAlias())) {
                endIndex = addParamsExpAndGetEndIndex(expression, nodeList, formula, dataGradeNode, k + 1);
                k = endIndex + 1;
                continue;
            }
            if (k == nowIndex+1) {
                endIndex = addParamsExpAndGetEndIndex(expression, nodeList, formula, dataGradeNode, k);
                k = endIndex + 1;
                continue;
            }
            String format = ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”存在错误的参数“{3}”。","FormulaParseService_19","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,dataGradeNode.getLineIndex()+1,dataGradeNode.getStartColumnIndex()+1,dataGradeNode.getNodeText(),innerNode.getNodeText()));
        }
        if (k < size) {
            OriginalNode tempEndNode = nodeList.get(k);
            if (!tempEndNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                String format = ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”缺失右括号。","FormulaParseService_20","hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(format,dataGradeNode.getLineIndex()+1,dataGradeNode.getStartColumnIndex()+1,dataGradeNode.getNodeText()));
            }
            endIndex = k;
        } else {
            String format = ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”缺失右括号。","FormulaParseService_20","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,dataGradeNode.getLineIndex()+1,dataGradeNode.getStartColumnIndex()+1,dataGradeNode.getNodeText()));
        }
        // Because a return-field argument is not added to the parameter list, it is left out of
        // this count.
        checkDataGradeParams(expression, formula);
        return endIndex;
    }

    /**
     * Parses one argument. A bare return field of the enclosing grade becomes the grade's result
     * expression; anything else is appended as an ordinary parameter.
     */
    private int addParamsExpAndGetEndIndex(DataGradeExpression expression, List<OriginalNode> nodeList,
                                             FormulaInfo formula, OriginalNode dataGradeNode, int k) {
        Map<String, Object> tempResultMap = getParamExp(nodeList, k, formula, dataGradeNode,CalItemParamsEnum.DATA_GRADE);
        if (Boolean.TRUE.equals(tempResultMap.get(DATA_GRADE_RESULT_FLAG))) {
            expression.setResultExpression((DataGradeResultExpression) tempResultMap.get(EXPRESSIONFLAG));
        } else {
            expression.addParameter((Expression) tempResultMap.get(EXPRESSIONFLAG));
        }
        return (int) tempResultMap.get(ENDINDEX);
    }

    /**
     * 检查函数参数是否正确
     * @param expression
     * @param formula
     * @throws KDBizException
     */
    private void checkFuncParams(FunExpression expression, FormulaInfo formula) throws KDBizException {
        // The function was already found in fcMap by addFunctionExpression, so the lookup here
        // succeeds.
        OriginalNode functionNode = expression.getNode();
        List<Expression> parameter = expression.getParameter();
        Map<String, FunctionItem> fcMap = formula.getFcMap();
        FunctionItem functionItem = fcMap.get(functionNode.getNodeText());
        List<ParamItem> params = functionItem.getParams();
        // The error shows the defined count first and then the supplied count.
        if(parameter.size() != params.size()){
            String format = ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”的参数有{3}个，维护了{4}个，不正确。","FormulaParseService_22","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,functionNode.getLineIndex()+1,functionNode.getStartColumnIndex() + 1,functionNode.getNodeText(),params.size(),parameter.size()));
        }
    }

    /**
     * 检查数据分级参数是否正确
     * @param expression
     * @param formula
     * @throws KDBizException
     */
    private void checkDataGradeParams(DataGradeExpression expression, FormulaInfo formula) throws KDBizException {
        OriginalNode dataGradeNode = expression.getNode();
        List<Expression> parameter = expression.getParameter();
        // The data grade is looked up by node text.
        DataGradeItem dataGradeItem = formula.getDataGradeMap().get(dataGradeNode.getNodeText());
        // The supplied arguments are compared with the parameters defined on the data grade.
        List<ParamItem> params = dataGradeItem.getDataGradeParams();
        if(parameter.size() != params.size()){
            String format = ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”的参数有{3}个，维护了{4}个，不正确。","FormulaParseService_23","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,dataGradeNode.getLineIndex()+1,dataGradeNode.getStartColumnIndex() + 1,dataGradeNode.getNodeText(),params.size(),parameter.size()));
        }
    }

    /**
     * 解析函数参数
     *
     * @param nodes       整个公式节点
     * @param index       节点信息对应的游标
     * @param formula     公式相关信息
     * @param complexNode 参数所属的函数/分级节点
     * @param paramType   参数类型
     * @return 包含参数表达式与结束游标的结果
     */
    private Map<String, Object> getParamExp(List<OriginalNode> nodes, int index,
                                            FormulaInfo formula,
                                            OriginalNode complexNode, CalItemParamsEnum paramType) throws KDBizException {
        // Each argument has its own cursor, so the adjacency kind and the parenthesis counts start
        // fresh. Nested functions and grades recurse through the same path.
        LoopIndex loopIndex = new LoopIndex(nodes, index);

        while (loopIndex.getCurrIndex() < loopIndex.getLen()) {
            OriginalNode node = loopIndex.getOriginalNode();
            boolean nodeTextEquals = node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())
                    || node.getNodeText().equals(OperatorEnum.COMMA.getAlias());
            // The argument stops at the first ',' or ')' reached with balanced parentheses. For f
            // ( ( a + 1 ) , b ) the first argument runs from index 2 to the ')' at 6 and stops at
            // the ',' at 7.
            if (loopIndex.getLeftParenthesesCount() == loopIndex.getRightParenthesesCount() && (nodeTextEquals)) {
                break;
            }
            // Parentheses inside the argument are kept as operator expressions and counted.
            if (checkIsParentheses(loopIndex, node)) {
                continue;
            }
            if (FormulaUtils.isFunction(formula, node.getNodeText())) {
                addFunctionExpression(nodes, formula, complexNode, loopIndex);
                continue;
            }

            if (FormulaUtils.isDataGrade(formula, node.getNodeText())) {
                addDataGradeExpression(nodes, formula, complexNode, loopIndex);
                continue;
            }

            // Checks whether the node names a return field of the enclosing data grade. This needs
            // a non-null complexNode.
            if (FormulaUtils.isDataGradeResult(formula, complexNode.getNodeText(),
                    node.getNodeText(), loopIndex.getCurrIndex(), nodes)) {
                DataGradeResultExpression dataGradeResultExpression = new DataGradeResultExpression(node, formula
                        .getDataGradeMap().get(complexNode.getNodeText()).getReturnDataMap()
                        .get(node.getNodeText()));
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, dataGradeResultExpression);
                // The flag makes getParamExpressionResultMap mark a one-expression argument as a
                // return-field argument.
                loopIndex.setDataGradeResult(true);
                continue;
            }

            if (FormulaUtils.isCalCustomItem(formula, node.getNodeText())) {
                addCalCustomExpression(formula, complexNode, paramType, loopIndex);
                continue;
            }

            if (FormulaUtils.isCalItem(formula, node.getNodeText())) {
                addCalExpression(formula, complexNode, paramType, loopIndex);
                continue;
            }

            if (FormulaUtils.isTempVariable(formula, node.getNodeText())) {
                addTempVariableExpression(formula, complexNode, loopIndex, node);
                continue;
            }

            if (FormulaUtils.isInvokeMethod(node.getNodeText())) {
                addInvokeMethodExpression(complexNode, loopIndex, node);
                continue;
            }

            if (FormulaUtils.isString(node.getNodeText())) {
                // With complexNode set, a quoted text inside an argument can only become a date, a
                // date-time or a string.
                Expression selectOrDateOrStrExpression = getSelectOrDateOrStrExpression(nodes, formula, loopIndex.currIndex, loopIndex.getSubExpList(), null, complexNode, false);
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, selectOrDateOrStrExpression);
                continue;
            }

            // Unlike at row level, "=" is not excluded here. Because complexNode is set,
            // addSimpleOperatorExpression never turns it into an assignment.
            if (FormulaUtils.isOperation(node.getNodeText())) {
                addSimpleOperatorExpression(formula, null, complexNode, loopIndex, node);
                continue;
            }

            if (FormulaUtils.isInteger(node.getNodeText())) {
                checkIntegerValue(loopIndex.getCurrIndex(), nodes, node);
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, new IntExpression(node));
                continue;
            }

            if (FormulaUtils.isNumber(node.getNodeText())) {
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, new NumExpression(node));
                continue;
            }

            if (FormulaUtils.isNullType(node.getNodeText())) {
                // The null literal is checked with the row-level adjacency rule, which names no
                // enclosing function in its message.
                addSimpleNotOperatorExpression(null, loopIndex, node, new NullExpression(node));
                continue;
            }

            if (FormulaUtils.isBoolean(node.getNodeText())) {
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, new BooleanExpression(node));
                continue;
            }

            // The message is stored on the cursor before it is thrown.
            loopIndex.setErrorMsg(ResManager.loadKDString("第{0}行，第{1}列，存在分级/函数中未定义的关键字[{2}]。", "FormulaParseService_55", "hrmp-hbp-business"));
            throw new KDBizException(MessageFormat.format(loopIndex.getErrorMsg(), node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
        }
        // Unbalanced parentheses at the end of the argument are reported before the result is
        // built.
        checkParentheses(loopIndex);
        return getParamExpressionResultMap(complexNode, loopIndex);
    }

    private void addInvokeMethodExpression(OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node) {
        // At row level a method call is recorded as assType, which differs from the preceding
        // operand's otherType, so the pair "operand, method" passes the check.
        InvokeMethodEnum methodEnum = InvokeMethodEnum.getInvokeMethodEnum(node.getNodeText());
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "assType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        // 校验前面表达式是否符合条件
        checkInvokeMethodPreviousExpression(loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 1), node, methodEnum);
        loopIndex.addExpressionInSubList(new InvokeMethodExpression(node, methodEnum));
        loopIndex.addCurrentIndex();
    }

    private void addTempVariableExpression(FormulaInfo formula, OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node) {
        // The expression is added before the adjacency check, so it is already in the row if that
        // check throws.
        checkAssTempVariableAndAddAssExpression(node, formula, loopIndex.getSubExpList());
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        loopIndex.addCurrentIndex();
    }

    private void addCalExpression(FormulaInfo formula, OriginalNode complexNode, CalItemParamsEnum paramType, LoopIndex loopIndex) {
        OriginalNode node = loopIndex.getOriginalNode();
        checkItemAndAddItemExpression(node, formula, loopIndex.getSubExpList(), paramType);
        // Inside a function or grade argument the adjacency error names the enclosing node; at row
        // level the row-level message is used.
        if (CalItemParamsEnum.COMMON != paramType && !Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        } else {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        }
        loopIndex.addCurrentIndex();
        // Runs after the cursor has moved past the item, because the back-reference is computed
        // from the new position.
        replaceFrontStrExpression(formula, complexNode, loopIndex, node);
    }

    private void addCalCustomExpression(FormulaInfo formula, OriginalNode complexNode, CalItemParamsEnum paramType, LoopIndex loopIndex) {
        OriginalNode node = loopIndex.getOriginalNode();
        checkAssItemAndAddAssExpression(node, formula, loopIndex.getSubExpList(), paramType);
        if (CalItemParamsEnum.COMMON != paramType && !Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        } else {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        }
        loopIndex.addCurrentIndex();
        // Same handling as for a plain item. The custom item is bound as an AssExpression instead
        // of an ItemExpression.
        replaceFrontStrExpression(formula, complexNode, loopIndex, node);
    }

    /**
     * 计算项关联实体时，若表达式数组中计算项前面第三个位置是字符串表达式，
     * 则尝试将其重新解析为选择项或日期表达式并替换
     */
    private void replaceFrontStrExpression(FormulaInfo formula, OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node) {
        // For ["x", =, item] the quoted text sat three places back. It may have been resolved
        // before the item was known, so it is resolved again now with the item as the entity node.
        CalItem calItem = getCalItem(formula, node.getNodeText());
        if (HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && loopIndex.getSubExpList().size() > 2) {
            Expression expression = loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 3);
            if (expression instanceof StrExpression) {
                List<OriginalNode> nodes = loopIndex.getNodes();
                // After the item, currIndex is the item index plus one, so minus three gives the
                // index of the quoted node.
                Expression selectOrDateOrStrExpression = getSelectOrDateOrStrExpression(nodes, formula, loopIndex.getCurrIndex() - 3, loopIndex.getSubExpList(), node, complexNode, false);
                // Only a selection or a date-time replaces the string; a plain date or a string
                // result is discarded.
                if (selectOrDateOrStrExpression instanceof SelectItemExpression || selectOrDateOrStrExpression instanceof DateTimeExpression) {
                    loopIndex.getSubExpList().set(loopIndex.getSubExpList().size() - 3, selectOrDateOrStrExpression);
                }
            }
        }
    }

    private void addDataGradeExpression(List<OriginalNode> nodes, FormulaInfo formula, OriginalNode complexNode, LoopIndex loopIndex) {
        OriginalNode node = loopIndex.getOriginalNode();
        DataGradeItem dataGradeItem = formula.getDataGradeMap().get(node.getNodeText());
        if (Objects.isNull(dataGradeItem)) {
            // The error shows the node text as trimmed by subStringNodeText.
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”不存在。", "FormulaParseService_24", "hrmp-hbp-business"), node.getLineIndex() + 1, node.getStartColumnIndex() + 1, FormulaUtils.subStringNodeText(node.getNodeText())));
        }
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        DataGradeExpression expression = new DataGradeExpression(node);
        expression.setDataGradeItem(dataGradeItem);
        // The whole call, from the grade name to its ')', is consumed; tmpEndIndex is the index of
        // that ')'.
        int tmpEndIndex = getDataGradeExpression(expression, nodes, loopIndex.getCurrIndex(), formula);

        loopIndex.addExpressionInSubList(expression);
        // The grade's unique code is added to the dependency set that feeds the dependent
        // data-grade field.
        formula.addDataGradeUniqueCode(dataGradeItem.getUniqueCode());
        loopIndex.setCurrIndex(tmpEndIndex + 1);
    }

    private void addFunctionExpression(List<OriginalNode> nodes, FormulaInfo formula, OriginalNode complexNode, LoopIndex loopIndex) {
        OriginalNode node = loopIndex.getOriginalNode();
        FunctionItem functionItem = formula.getFcMap().get(node.getNodeText());
        if (Objects.isNull(functionItem)) {
            // The error shows the node text as trimmed by subStringNodeText.
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”不存在。", "FormulaParseService_25", "hrmp-hbp-business"), node.getLineIndex() + 1, node.getStartColumnIndex() + 1, FormulaUtils.subStringNodeText(node.getNodeText())));
        }

        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        FunExpression expression = new FunExpression(node);
        expression.setFunctionItem(functionItem);
        // The whole call is consumed, and the cursor moves just past the ')'.
        int tmpEndIndex = getFunctionExpression(expression, nodes, loopIndex.getCurrIndex(), formula);

        loopIndex.addExpressionInSubList(expression);
        // The function's unique code is added to the dependency set that feeds the dependent
        // function field.
        formula.addFcUniqueCode(functionItem.getUniqueCode());
        loopIndex.setCurrIndex(tmpEndIndex + 1);
    }

    /**
     * Parentheses do not change previousType, so adjacency is checked across them; for example "(
     * a ) b" fails at b.
     */
    private boolean checkIsParentheses(LoopIndex loopIndex, OriginalNode node) {
        if (node.getNodeText().equals(OperatorEnum.LPARENTHESES.getAlias())) {
            // Left parentheses are kept so that checkParentheses can report a position.
            loopIndex.addIntoLeftParenthesesList(node);
            loopIndex.addExpressionInSubList(new OperatorExpression(node));
            loopIndex.addLeftParenthesesIndex();
            loopIndex.addCurrentIndex();
            return true;
        }
        if (node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
            loopIndex.addExpressionInSubList(new OperatorExpression(node));
            loopIndex.addRightParenthesesIndex();
            loopIndex.addCurrentIndex();
            return true;
        }
        return false;
    }

    @NotNull
    private Map<String, Object> getParamExpressionResultMap(OriginalNode complexNode, LoopIndex loopIndex) {
        Map<String, Object> resultMap = new HashMap<>(2);
        // -1，去掉结尾的)或,
        loopIndex.setEndIndex(loopIndex.getCurrIndex() - 1);
        // An empty argument, such as the last one in "f ( a , )", is an error naming the function
        // or grade.
        if (loopIndex.getSubExpList().size() == 0) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”的参数填写不正确。", "FormulaParseService_26", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, complexNode.getLineIndex() + 1, complexNode.getStartColumnIndex() + 1, complexNode.getNodeText()));
        } else if (loopIndex.getSubExpList().size() == 1) {
            resultMap.put(EXPRESSIONFLAG, loopIndex.getSubExpList().get(0));
            // 标记参数是否为数据分级的返回数据
            if (loopIndex.isDataGradeResult()) {
                resultMap.put(DATA_GRADE_RESULT_FLAG, true);
            }
        } else {
            CalExpression calExp = new CalExpression();
            calExp.setParameter(loopIndex.getSubExpList());
            resultMap.put(EXPRESSIONFLAG, calExp);
        }

        resultMap.put(ENDINDEX, loopIndex.getEndIndex());
        return resultMap;
    }

    /**
     * More '(' than ')' reports the first recorded '('; more ')' than '(' reports the last
     * recorded '('.
     */
    private void checkParentheses(LoopIndex loopIndex) {
        if (loopIndex.getLeftParenthesesCount() > loopIndex.getRightParenthesesCount()) {
            OriginalNode node = loopIndex.getlParenthesesList().get(0);
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列存在不匹配的符号“{2}”。", "FormulaParseService_27", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
        } else if (loopIndex.getLeftParenthesesCount() < loopIndex.getRightParenthesesCount()) {
            OriginalNode node = loopIndex.getlParenthesesList().get(loopIndex.getlParenthesesList().size() - 1);
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列存在不匹配的符号“{2}”。", "FormulaParseService_27", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
        }
    }

    /**
     * 添加简单的运算符占用的表达式
     */
    private void addSimpleOperatorExpression(FormulaInfo formula, ConditionExpression conditionExpression,
                                             OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node) {
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "operatorType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "operatorType", node, complexNode));
        }
        OriginalNode tempNode = loopIndex.getTempNode();

        // Inside IF, ELSEIF and WHILE conditions "=" stays a comparison. It can become an
        // assignment only in other blocks and only outside function or grade arguments.
        boolean conditionEnumNotEqualsIfOrWhileOrElseIf = Objects.isNull(conditionExpression) || (conditionExpression.getConditionEnum() != ConditionEnum.IF && conditionExpression.getConditionEnum() != ConditionEnum.ELSEIF && conditionExpression.getConditionEnum() != ConditionEnum.WHILE);
        if (HRStringUtils.equals(node.getNodeText(), OperatorEnum.EQUAL.getAlias()) && Objects.isNull(complexNode)
                && conditionEnumNotEqualsIfOrWhileOrElseIf) {
            List<OriginalNode> nodes = loopIndex.getNodes();
            // 暂存节点是数据类型关键字时，将其转为赋值节点
            if (Objects.nonNull(tempNode) && isDataTypeKey(tempNode.getNodeText())) {
                int startColumnIndex = node.getStartColumnIndex();
                tempNode.setStartColumnIndex(startColumnIndex);
                tempNode.setNodeText(FormulaKeyEnum.ASSIGN.getAlias());
                node = tempNode;
                loopIndex.setTempNode(null);
            } else {
                // Otherwise the node before "=" decides: an item that can be assigned turns "="
                // into an assignment, and one that cannot is an error naming that item.
                if (FormulaUtils.isAssignmentMeaning(formula, nodes, loopIndex.getCurrIndex() - 1)) {
                    if (FormulaUtils.checkIsCanAssignment(formula, nodes, loopIndex.getCurrIndex() - 1)) {
                        node.setNodeText(FormulaKeyEnum.ASSIGN.getAlias());
                    } else {
                        String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，计算项目“{2}”不能进行赋值。", "FormulaParseService_5", "hrmp-hbp-business");
                        throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodes.get(loopIndex.getCurrIndex() - 1).getNodeText()));
                    }
                } else if (!loopIndex.getSubExpList().isEmpty() && loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 1) instanceof ArrayIndexExpression) {
                    // 处理array[]=  ,如果中括号后面有等于号,则认为是赋值操作
                    node.setNodeText(FormulaKeyEnum.ASSIGN.getAlias());
                }
            }

        }
        // The original node object is used, and its text may have been renamed above.
        loopIndex.addExpressionInSubList(new OperatorExpression(node));
        loopIndex.addCurrentIndex();
    }

    /**
     * 添加简单的占用单个表达式的元素
     */
    private void addSimpleNotOperatorExpression(OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node, Expression expression) {
        // Adds one operand expression after checking that it does not directly follow another
        // operand.
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        loopIndex.addExpressionInSubList(expression);
        loopIndex.addCurrentIndex();
    }

    /**
     * Inside an argument any two nodes of the same kind in a row fail, operators included. For
     * example "f ( a + - 1 )" fails at the minus. The position reported is that of the enclosing
     * function or grade.
     */
    private String checkParamsExpressionType(String prevType, String curType, OriginalNode curNode, OriginalNode complexNode) throws KDBizException {
        if (HRStringUtils.isEmpty(prevType)) {
            return curType;
        }
        if (HRStringUtils.equals(prevType, curType)) {
            String errorMsg = HRStringUtils.equals(curType, "otherType")
                    ? ResManager.loadKDString("第{0}行，第{1}列，“{2}”的参数“{3}”维护不正确，项目、函数、字符串、数字等关键字不能连续出现。", "FormulaParseService_28", "hrmp-hbp-business",
                            new Object[0])
                    : ResManager.loadKDString("第{0}行，第{1}列，“{2}”的运算符号“{3}”维护不正确，运算符号关键字不能连续出现。", "FormulaParseService_29", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, complexNode.getLineIndex() + 1, complexNode.getStartColumnIndex() + 1, complexNode.getNodeText(), curNode.getNodeText()));
        }
        return curType;
    }

    private void parse(FormulaInfo formula) throws KDBizException {
        // A null FormulaInfo is ignored without error.
        if (Objects.isNull(formula)) {
            return;
        }
        FormulaSplitHelper formulaSplitHelper = new FormulaSplitHelper();

        // 读取原始节点
        List<OriginalNode> originalNodes = formulaSplitHelper.getOriginalNodes(formula.getOriginalCode(), formula.getItemCategorySet());
        // A text that yields no nodes at all is rejected.
        if (originalNodes == null || originalNodes.size() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("没有配置有效的公式内容。", "FormulaParseService_30", "hrmp-hbp-business", new Object[0]));
        }
        // Every node is stored, annotation nodes included; only the filtered list is parsed.
        formula.setOriginalNodes(originalNodes);
        // 过滤出有效节点
        List<OriginalNode> codeNodes =
                originalNodes.stream().filter(p -> !p.isAnnotation()).collect(
                        Collectors.toList());

        // 解析条件表达式和普通表达式
        List<ConditionExpression> conditionExpList = getConditionExpressionList(codeNodes, true);
        // 验证公式语句是否符合规则
        checkCondition(formula, conditionExpList);

        // 组装条件表达式和普通表达式，生成可执行表达式
        parseAndBuildExecuteExp(formula, conditionExpList);
    }

    /**
     * Builds the generated body from two parts. defineCode declares the variables and opens a try
     * block. resultCode holds the per-section loop and the logging around it. Formula code is
     * generated first so that the dependency maps it fills decide which fields are read at the top
     * of the loop.
     */
    private void parseAndBuildExecuteExp(FormulaInfo formula, List<ConditionExpression> expList) throws KDBizException {
        ResultItem item = formula.getResultItem();
        StringBuilder defineCode = new StringBuilder();// 定义需要赋值的项目
        StringBuilder resultCode =
                new StringBuilder();
        Map<String, CalItem> customCalItemMap = new HashMap<>(16);
        DataTypeEnum type = item.getDataType();
        String typeStr = getDefineType(type);
        String itemUniqueCode = item.getUniqueCode();
        // Turns the unique code into a variable name, for example "a.b-c" becomes "a_b_c".
        String resultItemName = itemUniqueCode.replace('.', '_').replace(
                '-', '_');// 对uniqueCode中的‘.’和‘-’替换为‘_’，作为变量名
        // 获取结果集项目Code，如果是分摊公式结果集Code为公式ID
        if (formula.isProrateItemFormula()) {
            // For a proration formula the formula ID replaces the result item's code as the
            // section and result key.
            itemUniqueCode = formula.getId();
        }
        // These values are escaped once because they are embedded in several string literals
        // below.
        String formulaIdLiteral = toJavaStringContent(formula.getId());
        String formulaNameLiteral = toJavaStringContent(formula.getName());
        String itemUniqueCodeLiteral = toJavaStringContent(itemUniqueCode);
        defineCode.append(String.format(Locale.ROOT, "String formulaName = \"%s\";",
                formulaNameLiteral)).append(NEWLINE);
        defineCode.append("String params = null;").append(NEWLINE);
        defineCode.append("if (isOpenLog()) {").append(NEWLINE);
        defineCode.append("    params = SerializationUtils.toJsonString(this.params);").append(NEWLINE);
        defineCode.append("}").append(NEWLINE);
        defineCode.append("try {").append(NEWLINE);
        // getDefineType returns a declaration template whose "%s" receives the variable name.
        defineCode.append(String.format(Locale.ROOT, typeStr, resultItemName)).append(NEWLINE);
        defineCode.append("    int while_index = 0;").append(NEWLINE);
        resultCode.append(String.format(Locale.ROOT, "    List itemSectionList =  getItemSectionList(\"%s\");",
                itemUniqueCodeLiteral)).append(NEWLINE);
        resultCode.append("    String sectionKey = null;").append(NEWLINE);
        resultCode.append("    for(int for_index = 0; for_index < itemSectionList.size(); for_index++) {").append(NEWLINE);
        resultCode.append("        sectionKey = (String)itemSectionList.get(for_index);").append(NEWLINE);
        resultCode.append("        setCurrentSectionKey(sectionKey);").append(NEWLINE);
        resultCode.append("        boolean isExit = false;").append(NEWLINE);
        StringBuilder formulaCode = new StringBuilder();
        ConditionEnum preConditionEnum = null;
        // The previous block's keyword is passed along so that a THEN after a WHILE gets the loop
        // counter and exit check.
        for (ConditionExpression conditionExpression : expList) {
            getResultExpression(formula, item, formulaCode, customCalItemMap, resultItemName,
                    conditionExpression, false, preConditionEnum);
            preConditionEnum = conditionExpression.getConditionEnum();
        }
        // 算薪数据项目赋值代码
        getCalItemCodeStr(formula, defineCode, resultCode);
        resultCode.append(formulaCode);
        // Result statements are counted while code is generated, so this check must come after
        // generation.
        validatorResultExp(formula.getResultCount());
        resultCode.append(NEWLINE);
        // 自定义数据项目赋值代码
        getCustomItemCodeStr(formula, defineCode);
        // 临时变量定义代码
        getTempVariableCodeStr(formula, defineCode);

        // The generated loop guard stops runaway WHILE loops once while_index passes the limit.
        resultCode.append("        if(while_index > getLoopLimit()) {").append(NEWLINE);
        resultCode.append("            throwLoopException();").append(NEWLINE);
        resultCode.append("        }").append(NEWLINE);
        // 给全局生效的自定义算薪项目拼接生效代码
        setCalCustomValueGlobalEffect(resultCode, customCalItemMap);
        // 设置被赋值的算薪项目可以立即生效
        setCalItemValueChangeEffect(formula, resultCode);
        // 结果明细记录
        setOutputAddResultCalItem(formula, resultCode);
        // Records the result value for the current section at the end of each loop pass.
        resultCode.append(String.format(Locale.ROOT,
                "        addResultValue(\"%s\",%s,sectionKey);\n", itemUniqueCodeLiteral, resultItemName));
        resultCode.append("    }\n");
        // 结果合计值记录
        setOutputSumResultCalItem(formula, resultCode);
        resultCode.append(
                String.format(Locale.ROOT, "    sumItemResultValue(\"%s\");",
                        itemUniqueCodeLiteral)).append(NEWLINE);
        // 自定义计算项明细记录
        setOutputCustomCalItem(formula, resultCode);
        resultCode.append("            if (isOpenLog()) {").append(NEWLINE);
        resultCode.append(String.format(Locale.ROOT,
                "             logResult(new FormulaLog(\"%s\", \"%s\", params, "
                        + "SerializationUtils.toJsonString(this.resultMap), null));}",
                formulaIdLiteral, formulaNameLiteral)).append(NEWLINE);
        resultCode.append("} catch (Exception e) {").append(NEWLINE);
        resultCode.append("            if (isOpenLog()) {").append(NEWLINE);
        resultCode.append(String.format(Locale.ROOT,
                "             logResult(new FormulaLog(\"%s\", \"%s\", params,"
                        + "null, e.getMessage(), e));}",
                formulaIdLiteral, formulaNameLiteral)).append(NEWLINE);
        // Any exception in the generated code is logged when logging is on and then rethrown with
        // the formula ID and name as error code.
        resultCode.append(String.format(Locale.ROOT,
                "throw new KDBizException(e, new ErrorCode(\"%s\", \"%s\"), null);",
                formulaIdLiteral, formulaNameLiteral)).append(NEWLINE);
        resultCode.append("}\n");
        defineCode.append(resultCode);
        formula.setExecuteCode(defineCode.toString());
    }

    private void getResultExpression(FormulaInfo formula, ResultItem item, StringBuilder resultCode,
                                     Map<String, CalItem> customCalItemMap, String resultItemName, ConditionExpression conditionExpression, boolean isRecursion,
                                     ConditionEnum preConditionEnum) {
        StringBuilder codeStr;
        // An ENDIF or END_WHILE block only records its node as an original key and produces no
        // code.
        OriginalNode conditionNode = conditionExpression.getNode();
        ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
        if (conditionNode != null) {
            conditionNode.setKeyType(ExpressionNodeTypeEnum.CONDITION);
            formula.addOriginalKey(conditionNode);
            // END_IF, END_WHILE不生成java代码
            if (conditionEnum == ConditionEnum.ENDIF) {
                conditionNode.setUniqueKey(ConditionEnum.ENDIF.getName());
                return;
            }
            if (ConditionEnum.END_WHILE == conditionEnum) {
                conditionNode.setUniqueKey(ConditionEnum.END_WHILE.getName());
                return;
            }
        }
        // 转换表达式
        List<Expression> expressions = transferExp(conditionExpression, formula);
        codeStr = new StringBuilder();
        boolean conditionEnumEquals = ConditionEnum.ELSE == conditionEnum || ConditionEnum.THEN == conditionEnum;
        // 递归生成的子语句，除ELSE、THEN外先补分号
        if (isRecursion && !conditionEnumEquals) {
            // Before a nested non-body block, the parent's pending statement is closed with a
            // semicolon. THEN and ELSE attach directly to their keyword.
            resultCode.append(';');
        }
        ConditionEnum preChildConditionEnum = preConditionEnum;
        for (Expression expression : expressions) {
            if (expression instanceof ConditionExpression) {
                // 递归生成子代码段
                getResultExpression(formula, item, codeStr, customCalItemMap, resultItemName,
                        (ConditionExpression) expression, true, preChildConditionEnum);
                preChildConditionEnum = ((ConditionExpression) expression).getConditionEnum();
                continue;
            }
            getResultJavaCode(formula, item, customCalItemMap, resultItemName, conditionNode,
                    conditionEnum, codeStr, expression);
        }
        // Wraps the collected code according to the block keyword and appends it to the parent's
        // buffer.
        replaceJAVACode(resultCode, preConditionEnum, conditionNode, conditionEnum, codeStr);
    }

    private void replaceJAVACode(StringBuilder resultCode, ConditionEnum preConditionEnum,
                                 OriginalNode conditionNode, ConditionEnum conditionEnum, StringBuilder codeStr) {
        // 非条件语句
        if (null == conditionEnum && codeStr.length() > 0) {
            // A plain block becomes one statement ending in a semicolon.
            resultCode.append(String.format(Locale.ROOT, "\t    %s;\n", codeStr));
            return;
        }
        // An empty plain block produces nothing.
        if (null == conditionNode) {
            return;
        }
        // 普通非条件语句处理完毕，开始处理带有条件的 if/while等
        String semicolon = ";";
        // A body that ends with a nested block's "}\n" gets no extra semicolon.
        if (codeStr.length() >= 2 && "}\n".equals(codeStr.substring(codeStr.length() - 2, codeStr.length()))) {
            semicolon = "";
        }
        if (conditionEnum == ConditionEnum.IF) {
            resultCode.append(String.format(Locale.ROOT, "\n    if(%s)", codeStr));
            conditionNode.setUniqueKey(ConditionEnum.IF.getName());
        } else if (ConditionEnum.WHILE == conditionEnum) {
            // For a condition "x<3" the result is "while((x<3) && while_index <= getLoopLimit())".
            codeStr.insert(0, '(').append(") && while_index <= getLoopLimit()");
            resultCode.append(String.format(Locale.ROOT, "\n    while(%s)", codeStr));
            conditionNode.setUniqueKey(ConditionEnum.WHILE.getName());
        } else if (conditionEnum == ConditionEnum.ELSEIF) {
            // The trailing semicolon and newline of the previous body are removed so that else-if
            // attaches to its if.
            deleteLastChar(';', resultCode);
            deleteLastChar(NEWLINE, resultCode);
            resultCode.append(String.format(Locale.ROOT, "    else if(%s)", codeStr));
            conditionNode.setUniqueKey(ConditionEnum.ELSEIF.getName());
        } else if (conditionEnum == ConditionEnum.ELSE) {
            deleteLastChar(NEWLINE, resultCode);
            resultCode.append(String.format(Locale.ROOT, "    else{\n\t    %s%s\n    }", codeStr,
                    semicolon)).append(NEWLINE);
            conditionNode.setUniqueKey(ConditionEnum.ELSE.getName());
        } else if (conditionEnum == ConditionEnum.THEN) {
            String whileIndex = "";
            // A THEN that follows a WHILE increments the loop counter first and breaks out of the
            // loop once isExit is set.
            if (ConditionEnum.WHILE == preConditionEnum) {
                whileIndex = "while_index ++;\n\t";
            }
            resultCode.append(String.format(Locale.ROOT, "{\n\t    %s%s%s\n    }", whileIndex,
                    codeStr, semicolon)).append(NEWLINE);
            if (ConditionEnum.WHILE == preConditionEnum) {
                resultCode.append("    if (isExit) {\n");
                resultCode.append("        break;\n");
                resultCode.append("    }\n");
            }
            conditionNode.setUniqueKey(ConditionEnum.THEN.getName());
        }
    }

    /**
     * Escapes text for a Java string literal: backslash, quote, newline, carriage return and tab
     * get their escapes, and other control characters below 0x20 get three-digit octal escapes,
     * such as \001. For example a"b becomes a\"b. Null stays null.
     */
    private static String toJavaStringContent(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < 0x20) {
                sb.append(String.format(Locale.ROOT, "\\%03o", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Removes the last character only when it equals ch. Precondition: the builder is not empty.
     */
    private void deleteLastChar(char ch, StringBuilder resultCode) {
        if (ch == resultCode.charAt(resultCode.length() - 1)) {
            resultCode.deleteCharAt(resultCode.length() - 1);
        }
    }

    private void getCustomItemCodeStr(FormulaInfo formula, StringBuilder returnCode) {
        Set<String> calCustomUniqueCodeSet = formula.getCalCustomUniqueCodeSet();
        if (calCustomUniqueCodeSet != null) {
            for (String calCustomUniqueCode : calCustomUniqueCodeSet) {
                // The custom item map was filled together with the unique-code set in
                // addUniqueCodeByItemType, so each code has an item.
                CalItem calItem = formula.getCalCustomItemMap().get(calCustomUniqueCode);
                DataTypeEnum dataType = calItem.getDataType();
                returnCode.append(
                                String.format(Locale.ROOT, getDefineType(dataType), calCustomUniqueCode))
                        .append(NEWLINE);
                // The template takes the variable name and then the item key twice. An empty value
                // gives a default for the type, such as zero for numbers or false for booleans.
                String expCode = String.format(Locale.ROOT, getCustomItemDefineCode(dataType),
                        calCustomUniqueCode, calCustomUniqueCode, calCustomUniqueCode);
                returnCode.append(expCode).append(NEWLINE);
            }
        }
    }

    private void getCalItemCodeStr(FormulaInfo formula, StringBuilder defineCode,
                                   StringBuilder assCode) {
        ResultItem resultItem = formula.getResultItem();
        Map<String, CalItem> calItemMap = Maps.newHashMapWithExpectedSize(16);
        // The three dependency maps are merged, so an item used in several contexts is declared
        // and read once; a later map's entry wins on the same key.
        calItemMap.putAll(formula.getCalUniqueCodeKeyMap());
        calItemMap.putAll(formula.getCalForFuncUniqueCodeKeyMap());
        calItemMap.putAll(formula.getCalForDataGradeUniqueCodeKeyMap());
        if (!calItemMap.isEmpty()) {
            for (Map.Entry<String, CalItem> calItemEntry : calItemMap.entrySet()) {
                CalItem calItem = calItemEntry.getValue();
                String calUniqueCode = calItem.getUniqueCode();
                String itemUniqueCode;
                if (formula.isProrateItemFormula()) {
                    itemUniqueCode = formula.getId();
                } else {
                    itemUniqueCode = resultItem.getUniqueCode();
                }
                DataTypeEnum dataType = calItem.getDataType();
                // The result item is already declared as the result variable, so only its read
                // statement is generated.
                if (!calUniqueCode.equals(resultItem.getUniqueCode())) {
                    // 结果字段不需要定义
                    defineCode.append(
                                    String.format(Locale.ROOT, getDefineType(dataType), calUniqueCode))
                            .append(NEWLINE);
                }
                // The template takes the variable name, the field key and the owner key, which is
                // the result item's code or, for proration, the formula ID.
                String expCode = String.format(Locale.ROOT, getCalItemDefineCode(dataType),
                        calUniqueCode, calUniqueCode, itemUniqueCode);
                assCode.append(expCode).append(NEWLINE);
            }
        }
    }

    /**
     * 给每个全局生效的自定义算薪项目都拼一个调取项目生效的全局函数
     *
     * @param resultCode 结果代码
     * @param customMap 自定义算薪项目集合
     */
    private void setCalCustomValueGlobalEffect(StringBuilder resultCode,
                                               Map<String, CalItem> customMap) {
        for (Map.Entry<String, CalItem> itemMap : customMap.entrySet()) {
            CalItem customCalItem = itemMap.getValue();
            String uniqueCode = itemMap.getKey();
            // Only custom items marked as global are written back to the shared value store.
            if (customCalItem.isGlobalEffect()) {
                resultCode.append(
                        String.format("    addCustomCalItemValue(\"%s\",%s);\n", uniqueCode, uniqueCode));
            }
        }
    }


    /**
     * 设置被赋值的算薪项目可以立即生效
     *
     * @param formula 公式对象
     * @param resultCode 结果代码
     */
    private void setCalItemValueChangeEffect(FormulaInfo formula, StringBuilder resultCode) {
        Map<String, CalItem> calItemValueChangeMap = formula.getCalItemValueChangeMap();
        String resultUniqueCode = formula.getResultItem().getUniqueCode();
        // Assigned items other than the result item are written back right away under the current
        // section, so later formulas see the new value.
        for (Map.Entry<String, CalItem> itemMap : calItemValueChangeMap.entrySet()) {
            CalItem calItem = itemMap.getValue();
            String uniqueCode = calItem.getUniqueCode();
            if (resultUniqueCode.equals(uniqueCode)) {
                continue;
            }
            String itemUniqueCode;
            // 如果是分摊公式配置项取公式ID，否则取配置项UniqueCode
            if (formula.isProrateItemFormula()) {
                itemUniqueCode = formula.getId();
            } else {
                itemUniqueCode = resultUniqueCode;
            }
            resultCode.append(String.format(
                    "    updateCalItemValue(\"%s\", %s, sectionKey, \"%s\");\n", uniqueCode, uniqueCode,
                    itemUniqueCode));
        }
    }

    /**
     * 结果明细记录
     *
     * @param formula 公式对象
     * @param resultCode 结果代码
     */
    private void setOutputAddResultCalItem(FormulaInfo formula, StringBuilder resultCode) {
        Map<String, CalItem> outputCalItemMap = formula.getOutputCalItemMap();
        String resultUniqueCode = formula.getResultItem().getUniqueCode();
        for (Map.Entry<String, CalItem> itemMap : outputCalItemMap.entrySet()) {
            CalItem calItem = itemMap.getValue();
            String uniqueCode = calItem.getUniqueCode();
            // The result item is skipped because its value is recorded by its own addResultValue.
            if (resultUniqueCode.equals(uniqueCode)) {
                continue;
            }
            resultCode.append(String.format(Locale.ROOT, "        addResultValue(\"%s\",%s,sectionKey);\n", uniqueCode, uniqueCode));
        }
    }

    /**
     * 结果合计值记录
     *
     * @param formula 公式对象
     * @param resultCode 结果代码
     */
    private void setOutputSumResultCalItem(FormulaInfo formula, StringBuilder resultCode) {
        Map<String, CalItem> outputCalItemMap = formula.getOutputCalItemMap();
        String resultUniqueCode = formula.getResultItem().getUniqueCode();
        // The result item is skipped because its total is recorded by its own sumItemResultValue.
        for (Map.Entry<String, CalItem> itemMap : outputCalItemMap.entrySet()) {
            CalItem calItem = itemMap.getValue();
            String uniqueCode = calItem.getUniqueCode();
            if (resultUniqueCode.equals(uniqueCode)) {
                continue;
            }
            resultCode.append(String.format(Locale.ROOT, "    sumItemResultValue(\"%s\");\n", uniqueCode));
        }
    }

    /**
     * 自定义计算项明细记录
     *
     * @param formula 公式对象
     * @param resultCode 结果代码
     */
    private void setOutputCustomCalItem(FormulaInfo formula, StringBuilder resultCode) {
        Map<String, CalItem> outputCalItemMap = formula.getOutputCustomCalItemMap();
        for (Map.Entry<String, CalItem> itemMap : outputCalItemMap.entrySet()) {
            CalItem calItem = itemMap.getValue();
            String uniqueCode = calItem.getUniqueCode();
            // Every output custom item is recorded.
            resultCode.append(String.format(Locale.ROOT, "    addOutputCustomCalItemValue(\"%s\",%s);\n", uniqueCode, uniqueCode));
        }
    }

    private void getTempVariableCodeStr(FormulaInfo formula, StringBuilder returnCode) {
        // Holds variables declared with a type keyword and assignment targets without an item.
        // Each one gets a null-initialised declaration.
        Map<String, OriginalNode> tempVariableMap = formula.getTempVariableMap();
        if (tempVariableMap != null) {
            for (Map.Entry<String, OriginalNode> entry : tempVariableMap.entrySet()) {
                OriginalNode node = entry.getValue();
                DataTypeEnum dataType = node.getDataType();
                returnCode.append(
                        String.format(Locale.ROOT, getDefineType(dataType), entry.getKey())).append(NEWLINE);
            }
        }
    }

    private void validatorResultExp(int count) {
        // 简单的语法校验
        if (count < 1) {
            String errorMsg = ResManager.loadKDString("公式至少需要一个“{0}”语句。", "FormulaParseService_31", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, FormulaKeyEnum.RESULT.getAlias()));
        }
    }

    

    private void getResultJavaCode(FormulaInfo formula, ResultItem item,
                                   Map<String, CalItem> customCalItemMap, String resultItemName,
                                   OriginalNode conditionNode,
                                   ConditionEnum conditionEnum,
                                   StringBuilder codeStr,
                                   Expression expression) {
        // Compiles one expression into a fragment with its kind and data type.
        ExpressionParseHelper calExpHelper = new ExpressionParseHelper(formula, expression, conditionNode);
        ResultExpression resultExp = calExpHelper.compile();

        // In IF, ELSEIF and WHILE the compiled expression must be boolean. In bodies and plain
        // blocks the result is converted to the result item's type where possible.
        if (conditionEnum != null && conditionEnum != ConditionEnum.ELSE && conditionEnum != ConditionEnum.THEN) {
            checkCommonExpression(item, conditionNode, resultExp);
        } else {
            // A null compile result in a body is reported as an operator that follows "result =".
            if (resultExp == null) {
                OperatorExpression opExp = (OperatorExpression) expression;
                String errorMsg = ResManager.loadKDString(
                        "第{0}行，第{1}列，结果表达语句中“{2} = {3}”维护不正确,“{4} =”后面不能是运算符。",
                        "FormulaParseService_32",
                        "hrmp-hbp-business", new Object[] {});
                throw new KDBizException(MessageFormat.format(errorMsg,
                        opExp.getNode().getLineIndex() + 1,
                        opExp.getNode().getStartColumnIndex() + 1,
                        FormulaKeyEnum.RESULT.getAlias(),
                        opExp.getNode().getNodeText(),
                        FormulaKeyEnum.RESULT.getAlias()));

            }
            checkResultExpressionAndChangeType(formula, item, conditionNode, resultExp);
        }

        /* 赋值运算符，特殊处理 */
        if (resultExp.getType() == ExpressionNodeTypeEnum.ASS) {
            // Assignment targets are recorded: custom items for the global write-back, other
            // targets as temp variables.
            getCustomCalItemOrTempVariableMap(customCalItemMap, resultExp, formula);
            // A row that is only an assignment expression produces no code; the declaration alone
            // is enough.
            if(expression instanceof AssExpression)
            {
                return;
            }
        }

        /* export */
        if (resultExp.getType() == ExpressionNodeTypeEnum.EXPORT) {
            return;
        }

        // Statements in one block are separated by a semicolon, except after a nested block that
        // already ends in "}\n".
        if (codeStr.length() > 0 && !"}\n".equals(codeStr.substring(codeStr.length() - 2, codeStr.length()))) {
            codeStr.append(";\n    ");
        }

        // 判断是否为if、while、elseif,其赋值表达式不需要输出变量名只有右边的判断表达式即可
        boolean conditionEquals = conditionEnum == ConditionEnum.IF
                || ConditionEnum.WHILE == conditionEnum
                || conditionEnum == ConditionEnum.ELSEIF;
        // A result statement outside the condition part is prefixed with "resultVar=" and counted
        // for validatorResultExp.
        if (resultExp.getType() == ExpressionNodeTypeEnum.RESULT && !conditionEquals) {
            codeStr.append(String.format(Locale.ROOT, "\t    %s=", resultItemName));
            formula.addResultCount();
        }

        codeStr.append(resultExp.getCode());
    }

    // 判断表达式是boolean,赋值表达式左右两边必须相同
    private void checkCommonExpression(ResultItem item, OriginalNode conditionNode, ResultExpression resultExp) {
        // The condition of an IF, ELSEIF or WHILE must have a boolean data type.
        if(resultExp.getDataType()!= DataTypeEnum.BOOLEAN) {
            String errorMsg = ResManager.loadKDString(
                    "第{0}行，第{1}列，关键字[{2}]后面必须是判断表达式。",
                    "FormulaParseService_33",
                    "hrmp-hbp-business", new Object[] {});
            throw new KDBizException(MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1,
                    conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText()));
        }

        // An assignment in a condition must have the same data type as the result item.
        if (resultExp.getType() == ExpressionNodeTypeEnum.ASS
                && item.getDataType() != resultExp.getDataType()) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符“=”两边表达式返回值的数据类型必须一致。",
                    "FormulaParseService_34", "hrmp-hbp-business", new Object[] {});
            throw new KDBizException(MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1,
                    conditionNode.getStartColumnIndex() + 1));

        }
    }

    // 结果表达式的数据类型与结果项不一致时，能转换的包装转换代码，否则报错
    private void checkResultExpressionAndChangeType(FormulaInfo formula, ResultItem item,
                                                    OriginalNode conditionNode,
                                                    ResultExpression resultExp) {
        // Assignments, exports and exits are not converted. For other result expressions whose
        // type differs from the result item, the conversions are tested in order and the first
        // that applies wraps the code.
        if (resultExp.getType() != ExpressionNodeTypeEnum.ASS
                && resultExp.getType() != ExpressionNodeTypeEnum.EXPORT
                && resultExp.getType() != ExpressionNodeTypeEnum.EXIT
                && item.getDataType() != resultExp.getDataType()) {
            OriginalNode node = resultExp.getNode();
            // The order matters: an OBJECT result item with a NUM expression takes this first
            // branch and becomes an Integer.
            boolean itemTypeIsIntAndResultIsNumOrObjEtc = (item.getDataType() == DataTypeEnum.INT
                    || item.getDataType() == DataTypeEnum.OBJECT)
                    && (resultExp.getDataType() == DataTypeEnum.NUM
                    || resultExp.getDataType() == DataTypeEnum.MONEY
                    || resultExp.getDataType() == DataTypeEnum.OBJECT);
            boolean itemTypeIsNumAndResultIsIntOrObjEtc = (item.getDataType() == DataTypeEnum.NUM
                    || item.getDataType() == DataTypeEnum.MONEY
                    || item.getDataType() == DataTypeEnum.OBJECT)
                    && (resultExp.getDataType() == DataTypeEnum.INT
                    || resultExp.getDataType() == DataTypeEnum.MONEY
                    || resultExp.getDataType() == DataTypeEnum.NUM
                    || resultExp.getDataType() == DataTypeEnum.OBJECT);
            boolean itemTypeIsDateAndResultIsTimeOrObjEtc = (item.getDataType() == DataTypeEnum.DATETIME
                    || item.getDataType() == DataTypeEnum.DATE
                    || item.getDataType() == DataTypeEnum.OBJECT)
                    && (resultExp.getDataType() == DataTypeEnum.DATE
                    || resultExp.getDataType() == DataTypeEnum.DATETIME
                    || resultExp.getDataType() == DataTypeEnum.OBJECT);
            if (itemTypeIsIntAndResultIsNumOrObjEtc) {
                // For an INT item and the expression a*1.5 this gives "new Integer(new
                // BigDecimal(String.valueOf(a*1.5)).intValue())"; intValue drops the fraction.
                resultExp.setCode(String.format(Locale.ROOT,
                        "new Integer(new BigDecimal(String.valueOf(%s)).intValue())", resultExp.getCode()));
            } else if (itemTypeIsNumAndResultIsIntOrObjEtc) {
                resultExp.setCode(String.format(Locale.ROOT, "new BigDecimal(String.valueOf(%s))",
                        resultExp.getCode()));
            } else if (itemTypeIsDateAndResultIsTimeOrObjEtc) {
                // Date and date-time values are converted through DateTime.
                resultExp.setCode(String.format(Locale.ROOT, "new DateTime(%s).toDate()", resultExp.getCode()));
            } else if (resultExp.getDataType() == DataTypeEnum.OBJECT) {
                String tempCode;
                if (item.getDataType() == DataTypeEnum.TEXT) {
                    tempCode = String.format(Locale.ROOT, "String.valueOf(%s)", resultExp.getCode());
                } else if (item.getDataType() == DataTypeEnum.BOOLEAN) {
                    tempCode = String.format(Locale.ROOT, "Boolean.parseBoolean(String.valueOf(%s))",
                            resultExp.getCode());
                } else {
                    if (item.getDataType() != DataTypeEnum.BASE) {
                        String errorMsg = ResManager.loadKDString(
                                "第{0}行，第{1}列，结果表达式返回值的数据类型与{5}“{2}”的数据类型不匹配，{5}的数据类型为{3}，而结果表达式返回值的数据类型为{4}。",
                                "FormulaParseService_58", "hrmp-hbp-business", new Object[] {});
                        throw new KDBizException(MessageFormat.format(errorMsg,
                                node.getLineIndex() + 1,
                                node.getStartColumnIndex() + 1, item.getName(),
                                item.getDataType().getAlias(), resultExp.getDataType().getAlias(),
                                formula.getResultItemPropertyName()));
                    }
                    tempCode = String.format(Locale.ROOT, "((DynamicObject) %s)", resultExp.getCode());
                }
                resultExp.setCode(tempCode);
            } else if (DataTypeEnum.NULL != resultExp.getDataType()) {
                if (node != null) {
                    String errorMsg = ResManager.loadKDString(
                            "第{0}行，第{1}列，结果表达式返回值的数据类型与{5}“{2}”的数据类型不匹配，{5}的数据类型为{3}，而结果表达式返回值的数据类型为{4}。",
                            "FormulaParseService_58", "hrmp-hbp-business", new Object[] {});
                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                            node.getStartColumnIndex() + 1, item.getName(),
                            item.getDataType().getAlias(), resultExp.getDataType().getAlias(),
                            formula.getResultItemPropertyName()));
                }
                String errorMsg = ResManager.loadKDString(
                        "结果表达式返回值的数据类型与{3}“{0}”的数据类型不匹配，{3}的数据类型为{1}，而结果表达式返回值的数据类型为{2}。",
                        "FormulaParseService_36", "hrmp-hbp-business", new Object[] {});
                throw new KDBizException(MessageFormat.format(errorMsg, item.getName(),
                        item.getDataType().getAlias(), resultExp.getDataType().getAlias(),
                        formula.getResultItemPropertyName()));
            }
        }
    }

    private void getCustomCalItemOrTempVariableMap(
            Map<String, CalItem> customCalMap,
            ResultExpression resultExp,
            FormulaInfo formula) {
        // The compiled result of an assignment keeps its source AssExpression.
        AssExpression exp = (AssExpression) resultExp.getOriginalExp();
        CalItem calItem = exp.getCalItem();
        if (Objects.nonNull(calItem)) {
            String uniqueCode = calItem.getUniqueCode();
            customCalMap.put(uniqueCode, calItem);
        } else {
            OriginalNode variableNode = exp.getNode();
            // A target without an item is a temp variable, keyed by its node's unique key.
            formula.addTempVariable(variableNode.getUniqueKey(), variableNode);
        }
    }

    // 按数据类型拼装自定义算法取值代码
    private String getCustomItemDefineCode(DataTypeEnum type) {
        String typeStr;

        // NUM and MONEY default to zero, INT to 0, DATE to null, BOOLEAN to false, BASE reads a
        // DynamicObject, and any other type, DATETIME included, uses the text template.
        if (type == DataTypeEnum.NUM || type == DataTypeEnum.MONEY) {
            typeStr = "    %s=getCustomCalItemValue(\"%s\") == \"\"? BigDecimal.ZERO:new BigDecimal(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.INT) {
            typeStr = "    %s=getCustomCalItemValue(\"%s\") == \"\"? Integer.valueOf(0) : Integer.valueOf(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.DATE) {
            typeStr = "    %s=getCustomCalItemValue(\"%s\") == \"\"? null: parseDate(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.BOOLEAN) {
            typeStr = "    %s=getCustomCalItemValue(\"%s\") == \"\"? Boolean.FALSE : Boolean.valueOf(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.BASE) {
            typeStr = "    %s=getCustomCalItemValueAsDynamicObj(\"%s\") == null ? null : getCustomCalItemValueAsDynamicObj(\"%s\");";
        } else {
            typeStr = "    %s=getCustomCalItemValue(\"%s\")==\"\"?\"\":getCustomCalItemValue(\"%s\");";
        }

        return typeStr;
    }

    // 取字段数据值代码拼装
    private String getCalItemDefineCode(DataTypeEnum type) {
        String itemCode;

        // Each template reads the field for the current section; types not listed read a string.
        if (type == DataTypeEnum.NUM) {
            itemCode = "    %s=getFieldValueAsBigDecimal(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.INT) {
            itemCode = "    %s=getFieldValueAsInteger(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.BOOLEAN) {
            itemCode = "    %s=getFieldValueAsBoolean(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.DATE || type == DataTypeEnum.DATETIME) {
            itemCode = "    %s=getFieldValueAsDate(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_OBJECT) {
            itemCode = "    %s=getFieldValueAsObjectArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_STRING) {
            itemCode = "    %s=getFieldValueAsStringArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_NUM) {
            itemCode = "    %s=getFieldValueAsBigDecimalArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_BOOLEAN) {
            itemCode = "    %s=getFieldValueAsBooleanArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_INT) {
            itemCode = "    %s=getFieldValueAsIntegerArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_DATE) {
            itemCode = "    %s=getFieldValueAsDateArray(\"%s\",sectionKey,\"%s\");";
        } else if (DataTypeEnum.MONEY == type) {
            itemCode = "    %s=getFieldValueAsBigDecimal(\"%s\",sectionKey,\"%s\");";
        } else if (DataTypeEnum.BASE == type) {
            itemCode = "    %s=getFieldValueAsDynamicObject(\"%s\",sectionKey,\"%s\");";
        } else if (DataTypeEnum.OBJECT == type) {
            itemCode = "    %s=getFieldValueAsObject(\"%s\",sectionKey,\"%s\");";
        } else {
            itemCode = "    %s=getFieldValueAsString(\"%s\",sectionKey,\"%s\");";
        }

        return itemCode;
    }

    // 拼装JAVA Code的数据变量定义
    private String getDefineType(DataTypeEnum type) {
        String typeStr;

        // Variables start as null; types not listed are declared as String.
        if (type == DataTypeEnum.NUM || type == DataTypeEnum.MONEY) {
            typeStr = "    BigDecimal %s=null;";
        } else if (type == DataTypeEnum.INT) {
            typeStr = "    Integer %s=null;";
        } else if (type == DataTypeEnum.BOOLEAN) {
            typeStr = "    Boolean %s=null;";
        } else if (type == DataTypeEnum.DATE || type == DataTypeEnum.DATETIME) {
            typeStr = "    Date %s=null;";
        } else if (DataTypeEnum.ARRAY_NUM == type) {
            typeStr = "    BigDecimal[] %s=null;";
        } else if (DataTypeEnum.ARRAY_STRING == type) {
            typeStr = "    String[] %s=null;";
        } else if (DataTypeEnum.ARRAY_BOOLEAN == type) {
            typeStr = "    Boolean[] %s=null;";
        } else if (DataTypeEnum.ARRAY_INT == type) {
            typeStr = "    Integer[] %s=null;";
        } else if (DataTypeEnum.ARRAY_DATE == type) {
            typeStr = "    Date[] %s=null;";
        } else if (DataTypeEnum.ARRAY_OBJECT == type) {
            typeStr = "    Object[] %s=null;";
        } else if (DataTypeEnum.BASE == type) {
            typeStr = "    DynamicObject %s=null;";
        } else if (DataTypeEnum.OBJECT == type) {
            typeStr = "    Object %s=null;";
        } else {
            typeStr = "    String %s=null;";
        }

        return typeStr;
    }

    // 条件语句的匹配检查，以及复合性检查
    private void checkCondition(FormulaInfo formula,
                                List<ConditionExpression> conditionExpList) throws KDBizException {
        // Checks one level of blocks and recurses into nested levels. complex counts IF/WHILE
        // against ENDIF/ENDWHILE for this level only.
        int complex = 0;
        OriginalNode previousNode = null, firstConditionNode = null;
        for (int index = 0; index < conditionExpList.size(); index++) {
            ConditionExpression conditionExp = conditionExpList.get(index);
            OriginalNode condition = conditionExp.getNode();
            List<OriginalNode> expressions = conditionExp.getExpressions();
            if (condition == null) {
                // True only when the formula is a single plain block, and then nothing is left to
                // check.
                if (checkFirstLine(formula, conditionExpList, index, expressions)) {
                    return;
                }
            } else {

                if (firstConditionNode == null) {
                    // The first keyword block of each level, nested levels included, must be IF or
                    // WHILE.
                    firstConditionNode = condition;
                    checkFirstConditionNode(firstConditionNode);
                }

                // 递归检查子条件表达式
                if (!CollectionUtils.isEmpty(conditionExp.getChildConditionExpressions())) {
                    // Nested levels are checked before this block's keyword is compared with the
                    // previous keyword.
                    checkCondition(formula, conditionExp.getChildConditionExpressions());
                }

                // if,else,then,elseif成对匹配检查
                previousNode = checkConditionIsMatch(previousNode, condition);

                // 复合性判断，检查是否支持
                checkLastComplexConditionNode(conditionExpList, index, condition);
                complex = handleComplex(complex, condition);
            }
        }

        checkComplex(complex);
    }

    /**
     * For an end keyword, the block two keyword positions back must be the matching opener, and
     * each ELSE met on the way adds one more step. Example: [IF, THEN, ELSE, ENDIF] steps back
     * through ELSE, THEN and IF. Example: [IF, THEN, ELSEIF, THEN, ENDIF] stops at ELSEIF, which
     * counts as an opener.
     */
    private void checkLastComplexConditionNode(List<ConditionExpression> conditionExpList, final int index, final OriginalNode condition) {
        // 标记条件是否为完整的那个条件结束关键字
        final boolean textEqualsEnd = HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDIF.getAlias())
                || HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDWHILE.getAlias());
        // 最后一个条件或者当前条件为结束关键字则进行校验
        if (index == conditionExpList.size() - 1 || textEqualsEnd) {
            // 为完整的条件结束关键字则找到上一个条件进行校验
            if(textEqualsEnd){
                ConditionExpression beforeTwoCondition = null;
                int loopCount = 2;
                // With fewer than two earlier blocks, no opener is looked up and nothing is
                // checked.
                if(index >= loopCount){
                    // 倒序迭代找出与当前结束关键字匹配的条件
                    int reIndex = 1;
                    int prevIndex = index - 1;
                    while(reIndex <= loopCount && prevIndex >= 0){
                        ConditionExpression conditionExpression = conditionExpList.get(prevIndex--);
                        // 只统计带条件类型的表达式
                        if (conditionExpression.getConditionEnum() != null) {
                            if (reIndex == loopCount) {
                                // 当前表达式是两个条件表达式之前的条件，将该条件赋值给校验对象
                                beforeTwoCondition = conditionExpression;
                            }
                            reIndex++;
                            // 遇到else表达式时再往前多找一个条件
                            if (conditionExpression.getConditionEnum() == ConditionEnum.ELSE) {
                                loopCount++;
                            }
                        }
                    }
                }
                if (beforeTwoCondition != null) {
                    this.checkEndCondition(beforeTwoCondition, condition, true);
                }
            }else {
                // 最后一个条件表达式校验
                List<ConditionExpression> conditionExpressions = conditionExpList.stream().filter(exp -> Objects.nonNull(exp.getNode()))
                        .filter(exp -> ConditionEnum.IF == exp.getConditionEnum() || ConditionEnum.WHILE == exp.getConditionEnum()).collect(Collectors.toList());
                // A level whose last keyword is not an end keyword must contain an IF or WHILE;
                // otherwise that keyword is an error.
                if (conditionExpressions.isEmpty()) {
                    String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，不能以“{2}”作为当前条件判断内容的最后一个关键字。", "FormulaParseService_37", "hrmp-hbp-business");
                    throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText()));
                }
                // lastConditionExp 为条件表达式中的最后一个if/while条件
                ConditionExpression lastConditionExp = conditionExpressions.get(conditionExpressions.size() - 1);
                // 对当前条件的结束关键字与最后一个if条件的关键字进行匹配校验
                this.checkEndCondition(lastConditionExp, condition, false);
            }
        }
    }

    /**
     * 对当前条件的结束关键字与上个if条件的关键字进行匹配校验
     * @param beforeCondition 当前条件之前的条件
     * @param currentCondition 当前条件
     * @param currentNodeTextEqualsEnd 当前条件是否为完结条件
     */
    private void checkEndCondition(ConditionExpression beforeCondition, OriginalNode currentCondition, boolean currentNodeTextEqualsEnd){
        // beforeExpCondition为上一个条件的第一个关键字
        OriginalNode beforeExpCondition = beforeCondition.getNode();

        // ELSEIF counts as an opener alongside IF and WHILE, so an end keyword after an ELSEIF ...
        // THEN chain is paired with it.
        boolean beforeNodeTextEqualsStart = HRStringUtils.equals(beforeExpCondition.getNodeText(), FormulaKeyEnum.IF.getAlias()) ||
                HRStringUtils.equals(beforeExpCondition.getNodeText(), FormulaKeyEnum.WHILE.getAlias()) ||
                HRStringUtils.equals(beforeExpCondition.getNodeText(), FormulaKeyEnum.ELSEIF.getAlias());

        if(currentNodeTextEqualsEnd && !beforeNodeTextEqualsStart){
            //第{0}行，第{1}列，出现多余的关键词“{2}”。
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，出现多余的关键词“{2}”。", "FormulaParseService_60", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg,
                    currentCondition.getLineIndex() + 1, currentCondition.getStartColumnIndex() + 1, currentCondition.getNodeText()));
        }else {
            String endNodeText = null;
            boolean isError = false;
            boolean beforeTextIsIfOrElseIf = HRStringUtils.equals(FormulaKeyEnum.IF.getAlias(), beforeExpCondition.getNodeText())
                    || HRStringUtils.equals(FormulaKeyEnum.ELSEIF.getAlias(), beforeExpCondition.getNodeText());
            // 当上一个条件以while开头 则结束关键字需要是endwhile，以if/elseif开头则结束关键字需要是endif
            if(HRStringUtils.equals(FormulaKeyEnum.WHILE.getAlias(), beforeExpCondition.getNodeText()) && !HRStringUtils.equals(currentCondition.getNodeText(), FormulaKeyEnum.ENDWHILE.getAlias())){
                endNodeText = FormulaKeyEnum.ENDWHILE.getAlias();
                isError = true;
            }else if (beforeTextIsIfOrElseIf && !HRStringUtils.equals(currentCondition.getNodeText(), FormulaKeyEnum.ENDIF.getAlias())){
                endNodeText = FormulaKeyEnum.ENDIF.getAlias();
                isError = true;
            }
            if(isError){
                if(currentNodeTextEqualsEnd){
                    // 嵌套“{0}”语句，第{1}行，第{2}列，与“{0}”匹配的是“{3}”，而不是第{4}行，第{5}列的“{6}”。
                    String errorMsg = ResManager.loadKDString("嵌套“{0}”语句，第{1}行，第{2}列，与“{0}”匹配的是“{3}”，而不是第{4}行，第{5}列的“{6}”。", "FormulaParseService_61", "hrmp-hbp-business");
                    throw new KDBizException(MessageFormat.format(errorMsg,
                            beforeExpCondition.getNodeText(),
                            beforeExpCondition.getLineIndex() + 1,
                            beforeExpCondition.getStartColumnIndex() + 1,
                            endNodeText,
                            currentCondition.getLineIndex() + 1,
                            currentCondition.getStartColumnIndex() + 1,
                            currentCondition.getNodeText()
                    ));
                }else {
                    // 嵌套“{0}”语句，缺少“{1}”语句，第{2}行，第{3}列，“{0}”缺少与之匹配的“{1}”。
                    String errorMsg = ResManager.loadKDString("嵌套“{0}”语句，缺少“{1}”语句，第{2}行，第{3}列，“{0}”缺少与之匹配的“{1}”。", "FormulaParseService_59", "hrmp-hbp-business");
                    throw new KDBizException(MessageFormat.format(errorMsg,
                            beforeExpCondition.getNodeText(),
                            endNodeText,
                            beforeExpCondition.getLineIndex() + 1,
                            beforeExpCondition.getStartColumnIndex() + 1
                    ));
                }
            }
        }
    }

    /**
     * 公式每个条件校验，if，while开始的数量+1，endif，endwhile数量-1。
     * 开始和结束关键词是成对的，最后的值应为0。如果大于0说明缺少结束关键词，小于0说明结束关键词多余。
     * @param complex 当前的计数
     * @param condition 当前条件
     * @return 处理当前条件后的计数
     */
    private int handleComplex(int complex, OriginalNode condition) {
        // 条件以if或者while开始
        if (HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.IF.getAlias()) || HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.WHILE.getAlias())) {
            complex++;
        }
        // 条件为结束关键词
        if (HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDIF.getAlias()) || HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDWHILE.getAlias())) {
            complex--;
        }
        return complex;
    }

    /**
     * 校验条件的开始关键词是否以if或者while开始
     * @param firstConditionNode 首个条件
     */
    private void checkFirstConditionNode(OriginalNode firstConditionNode) {
        // 如果首个条件是空则不校验
        if (firstConditionNode == null) {
            return;
        }
        // The first keyword of a level can only be IF or WHILE.
        boolean nodeTextEquals = HRStringUtils.equals(firstConditionNode.getNodeText(), FormulaKeyEnum.IF.getAlias()) || HRStringUtils.equals(firstConditionNode.getNodeText(), FormulaKeyEnum.WHILE.getAlias());
        if (!nodeTextEquals) {
            // 公式的第一个条件表达式关键词只能以“if”、“while”开始。
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，公式的第一个条件表达式关键词只能以“{2}”或“{3}”开始。", "FormulaParseService_51", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, firstConditionNode.getLineIndex() + 1, firstConditionNode.getStartColumnIndex() + 1, FormulaKeyEnum.IF.getAlias(), FormulaKeyEnum.WHILE.getAlias()));
        }
    }

    private void checkComplex(int complex) {
        if (complex != 0) {
            // 该公式的结束关键字缺少了{0}个,请检查。
            // 该公式的结束关键字多余了{0}个,请检查。
            String errorMsg;
            // A positive count means missing end keywords and a negative one means extra ones; the
            // message shows the absolute value.
            if (complex > 0) {
                errorMsg = ResManager.loadKDString("该公式的结束关键字缺少了{0}个,请检查。", "FormulaParseService_38", "hrmp-hbp-business");
            } else {
                errorMsg = ResManager.loadKDString("该公式的结束关键字多余了{0}个,请检查。", "FormulaParseService_39", "hrmp-hbp-business");
            }
            throw new KDBizException(MessageFormat.format(errorMsg, Math.abs(complex)));
        }
    }

    private boolean checkFirstLine(FormulaInfo formula, List<ConditionExpression> conditionExpList, int index, List<OriginalNode> expressions) {
        // Plain blocks are added only when they are not empty, so this first node always exists.
        final OriginalNode firstNode = expressions.get(0);
        final String nodeText = firstNode.getNodeText();
        // 第一行的第一个条件可以不为if开始的，可以是（result等关键词，数据类型，计算项）
        if (conditionExpList.size() == 1 && index == 0) {
            // 第一条语句可以是计算项、计算项别名、数据类型 或 result相关关键词作为开头，如果不是其中任一开头则报错
            if (FormulaUtils.isCalItem(formula, nodeText) || FormulaUtils.isCalCustomItem(formula, nodeText) || isResultKey(nodeText) || isDataTypeKey(nodeText) || isExportKey(nodeText)) {
                // 该语句为第一条语句，符合规则
                return true;
            } else {
                // 公式只能以“result”、“export”、计算项目或者数据类型关键字开始,当前以“TEST”开始。
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，公式只能以“{2}”、“{4}”、计算项目或者数据类型关键字开始,当前以“{3}”开始。", "FormulaParseService_40", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg, 1, 1, FormulaKeyEnum.RESULT.getAlias(), nodeText, FormulaKeyEnum.EXPORT.getAlias()));
            }
        }
        // 当前语句须以计算项、计算项别名、数据类型 或 result相关关键词作为开头，如果不是其中任一开头则报错
        if ((FormulaUtils.isCalItem(formula, nodeText) || FormulaUtils.isCalCustomItem(formula, nodeText) || isResultKey(nodeText) || isDataTypeKey(nodeText) || isExportKey(nodeText))) {
            // 该语句不是第一条语句
            return false;
        } else {
            // 条件表达式后面只能以“result”、“export”、计算项目或者数据类型关键字开始,当前以“error”开始。
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，条件表达式后面只能以“{2}”、“{4}”、计算项目或者数据类型关键字开始,当前以“{3}”开始。", "FormulaParseService_41", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, firstNode.getLineIndex() + 1, firstNode.getStartColumnIndex() + 1, FormulaKeyEnum.RESULT.getAlias(), nodeText, FormulaKeyEnum.EXPORT.getAlias()));
        }
    }

    /* ————————————————————————————————————————————————公式校验相关方法————————————————————————————————————————————————————————————————*/

    /**
     * 校验前一个条件关键字与当前条件关键字是否匹配，不匹配则抛出异常。
     * @param previousNode 当前节点前面的节点
     * @param condition 当前节点
     * @return 当前节点
     * @throws KDBizException 前后关键字不匹配
     */
    private OriginalNode checkConditionIsMatch(OriginalNode previousNode, OriginalNode condition) throws KDBizException {
        // 校验判断当前节点和前一个节点是否都不为空，前后节点为空说明是开头，不做以下检验
        if (Objects.isNull(previousNode) || Objects.isNull(condition)) {
            // The first keyword of a level has no predecessor to check against.
            return condition;
        }
        // condition 是 OriginalNode 类型，判断 previousNode 和 condition 之间的条件是否合理，不合理则报错
        FormulaKeyEnum previousKeyEnum = FormulaKeyEnum.getByAlias(previousNode.getNodeText());
        FormulaKeyEnum currentKeyEnum = FormulaKeyEnum.getByAlias(condition.getNodeText());
        // 前后节点不是关键字，说明不需要进行条件是否匹配的校验
        if (Objects.isNull(previousKeyEnum) || Objects.isNull(currentKeyEnum)) {
            return condition;
        }
        // 第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”。
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.IF, currentKeyEnum, true, FormulaKeyEnum.THEN)) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”。", "FormulaParseService_42", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.THEN.getAlias()));
        }
        // 第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字可以是“{6}”、“{7}”、“{8}”、“{9}”。
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.THEN, currentKeyEnum, false, FormulaKeyEnum.THEN)) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字可以是“{6}”、“{7}”、“{8}”、“{9}”。", "FormulaParseService_43", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.ELSEIF.getAlias(), FormulaKeyEnum.ELSE.getAlias(), FormulaKeyEnum.ENDIF.getAlias(), FormulaKeyEnum.IF.getAlias()));
        }
        // 第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”。
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.ELSEIF, currentKeyEnum, true, FormulaKeyEnum.THEN)) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”。", "FormulaParseService_42", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.THEN.getAlias()));
        }
        // 第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”，或是“{7}”，或者为空。
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.ENDIF, currentKeyEnum, true, FormulaKeyEnum.IF, FormulaKeyEnum.ENDIF, FormulaKeyEnum.WHILE, FormulaKeyEnum.ENDWHILE)) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”，或是“{7}”，或者为空。", "FormulaParseService_44", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.IF.getAlias(), FormulaKeyEnum.ENDIF.getAlias()));
        }
        // 第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”。
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.WHILE, currentKeyEnum, true, FormulaKeyEnum.THEN)) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”。", "FormulaParseService_42", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.THEN.getAlias()));
        }
        // 第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字可以是“{6}”、“{7}”。
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.ELSE, currentKeyEnum, true, FormulaKeyEnum.ENDIF, FormulaKeyEnum.IF, FormulaKeyEnum.WHILE)) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字可以是“{6}”、“{7}”。", "FormulaParseService_52", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.ENDIF.getAlias(), FormulaKeyEnum.IF.getAlias()));
        }
        return condition;
    }

    /**
     * Subclasses may return their own FormulaInfo; each call gets a new instance.
     */
    protected FormulaInfo getFormulaInfo() {
        return new FormulaInfo();
    }

    /**
     * Extension point run at the end of the view-based setFormulaInfo; the default does nothing.
     */
    protected void childSetFormulaInfo(DynamicObject formula, FormulaInfo formulaInfo, IFormView view) {
    }

    /**
     * 子类可覆写
     */
    protected void checkDetailNode(OriginalNode currentNode, List<OriginalNode> totalNodeList,
                                   List<Expression> expressions, FormulaInfo formulaInfo) {

    }

    /**
     * Returns true when the rule is broken. With checkIsOrNot true, the current key must be in the
     * list; with false, it must not be. For example, THEN followed by THEN with the list [THEN]
     * and false is a breach.
     */
    private boolean checkAroundConditionKey(FormulaKeyEnum previousKeyEnum, FormulaKeyEnum previousCheckEnum,
                                            FormulaKeyEnum currentKeyEnum, boolean checkIsOrNot, FormulaKeyEnum... currentCheckArray) {
        if (previousCheckEnum != previousKeyEnum) {
            return false;
        }
        boolean checkSuccess = false;
        for (FormulaKeyEnum currentCheckEnum : currentCheckArray) {
            if (currentCheckEnum == currentKeyEnum) {
                checkSuccess = true;
                break;
            }
        }
        if (!checkIsOrNot) {
            checkSuccess = !checkSuccess;
        }
        return !checkSuccess;
    }

    private List<Expression> transferExp(ConditionExpression conditionExpression, FormulaInfo formula) throws KDBizException {
        OriginalNode conditionNode = conditionExpression.getNode();
        ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
        List<OriginalNode> expressionList = conditionExpression.getExpressions();
        // 校验条件语句后没有跟随语句
        if (conditionEnum != null && expressionList.size() == 0) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，条件语句“{2}”后面没有表达式。", "FormulaParseService_45", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, conditionNode.getLineIndex() + 1,
                    conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText()));
        }


        // A row ending in an exit keyword is checked separately below.
        boolean hasExit = FormulaUtils.isExit(expressionList.get(expressionList.size() - 1).getNodeText());
        // 如果表达式只有一个关键字，视为表达式不完整
        if (expressionList.size() == 1 && !hasExit) {
            OriginalNode node = expressionList.get(0);
            String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。", "FormulaParseService_47",
                    "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
                    node.getStartColumnIndex() + 1, node.getNodeText()));
        } else if (expressionList.size() == 2) {
            OriginalNode firstNode = expressionList.get(0);
            OriginalNode secondNode = expressionList.get(1);

            if (hasExit) {
                String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。", "FormulaParseService_47",
                        "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(msg, firstNode.getLineIndex() + 1,
                        firstNode.getStartColumnIndex() + 1, firstNode.getNodeText()));
            }


            if (FormulaUtils.isDataType(firstNode.getNodeText())) {
                // 单个数据类型也要做缓存数据类型处理
                isDataTypeKeyAndAddTempVariableIntoCache(expressionList, 0, firstNode, formula);
            } else if (!isExportKey(firstNode.getNodeText())) {
                // 当表达式长度为2且第一个关键字不是数据类型时，仅允许第一个关键字为导出关键字
                String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2} {3}”不完整。", "FormulaParseService_54",
                        "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(msg, firstNode.getLineIndex() + 1,
                        firstNode.getStartColumnIndex() + 1, firstNode.getNodeText(), secondNode.getNodeText()));
            }
        } else if (conditionEnum == null || conditionEnum == ConditionEnum.ELSE || conditionEnum == ConditionEnum.THEN) {
            // Three nodes ending in exit are rejected as an incomplete statement.
            if (hasExit && expressionList.size() == 3) {
                OriginalNode firstNode = expressionList.get(0);
                OriginalNode secondNode = expressionList.get(1);
                String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2} {3}”不完整。", "FormulaParseService_54",
                        "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(msg, firstNode.getLineIndex() + 1,
                        firstNode.getStartColumnIndex() + 1, firstNode.getNodeText(), secondNode.getNodeText()));
            }
            List<List<OriginalNode>> originalNodeList = new ArrayList<>(10);
            resealOriginalNodeList(formula, conditionNode, expressionList, originalNodeList);
            List<Expression> expList = new ArrayList<>(10);
            for (List<OriginalNode> nodeList : originalNodeList) {
                OriginalNode firstNode = nodeList.get(0);
                // Each statement is prepared by its first node before it is parsed: a result
                // statement is marked and stripped, a declaration or assignment is checked and
                // marked, and an exit must stand alone.
                if (isResultKey(firstNode.getNodeText())) {
                    // 设置结果表达式为后续使用
                    nodeList = getResultExpressionNodes(conditionExpression, formula, nodeList, firstNode);
                } else if (isDataTypeKey(firstNode.getNodeText())) {
                    checkAndSetTempVariableAssignmentNode(conditionExpression, nodeList, firstNode);
                } else if (FormulaUtils.isAssignmentMeaning(formula, nodeList, 0)) {
                    // 单个计算项目赋值语句
                    checkAndSetAssignmentNode(conditionExpression, nodeList, firstNode);
                } else if (FormulaUtils.isExit(firstNode.getNodeText())) {
                    // 退出语句
                    checkExitNode(nodeList, firstNode);
                }
                expList.addAll(getExpression(conditionExpression, nodeList, formula));
            }
            return expList;
        }
        // Conditions and two-node statements are parsed here as one row.
        return getExpression(conditionExpression, expressionList, formula);
    }

    private void checkAndSetTempVariableAssignmentNode(ConditionExpression conditionExpression, List<OriginalNode> nodeList, OriginalNode keyNode) {
        // Only "type name" with two nodes, or "type name = value" with four or more, are accepted;
        // one or three nodes are rejected.
        if (nodeList.size() != 2 && nodeList.size() < 4) {
            DataTypeEnum typeEnum = DataTypeEnum.getByAlias(keyNode.getNodeText());
            String keyAlias = typeEnum.getAlias();
            String msg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”语句必须满足格式：{2} “变量 = 表达式”。", "FormulaParseService_46",
                    "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, keyNode.getLineIndex() + 1,
                    keyNode.getStartColumnIndex() + 1, keyAlias));
        }
        OriginalNode variableNode = nodeList.get(1);
        // A declaration clears the result mark so that strings in it are not resolved against the
        // result item.
        conditionExpression.setIsResult(Boolean.FALSE);
        variableNode.setKeyType(ExpressionNodeTypeEnum.ASS);
        variableNode.setUniqueKey(variableNode.getNodeText());
    }

    private void checkAndSetAssignmentNode(ConditionExpression conditionExpression, List<OriginalNode> nodeList, OriginalNode keyNode) {
        // An assignment needs at least "item = expression".
        if (nodeList.size() < 3) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，赋值语句必须满足格式：“计算项目 = 表达式”。",
                    "FormulaParseService_53", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, keyNode.getLineIndex() + 1,
                    keyNode.getStartColumnIndex() + 1));
        }
        conditionExpression.setIsResult(Boolean.FALSE);
        keyNode.setKeyType(ExpressionNodeTypeEnum.ASS);
        keyNode.setUniqueKey(keyNode.getNodeText());
    }

    private void checkExitNode(List<OriginalNode> nodeList, OriginalNode keyNode) {
        // An exit must be the only node of its statement.
        if (nodeList.size() > 1) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”表达式代表所在公式块逻辑已结束，后面不能存在其他语句。", "FormulaParseService_56",
                    "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, keyNode.getLineIndex() + 1,
                    keyNode.getStartColumnIndex() + 1, keyNode.getNodeText()));
        }
        keyNode.setKeyType(ExpressionNodeTypeEnum.EXIT);
        keyNode.setUniqueKey(keyNode.getNodeText());
    }

    @NotNull
    private List<OriginalNode> getResultExpressionNodes(ConditionExpression conditionExpression, FormulaInfo formula,
                                                        List<OriginalNode> nodeList, OriginalNode resultKeyNode) {
        // result needs at least one node after it, which must be "=".
        if (nodeList.size() < 2) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。", "FormulaParseService_47",
                    "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, resultKeyNode.getLineIndex() + 1,
                    resultKeyNode.getStartColumnIndex() + 1, resultKeyNode.getNodeText()));
        }
        // 检测结果表达式第二个关键字是否是赋值关键字
        OriginalNode equalNode = nodeList.get(1);
        if (!OperatorEnum.EQUAL.getAlias().equals(equalNode.getNodeText())) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，结果表达语句“{2} {3}”不正确，请修改为“{4} =”。",
                    "FormulaParseService_48", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, equalNode.getLineIndex() + 1,
                    equalNode.getStartColumnIndex() + 1, resultKeyNode.getNodeText(),
                    equalNode.getNodeText(), FormulaKeyEnum.RESULT.getAlias()));
        }
        // 去除结果关键字以及赋值关键字
        nodeList = getNewExpressionList(nodeList);
        conditionExpression.setIsResult(Boolean.TRUE);
        resultKeyNode.setKeyType(ExpressionNodeTypeEnum.OPERATOR);
        resultKeyNode.setUniqueKey(OperatorEnum.RESULT.getName());
        formula.addOriginalKey(resultKeyNode);
        return nodeList;
    }

    /**
     * Splits a body into statements. A new statement starts at result, export, a placeholder, a
     * non-null data type, an assignment or an exit. For example "result = 1 export A" gives
     * [result, =, 1] and [export, A].
     */
    private void resealOriginalNodeList(FormulaInfo formula, OriginalNode conditionNode,
                                        List<OriginalNode> expressionList, List<List<OriginalNode>> originalNodeList) {
        List<OriginalNode> newOriginalNodes = null;
        int len = expressionList.size();
        boolean isExport = false;
        for (int index = 0; index < len; ) {
            OriginalNode node = expressionList.get(index);
            // Every declaration is registered here, before any statement is parsed, so later uses
            // of the name are recognised as temp variables.
            isDataTypeKeyAndAddTempVariableIntoCache(expressionList, index, node, formula);
            // 确保是结果、导出、条件嵌套、变量类型、赋值、退出关键字才添加一个新的list
            if (isResultKey(node.getNodeText()) || isExportKey(node.getNodeText()) || isChildConditionKey(node.getNodeText())
                    || FormulaUtils.isNotNullDataType(node.getNodeText())
                    || FormulaUtils.isAssignmentMeaning(formula, expressionList, index)
                    || FormulaUtils.isExit(node.getNodeText())
            ) {
                if ((FormulaUtils.isCalItem(formula, node.getNodeText()) || FormulaUtils.isCalCustomItem(formula, node.getNodeText()))) {

                    // An item directly after export or a comma stays in the export statement
                    // instead of starting an assignment.
                    if (isExport && index > 0) {
                        OriginalNode preNode = expressionList.get(index - 1);
                        if (isExportKey(preNode.getNodeText()) || ",".equals(preNode.getNodeText())) {
                            if (newOriginalNodes != null) {
                                //为了支持 将 1,2,#计算项目A#,#计算项目B#,3,4写法，增加了这一行将计算项目扔到上一轮的集合去
                                newOriginalNodes.add(node);
                                index++;
                                continue;
                            }
                        }
                    }
                }

                newOriginalNodes = new ArrayList<>(10);
                originalNodeList.add(newOriginalNodes);
                isExport = isExportKey(node.getNodeText());
            }
            // Nodes before the first statement start are an error naming the block keyword.
            if (newOriginalNodes == null) {
                String msg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”后面必须是计算项目赋值语句或“{3}”或“{4}”语句或数据类型关键字或“{5}”语句或“{6}”语句。",
                        "FormulaParseService_49", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1,
                        conditionNode.getNodeText(), FormulaKeyEnum.RESULT.getAlias(), FormulaKeyEnum.IF.getAlias(), FormulaKeyEnum.NULL.getAlias(),
                        FormulaKeyEnum.EXPORT.getAlias()));
            } else {
                newOriginalNodes.add(node);
            }
            index++;
        }
    }

    private boolean isAssignmentKey(String nodeText) {
        return FormulaKeyEnum.ASSIGN.getAlias().equals(nodeText);
    }

    private List<OriginalNode> getNewExpressionList(List<OriginalNode> expressionList) {
        // 去除前两个节点（关键字及赋值符号）
        List<OriginalNode> newExpressionList = new ArrayList<>(expressionList.size());
        int index = 0;
        for (OriginalNode node : expressionList) {
            if (index == 0 || index == 1) {
                index++;
                continue;
            }
            newExpressionList.add(node);
        }
        return newExpressionList;
    }

    private boolean isResultKey(String nodeText) {
        return FormulaKeyEnum.RESULT.getAlias().equals(nodeText);
    }

    private boolean isExportKey(String nodeText) {
        return FormulaKeyEnum.EXPORT.getAlias().equals(nodeText);
    }

    private boolean isChildConditionKey(String nodeText) {
        // A placeholder is recognised anywhere in the text, not only as a prefix.
        return HRStringUtils.isNotEmpty(nodeText) && nodeText.contains(CONDITION_EXP_PLACEHOLDER);
    }

    private boolean isDataTypeKey(String nodeText) {
        return FormulaUtils.isDataType(nodeText);
    }

    /**
     * Only for a non-null data-type keyword, the next node is checked and registered as the
     * variable name; a keyword at the end of the list is an error.
     */
    private void isDataTypeKeyAndAddTempVariableIntoCache(List<OriginalNode> nodes, int index, OriginalNode isDataTypeKeyNode, FormulaInfo formula) {
        if (FormulaUtils.isNotNullDataType(isDataTypeKeyNode.getNodeText())) {
            if (index + 1 == nodes.size()) {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”类型后面需要加具体的变量名称和值。", "FormulaParseService_3",
                        "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg, isDataTypeKeyNode.getLineIndex() + 1,
                        isDataTypeKeyNode.getStartColumnIndex() + 1, isDataTypeKeyNode.getNodeText()
                ));
            }
            checkAssTempVariableDefineAndAddAssExpression(isDataTypeKeyNode, nodes.get(index + 1), formula);
        }
    }

    /**
     * Cursor state for parsing one row or one argument: position, parenthesis counts, the
     * expressions built so far, the last adjacency kind, the data-grade return flag and a pending
     * data-type node. getExpression and getParamExp each create their own.
     */
    private static class LoopIndex {
        int currIndex;
        /**
         * Index of the last node of an argument, set by getParamExpressionResultMap.
         */
        int endIndex;
        int leftParenthesesCount = 0;
        int rightParenthesesCount = 0;
        int len;
        List<OriginalNode> nodes;
        /**
         * Set when an argument's node is a data-grade return field.
         */
        boolean isDataGradeResult;
        /**
         * Kind of the last node for the adjacency check. It starts as null and then holds
         * "otherType", "operatorType" or "assType".
         */
        String previousType;
        final List<Expression> subExpList;
        /**
         * Every left parenthesis met, kept so that unbalanced ones can be reported by position.
         */
        final List<OriginalNode> lParenthesesList = new ArrayList<>(10);
        String errorMsg;
        /**
         * A data-type keyword waiting for its "="; addSimpleOperatorExpression takes it over and
         * clears it.
         */
        OriginalNode tempNode;

        public LoopIndex(List<OriginalNode> nodes, Integer index) {
            this.nodes = nodes;
            // The list is sized to the node count, and the cursor starts at 0 when index is null.
            this.subExpList = new ArrayList<>(nodes.size());
            this.len = nodes.size();
            if (Objects.nonNull(index)) {
                this.currIndex = index;
            }
        }

        public int getCurrIndex() {
            return currIndex;
        }

        public void setCurrIndex(int currIndex) {
            this.currIndex = currIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public void setEndIndex(int endIndex) {
            this.endIndex = endIndex;
        }

        public int getLeftParenthesesCount() {
            return leftParenthesesCount;
        }

        public void setLeftParenthesesCount(int leftParenthesesCount) {
            this.leftParenthesesCount = leftParenthesesCount;
        }

        public int getRightParenthesesCount() {
            return rightParenthesesCount;
        }

        public void setRightParenthesesCount(int rightParenthesesCount) {
            this.rightParenthesesCount = rightParenthesesCount;
        }

        public int getLen() {
            return len;
        }

        public List<OriginalNode> getNodes() {
            return nodes;
        }

        public boolean isDataGradeResult() {
            return isDataGradeResult;
        }

        public void setDataGradeResult(boolean dataGradeResult) {
            isDataGradeResult = dataGradeResult;
        }

        public String getPreviousType() {
            return previousType;
        }

        public void setPreviousType(String previousType) {
            this.previousType = previousType;
        }

        public List<Expression> getSubExpList() {
            return subExpList;
        }

        public List<OriginalNode> getlParenthesesList() {
            return lParenthesesList;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public OriginalNode getTempNode() {
            return tempNode;
        }

        public void setTempNode(OriginalNode tempNode) {
            this.tempNode = tempNode;
        }

        /**
         * Precondition: currIndex is below len, which every caller checks first.
         */
        public OriginalNode getOriginalNode() {
            return this.nodes.get(currIndex);
        }

        public void addExpressionInSubList(Expression expression) {
            subExpList.add(expression);
        }

        public void addIntoLeftParenthesesList(OriginalNode node) {
            lParenthesesList.add(node);
        }

        public void addLeftParenthesesIndex() {
            leftParenthesesCount += 1;
        }

        public void addRightParenthesesIndex() {
            rightParenthesesCount += 1;
        }

        public void addCurrentIndex() {
            ++currIndex;
        }

    }
}
