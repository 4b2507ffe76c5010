/*
 * Rewrites each query result row so that enum-like, date and boolean columns carry a converted
 * value, while the raw value moves to an extra column named ORIGINAL_ENUM_VALUE_ plus the column
 * alias. The constructor first resolves a dynamic property for each column and collects the
 * columns marked not to transfer. It then builds the widened output row meta from that data and
 * indexes the new meta by alias; map depends on all three. For each input column, map finds the
 * output position by alias. It converts non-null values through QueryEntityUtil, using a time zone
 * looked up from the field info list, and copies every other value unchanged.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.util.EntityPropParseUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hr.hbp.common.util.ReportTimeZoneUtil;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * algox查询结果字段函数映射，职责：
 * 将返回值的枚举值放到另外一个字段
 * 将返回值的枚举值改为fullName
 *
 */
public class AlgoXFieldTransferMapFunction extends MapFunction {
    private static final long serialVersionUID = 5818491646587609431L;

    /**
     * Input layout. map reads values by their position in this meta and writes them by alias
     * through fieldAliasIndexMap.
     */
    private RowMeta rowMeta;

    private RowMeta newRowMeta;

    /**
     * Maps each output alias to its position in newRowMeta. Every input alias and every added
     * ORIGINAL_ENUM_VALUE_ alias has an entry.
     */
    private Map<String,Integer> fieldAliasIndexMap;

    /**
     * Maps an AlgoX alias to the property used for conversion. Only properties accepted by
     * QueryEntityUtil.checkEntityEnumProp are stored.
     */
    private Map<String, DynamicProperty> transferFieldMap = Maps.newHashMapWithExpectedSize(16);

    private final HRComplexObjContext complexObjCont;

    /**
     * AlgoX aliases whose field info is not marked for transfer. These columns keep their raw
     * value and get no ORIGINAL_ENUM_VALUE_ column.
     */
    private Set<String> notTransFields = Sets.newHashSetWithExpectedSize(16);

    /**
     * Maps an AlgoX alias to the complex-object field alias, which is used to look up the time
     * zone. An alias with no entry falls back to itself.
     */
    private final Map<String, String> fieldAliasMap = Maps.newHashMapWithExpectedSize(16);

    public AlgoXFieldTransferMapFunction(RowMeta rowMeta, HRComplexObjContext complexObjCont, AlgoXParser algoxParser){
        this.rowMeta = rowMeta;
        this.complexObjCont = complexObjCont;
        // Must run before buildNewRowMeta, which reads the transferFieldMap and notTransFields
        // filled here.
        initTransferFieldMap(rowMeta, complexObjCont, algoxParser);
        this.newRowMeta = this.buildNewRowMeta(rowMeta, transferFieldMap);
        Field[] fields = newRowMeta.getFields();
        fieldAliasIndexMap = Maps.newHashMapWithExpectedSize(fields.length);
        for(int index = 0; index < fields.length; index++){
            this.fieldAliasIndexMap.put(fields[index].getAlias(), index);
        }
    }

    /**
     *
     * 返回值有两个场景：
     * 1、匹配到动态实体的属性（含时间类型、bool类型），非空值转换成对应的字段值，原始值放到ORIGINAL_ENUM_VALUE_字段
     * 2、没有匹配到动态实体的属性或字段不转换，返回原始值
     * */
    @Override
    public RowX map(RowX row) {
        RowX result =  new RowX(newRowMeta.getFieldCount());
        for(int index = 0; index < rowMeta.getFieldCount(); ++index){
            Field field = rowMeta.getField(index);
            String fieldEntityAlias = field.getAlias();
            Object originalValue = row.get(index);
            // The unboxing relies on every input alias being present in the new meta, which holds
            // because buildNewRowMeta keeps the original alias for each column.
            int newFieldIndex = fieldAliasIndexMap.get(fieldEntityAlias);
            DynamicProperty prop = transferFieldMap.get(fieldEntityAlias);

            // Timestamp columns without a resolved property fall back to DateProp. Boolean columns
            // always use BooleanProp, which replaces any resolved property.
            if (field.getDataType().equals(DataType.TimestampType)){
                // 如果是日期类型， 给属性赋值一个日期属性
                if (prop == null){
                    prop = new DateProp();
                }
            } else if (field.getDataType().equals(DataType.BooleanType)){
                // 如果是bool类型，给属性赋值一个布尔属性
                prop = new BooleanProp();
            }

            // The conditions match the ones buildNewRowMeta uses to add the ORIGINAL_ENUM_VALUE_
            // column (non-null property, alias not in notTransFields), so the lookup below finds
            // it. A null value takes the else branch and leaves that extra column unset.
            if(originalValue != null && prop != null && !notTransFields.contains(fieldEntityAlias)){
                // 非空值的话，转成对应的字段值
                TimeZone dateTimeFieldTimeZone =
                    ReportTimeZoneUtil.transferDateTimeFieldTimeZone(complexObjCont.getComplexObjFieldInfoList(),
                        fieldAliasMap.getOrDefault(fieldEntityAlias, fieldEntityAlias));
                Object value = QueryEntityUtil.getEntityProp(prop, originalValue,dateTimeFieldTimeZone,this.complexObjCont);
                result.set(newFieldIndex, value);
                int originalFieldIndex = fieldAliasIndexMap.get("ORIGINAL_ENUM_VALUE_" + fieldEntityAlias);
                result.set(originalFieldIndex, originalValue);
            }else {
                result.set(newFieldIndex, originalValue);
            }
        }
        return result;
    }

