/*
 * Map operator that appends computed formula columns to each row. The constructor builds the
 * result row meta as the source fields followed by one field per calculated field, in list order.
 * It also records which referenced source aliases resolve to entity properties that
 * QueryEntityUtil.checkEntityEnumProp accepts. For each row, map copies the source values, then
 * evaluates each calculated field's parsed expression with parameters taken from the row,
 * converting the recorded properties through QueryEntityUtil. Parsed expressions are cached per
 * formula, and evaluation goes through ReportFunctionExecuteByCache together with an RptLRUCache
 * created with size 1000.
 */
package kd.hr.hbp.business.service.complexobj;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.formula.excel.Expr;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.service.complexobj.util.EntityPropParseUtil;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hr.hbp.common.util.ReportTimeZoneUtil;

/**
 * 计算字段算子
 */
@ExcludeFromJacocoGeneratedReport
public class CalculateFieldMap extends MapFunction {
    private static final long serialVersionUID = -2482848028357790158L;
    private List<HRComplexObjFieldInfo> calFieldList;
    /**
     * Maps an alias to its entity property for referenced source fields that pass
     * checkEntityEnumProp. map reads those values through the property instead of taking the raw
     * row value.
     */
    private final Map<String, DynamicProperty> transferFieldMap = Maps.newHashMapWithExpectedSize(16);
    private RptLRUCache<String, Object> lruCache = new RptLRUCache<>(1000);
    /**
     * Maps formula text to its parsed Expr and is filled lazily by getExpr, so each distinct
     * formula is parsed once per operator instance.
     */
    private final Map<String, Expr> exprCache = new HashMap<>(16);
    private final ReportFunctionExecuteByCache reportFunctionExecuteByCache;
    private RowMeta resultRowMeta;
    private RowMeta sourceRowMeta;
    private String mainEntityNumber;
    private Map<String, String> relEntityMap;

    private Field[] sourceFields;
    private HRComplexObjContext context;
    private List<HRComplexObjFieldInfo> allFields;

    public CalculateFieldMap(List<HRComplexObjFieldInfo> calFieldList, RowMeta sourceRowMeta,
                             String mainEntityNumber, Map<String, String> relEntityMap,
                             List<HRComplexObjFieldInfo> allFields, HRComplexObjContext context) {
        this.calFieldList = calFieldList;
        this.sourceRowMeta = sourceRowMeta;
        // getResultRowMeta reads sourceRowMeta and calFieldList, so both must already be assigned
        // when this line runs.
        this.resultRowMeta = getResultRowMeta();
        this.mainEntityNumber = mainEntityNumber;
        this.relEntityMap = relEntityMap;
        this.sourceFields = this.sourceRowMeta.getFields();
        this.reportFunctionExecuteByCache = new ReportFunctionExecuteByCache(context, allFields);
        this.context = context;
        this.allFields = allFields;
        initConvertFullField();
    }

    private void initConvertFullField() {
        Set<String> existsKey = Arrays.stream(this.sourceFields).map(Field::getAlias).collect(Collectors.toSet());
        int len = this.calFieldList.size();
        for (int i = 0; i < len; i++) {
            HRComplexObjFieldInfo fieldInfo = this.calFieldList.get(i);
            Set<String> refFieldAliasSet = fieldInfo.getRefFieldAliasSet();
            for (String key : refFieldAliasSet) {
                // Aliases that the source row does not carry are skipped here, and map later
                // passes null for them.
                if (!existsKey.contains(key)) {
                    continue;
                }
                DynamicProperty property = new EntityPropParseUtil().getDynamicProperty(this.mainEntityNumber, this.relEntityMap, key);
                if (property != null && QueryEntityUtil.checkEntityEnumProp(property)) {
                    transferFieldMap.put(key, property);
                }
            }
        }
    }

    @Override
    public Object[] map(Row row) {
        Object[] newRow = new Object[this.resultRowMeta.getFieldCount()];
        for (int i = 0; i < this.sourceFields.length; i++) {  //先赋原字段值
            newRow[i] = row.get(sourceFields[i].getAlias());
        }
        Set<String> existsKey = Arrays.stream(this.sourceFields).map(Field::getAlias).collect(Collectors.toSet());
        int len = newRow.length;
        for (int i = this.sourceFields.length; i < len; i++) {   //循环处理所有计算字段
            // Output position i belongs to the calculated field at i minus the number of source
            // fields. For example, with 3 source fields, position 4 evaluates the second
            // calculated field.
            HRComplexObjFieldInfo fieldInfo = this.calFieldList.get(i - this.sourceFields.length);
            String formula = fieldInfo.getFullPath();
            Expr expr = getExpr(formula);
            Set<String> refFieldAliasSet = fieldInfo.getRefFieldAliasSet();
            Map<String, Object> paramMap = new HashMap<>(16);
            for (String key : refFieldAliasSet) {
                Object fieldValue = null;
                if (existsKey.contains(key)) {
                    // 需要转换的属性通过实体属性取值
                    if (transferFieldMap.containsKey(key)) {
                        // The stored value is converted through its entity property, using the
                        // time zone setting that ReportTimeZoneUtil derives from allFields for
                        // this alias, plus the query context.
                        fieldValue = QueryEntityUtil.getEntityProp(transferFieldMap.get(key), row.get(key),
                                ReportTimeZoneUtil.transferDateTimeFieldTimeZone(allFields, key), context);
                    } else {
                        fieldValue = row.get(key);
                    }
                }
                // Aliases missing from the row still enter the map as null, so the formula
                // receives every parameter it references.
                paramMap.putIfAbsent(key, fieldValue);
            }
            newRow[i] = reportFunctionExecuteByCache.getFormulaVal(lruCache, formula, expr, paramMap);
        }
        return newRow;
    }

    private Expr getExpr(String formula) {
        Expr expr = exprCache.get(formula);
        if (expr == null) {
            expr = ReportFunctionExecuteService.getInstance().parseExpr(formula);
            exprCache.put(formula, expr);
        }
        return expr;
    }

    /**
     * 标识map结果的新增字段
     */
    public final RowMeta getResultRowMeta() {
        Field[] sourceFields = sourceRowMeta.getFields();
        // copyOf keeps the source fields at the front and leaves null slots for the loop below to
        // fill. For example, 3 source fields and 2 calculated fields give length 5, with slots 3
        // and 4 new.
        Field[] resultFields = Arrays.copyOf(sourceFields, sourceFields.length + calFieldList.size());
        int len = resultFields.length;
        for (int i = sourceFields.length; i < len; i++) {
            HRComplexObjFieldInfo fieldInfo = calFieldList.get(i - sourceFields.length);
            String alias = fieldInfo.getAlias();
            // Each new field takes the calculated field's alias and its data type as converted by
            // AlgoDataTypeTransUtil.
            Field field = new Field(alias, AlgoDataTypeTransUtil.getDataType(fieldInfo.getDataType()));
            resultFields[i] = field;
        }
        return new RowMeta(resultFields);
    }
}
