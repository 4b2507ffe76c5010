/*
 * Evaluates calculated fields row by row and writes each result back into the same row, so the row
 * layout never changes. The constructor groups, for each calculated field key, the parser's field
 * infos for the fields its formula references. map collects the current values of those fields
 * into a parameter map keyed by field alias. It evaluates the formula through
 * ReportFunctionExecuteByCache, using an LRU cache shared by all rows this instance maps, then
 * coerces the result to the column's data type and stores it. The constructor also builds
 * enumFieldMap, which holds the enum properties of the referenced fields.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.service.complexobj.util.EntityPropParseUtil;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.QueryEntityUtil;

/**
 * 计算字段处理流程如下：
 * 1、先根据引用字段获取原始字段的值，放在map中
 * 2、根据缓存和表达式处理，获取计算字段的值
 * 3、将计算结果转换为字段的类型后写回当前行
 * */
public class CalculateMapFunction extends MapFunction {

    private static final long serialVersionUID = -3149802223036010412L;
    protected RowMeta rowMeta;

    protected AlgoXParser algoxParser;

    /**
     * Maps a calculated field key from getCalculateFieldInfoMap to the field infos its formula
     * references. It is built once, so map does not query the parser on every row.
     */
    protected Map<String, List<AlgoXFieldInfo>> calFieldRefFieldAliasMap;

    /**
     * Maps a referenced field's alias to its enum property, as filled by initConvertFullField.
     */
    protected Map<String, DynamicProperty> enumFieldMap;

    /**
     * Passed to every formula evaluation. It lives as long as this instance, so evaluations on
     * different rows share it.
     */
    private RptLRUCache<String, Object> lruCache = new RptLRUCache(1000);

    private ReportFunctionExecuteByCache reportFunctionExecuteByCache;

    private HRComplexObjContext complexObjCont;

    public CalculateMapFunction(RowMeta rowMeta, AlgoXParser algoxParser,
                                HRComplexObjContext complexObjCont) {
        this.rowMeta = rowMeta;
        this.algoxParser = algoxParser;
        // Must run before initConvertFullField, which reads calFieldRefFieldAliasMap.
        this.calFieldRefFieldAliasMap = initRefMap();
        this.enumFieldMap = initConvertFullField(complexObjCont);
        // Assigned only after initConvertFullField, which therefore uses its argument instead of
        // this field.
        this.complexObjCont = complexObjCont;
        this.reportFunctionExecuteByCache = new ReportFunctionExecuteByCache(complexObjCont,
                complexObjCont.getComplexObjFieldInfoList());
    }