    private void initTransferFieldMap(RowMeta oldRowMeta, HRComplexObjContext complexObjCont, AlgoXParser algoxParser) {
        // Maps a related entity alias to its entity number. When two relations share an alias, the
        // later one wins.
        Map<String, String> relEntityMap = complexObjCont.getJoinRelationList().stream()
                .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
                        HRComplexObjJoinRelation::getRelEntityNumber, (key1, key2) -> key2));
        String entityNumber = complexObjCont.getEntityNumber();
        EntityPropParseUtil propParseUtil = new EntityPropParseUtil();
        for (Field field : oldRowMeta.getFields()){
            String fieldEntityAlias = field.getAlias();
            AlgoXFieldInfo algoXFieldInfo = algoxParser.getAlgoXFieldInfoByAlgoXAlias(fieldEntityAlias);
            // Columns the parser does not know get no property, so they pass through unchanged
            // unless they are timestamp or boolean.
            if(algoXFieldInfo == null){
                continue;
            }
            HRComplexObjFieldInfo fieldInfo = algoXFieldInfo.getFieldInfo();
            fieldAliasMap.put(fieldEntityAlias, fieldInfo.getAlias());
            DynamicProperty prop;
            // Type "1" fields are resolved against the main entity first. If that fails, each
            // related entity number is tried in the map's iteration order, stopping at the first
            // that resolves.
            if("1".equals(fieldInfo.getFieldType())) { //只处理标准字段
                prop = propParseUtil.convertFullFieldName(entityNumber, algoXFieldInfo.getFullPath());
                if(prop == null){
                    for(String value : relEntityMap.values()){
                        prop = propParseUtil.convertFullFieldName(value, algoXFieldInfo.getFullPath());
                        if(prop != null){
                            break;
                        }
                    }
                }
            } else {
                // Other field types get a generic property only for the boolean and datetime data
                // types; anything else stays unconverted.
                DataTypeEnum dataType = fieldInfo.getDataType();
                if (DataTypeEnum.BOOLEAN == dataType) {
                    // 布尔型，值转换成显示值
                    prop = new BooleanProp();
                } else if (DataTypeEnum.DATETIME == dataType) {
                    // 如果是日期类型，给属性赋值一个日期类型
                    prop = new DateProp();
                } else {
                    prop = null;
                }
            }

            if(prop != null && QueryEntityUtil.checkEntityEnumProp(prop)){
                transferFieldMap.put(fieldEntityAlias, prop);
            }
            // This is recorded even when no property was found, so the flag also blocks the
            // timestamp and boolean fallbacks in map and buildNewRowMeta.
            if (!fieldInfo.isTransfer()) {
                notTransFields.add(fieldEntityAlias);
            }
        }
    }

    /**
     * 构造新查询结果字段 rowMeta
     * 新查询结果字段逻辑 1、没有匹配到动态实体的属性且非时间类型、非bool类型，或字段不转换，保留原始字段
     * 2、时间类型和bool类型,结果映射为String，并追加常量枚举原始值字段
     * 3、匹配到动态实体的其他属性,结果 = 原始结果 + 常量枚举原始值
     * 
     */
    private RowMeta buildNewRowMeta(RowMeta oldRowMeta, Map<String, DynamicProperty> transferFieldMap) {
        Field[] originalFields = oldRowMeta.getFields();
        List<Field> fields = Lists.newArrayListWithExpectedSize(originalFields.length + transferFieldMap.size());
        for (Field originalField : originalFields) {
            String originalFieldAlias = originalField.getAlias();
            DynamicProperty prop = transferFieldMap.get(originalFieldAlias);
            DataType originalDataType = originalField.getDataType();
            // Both timestamp and boolean columns are marked with a BooleanProp here, so both take
            // the BooleanProp branch below and become String columns.
            if (originalDataType.equals(DataType.TimestampType) || originalDataType.equals(DataType.BooleanType)) {
                prop = new BooleanProp();
            }
            // 需要转换的字段追加一个存放原始值的字段
            if (prop == null || notTransFields.contains(originalField.getAlias())) {
                fields.add(originalField);
            } else {
                // The raw column goes just before the converted one. For example, input [a enum
                // String, b Timestamp, c Integer unmatched] gives [ORIGINAL_ENUM_VALUE_a, a,
                // ORIGINAL_ENUM_VALUE_b, b String, c]. So b's input value at index 1 is written
                // converted at index 3, and raw at index 2.
                fields.add(new Field("ORIGINAL_ENUM_VALUE_" + originalField.getAlias(), originalDataType));
                if (prop instanceof BooleanProp) {
                    // 如果是布尔类型，转换后的值为字符串
                    fields.add(new Field(originalField.getName(), originalField.getAlias(), DataType.StringType, false));
                } else if (prop instanceof DateTimeProp) {
                    // 如果是日期（日期时间）类型，格式化后再取
                    fields.add(new Field(originalField.getName(), originalField.getAlias(), DataType.StringType, false));
                } else {
                    fields.add(originalField);
                }
            }
        }
        // Output order follows input order, with each converted column preceded by its raw
        // counterpart.
        return new RowMeta(fields.toArray(new Field[]{}));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