    /**
     * 过滤枚举字段并放到map中
     * */
    private Map<String, DynamicProperty> initConvertFullField(HRComplexObjContext complexObjCont) {
        Map<String, DynamicProperty> enumFieldMap = Maps.newHashMapWithExpectedSize(16);
        String mainEntityNumber = complexObjCont.getEntityNumber();
        // Maps related entity alias to number, as in AlgoXFieldTransferMapFunction. On a
        // duplicate alias the later relation wins.
        Map<String, String> relEntityMap = complexObjCont.getJoinRelationList().stream()
                .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
                        HRComplexObjJoinRelation::getRelEntityNumber, (key1, key2) -> key2));

        Map<String, AlgoXFieldInfo> calculateFieldInfoMap = getCalculateFieldInfoMap();
        for (Map.Entry<String, AlgoXFieldInfo> calculateFieldInfoEntry : calculateFieldInfoMap.entrySet()) {
            List<AlgoXFieldInfo> algoXFieldInfoList = calFieldRefFieldAliasMap.get(calculateFieldInfoEntry.getKey());
            // Relies on initRefMap having stored a list for every key. Both loops walk the same
            // map returned by getCalculateFieldInfoMap.
            for (AlgoXFieldInfo fieldInfo : algoXFieldInfoList){
                DynamicProperty property = new EntityPropParseUtil()
                        .getDynamicProperty(mainEntityNumber, relEntityMap, fieldInfo.getFullPath());
                // A property is kept only if it resolves through the main entity or a related
                // entity and is accepted as an enum property. It is stored under the referenced
                // field's alias.
                if (property != null && QueryEntityUtil.checkEntityEnumProp(property)) {
                    enumFieldMap.put(fieldInfo.getAlias(), property);
                }
            }
        }
        return enumFieldMap;
    }

    @Override
    public RowX map(RowX row) {
        Map<String, AlgoXFieldInfo> calculateFieldInfoMap = getCalculateFieldInfoMap();
        for (Map.Entry<String, AlgoXFieldInfo> calculateFieldInfoEntry : calculateFieldInfoMap.entrySet()) {
            List<AlgoXFieldInfo> algoXFieldInfoList = calFieldRefFieldAliasMap.get(calculateFieldInfoEntry.getKey());
            AlgoXFieldInfo calculateFieldInfo = calculateFieldInfoEntry.getValue();
            HRComplexObjFieldInfo complexObjFieldInfo = calculateFieldInfo.getFieldInfo();
            // The formula receives referenced values keyed by field alias, not by AlgoX column
            // alias; duplicate aliases keep the last value read.
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(algoXFieldInfoList.size());
            for (AlgoXFieldInfo fieldInfo : algoXFieldInfoList){
                int fieldIndex = rowMeta.getFieldIndex(fieldInfo.getAlgoXAlias());
                String alias = fieldInfo.getAlias();
                // 插件字段去掉别名前缀
                if ("4".equals(fieldInfo.getFieldInfo().getFieldType())){
                    // Only the first occurrence is removed; for example,
                    // PLUGIN_FIELD_ALIAS_PREFIX_score becomes score. replaceFirst treats the
                    // prefix as a regex, and this prefix contains no special characters.
                    alias = alias.replaceFirst("PLUGIN_FIELD_ALIAS_PREFIX_", "");
                }
                paramMap.put(alias, row.get(fieldIndex));
            }
            // The formula is identified by the calculated field's full path and evaluated against
            // the parameter map, with lruCache passed along.
            Object val = reportFunctionExecuteByCache.getFormulaVal(lruCache, complexObjFieldInfo.getFullPath(), paramMap);
            int fieldIndex = rowMeta.getFieldIndex(calculateFieldInfo.getAlgoXAlias());
            DataType dataType = rowMeta.getDataType(fieldIndex);
            // For example, a Double 3.7 landing in a Long column becomes 3 before it is written.
            val = dataTypeCompatible(dataType, val);
            // 表达式结果为StringBuilder时转成字符串
            row.set(fieldIndex, checkTypeAndReplaceData(val));
        }
        // The input row is updated in place and returned, not copied.
        return row;
    }

    @ExcludeFromJacocoGeneratedReport
    private Object checkTypeAndReplaceData(Object val) {
        // Any other value, including null, is returned unchanged.
        if (val instanceof StringBuilder){
            return ((StringBuilder) val).toString();
        }
        return val;
    }

    protected Map<String, AlgoXFieldInfo> getCalculateFieldInfoMap() {
        return algoxParser.getCalculateFieldInfoMap();
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The same meta as the input, because results overwrite existing calculated columns.
        return rowMeta;
    }

    private Map<String, List<AlgoXFieldInfo>> initRefMap() {
        Map<String, AlgoXFieldInfo> calculateFieldInfoMap = getCalculateFieldInfoMap();
        Map<String, List<AlgoXFieldInfo>> refFieldMap = Maps.newHashMapWithExpectedSize(calculateFieldInfoMap.size());
        for (Map.Entry<String, AlgoXFieldInfo> calculateFieldInfoEntry : calculateFieldInfoMap.entrySet()) {
            AlgoXFieldInfo calculateFieldInfo = calculateFieldInfoEntry.getValue();
            HRComplexObjFieldInfo complexObjFieldInfo = calculateFieldInfo.getFieldInfo();
            Set<String> refFieldAliasSet = complexObjFieldInfo.getRefFieldAliasSet();
            // Resolves the aliases the formula references into the parser's field infos, including
            // calculated ones.
            List<AlgoXFieldInfo> algoXFieldInfoList = algoxParser.getAlgoXFieldInfoListWithCalculate(refFieldAliasSet);
            refFieldMap.put(calculateFieldInfoEntry.getKey(), algoXFieldInfoList);
        }
        return refFieldMap;
    }

    /**
     * 转换回原来类型<br/>
     */
    private Object dataTypeCompatible(DataType dataType, Object oldValue) {
        Object returnValue = oldValue;
        if (DataType.LongType.equals(dataType)) {
            if (oldValue instanceof Integer || oldValue instanceof BigDecimal || oldValue instanceof Double ||
                    oldValue instanceof Float) {
                // Going through the String form keeps a Double such as 0.1 as exactly 0.1 rather
                // than its binary expansion. longValue then drops any fraction.
                BigDecimal temp = new BigDecimal(String.valueOf(oldValue));
                returnValue = temp.longValue();
            }

        } else if (DataType.BigDecimalType.equals(dataType)) {
            if (oldValue instanceof Integer || oldValue instanceof Long || oldValue instanceof Double ||
                    oldValue instanceof Float) {
                returnValue = new BigDecimal(String.valueOf(oldValue));
            }

        } else if (DataType.IntegerType.equals(dataType)) {
            if (oldValue instanceof Long || oldValue instanceof BigDecimal || oldValue instanceof Double ||
                    oldValue instanceof Float) {
                // intValue drops the fraction, so Long 5 stays 5 and BigDecimal 2.9 becomes 2.
                BigDecimal temp = new BigDecimal(String.valueOf(oldValue));
                returnValue = temp.intValue();
            }
        }
        // Every value, whether converted above or not, then passes through
        // QueryEntityUtil.convertDataValueType with the enum for the column's data type. This
        // includes types none of the branches above handle.
        returnValue = QueryEntityUtil.convertDataValueType(AlgoDataTypeTransUtil.getDataTypeEnum(dataType),returnValue,null,this.complexObjCont);
        return returnValue;
    }
}
