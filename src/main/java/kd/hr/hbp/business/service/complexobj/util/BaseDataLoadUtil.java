/*
 * Post-processes complex-object query rows, which are maps keyed by field alias, and changes them
 * in place. dataTransfer and dimensionDataTransfer use the alias-to-property map from
 * fillTransferField to convert enum-like and date-time values. reloadBdProp first gathers basedata
 * ids from keys ending in ".id", including keys in nested maps. It then loads those basedata
 * objects with only the requested properties and writes the referenced values back into each row,
 * falling back to defaults when a value is null. resetBasedataField writes only the normalized
 * ids. Both basedata paths rely on getIdTypeMap to decide whether an id is compared as a string or
 * as a Long.
 */
package kd.hr.hbp.business.service.complexobj.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hr.hbp.common.util.ReportTimeZoneUtil;

import org.apache.commons.lang3.StringUtils;

public class BaseDataLoadUtil {
    private static final Log LOGGER = LogFactory.getLog(BaseDataLoadUtil.class);

    /**
     * Builds a map from alias to the property used for conversion. Aliases flagged as not
     * transferable are skipped. Entity fields whose resolved property passes checkEntityEnumProp
     * are added. Then every transferable DATETIME field whose field type is not "1" gets a new
     * DateProp, which replaces any earlier entry for the same alias.
     */
    private static Map<String, DynamicProperty> fillTransferField(List<EntityFieldInfo> fieldInfoList, List<HRComplexObjFieldInfo> allFields){
        Map<String, DynamicProperty> enumFieldMap = Maps.newHashMapWithExpectedSize(16);
        // Only aliases listed in allFields can be excluded here, so an entity field missing from
        // allFields is still treated as transferable.
        Set<String> notTransferFields = allFields.stream().filter(field -> !field.isTransfer())
                .map(HRComplexObjFieldInfo::getAlias)
                .collect(Collectors.toSet());
        EntityPropParseUtil propParseUtil = new EntityPropParseUtil();
        for (EntityFieldInfo entityFieldInfo : fieldInfoList) {
            if(notTransferFields.contains(entityFieldInfo.getAlias())){
                continue;
            }
            String entityNumber = entityFieldInfo.getFieldEntityNumber();
            String fullFieldName = FieldFullPathParseUtil.getFullFieldName(entityFieldInfo.getFieldEntityAlias(), entityFieldInfo.getAlias());
            DynamicProperty property = propParseUtil.convertFullFieldName(entityNumber, fullFieldName);
            if (QueryEntityUtil.checkEntityEnumProp(property)) {
                enumFieldMap.put(entityFieldInfo.getAlias(), property);
            }
        }
        for (HRComplexObjFieldInfo fieldInfo : allFields) {
            if (!fieldInfo.isTransfer() || HRStringUtils.equals(fieldInfo.getFieldType(), "1")) {
                continue;
            }
            if (fieldInfo.getDataType() == DataTypeEnum.DATETIME) {
                enumFieldMap.put(fieldInfo.getAlias(), new DateProp());
            }
        }
        return enumFieldMap;
    }

    /**
     * For every row and every mapped alias, replaces the value with the converted one. An alias
     * absent from a row is still written, holding whatever getEntityProp returns for a null input.
     */
    public static void dataTransfer(List<Map<String, Object>> list, List<EntityFieldInfo> fieldInfoList,
                                    List<HRComplexObjFieldInfo> allFields, HRComplexObjContext context) {
        Map<String, DynamicProperty> fillTransferFieldMap = fillTransferField(fieldInfoList, allFields);

        for (Map<String, Object> dataMap : list) {
            for (Map.Entry<String, DynamicProperty> entry : fillTransferFieldMap.entrySet()) {
                Object originalValue = dataMap.get(entry.getKey());
                // The time zone is looked up again for each row and field pair, from the field's
                // entry in allFields.
                TimeZone dateTimeFieldTimeZone = ReportTimeZoneUtil.transferDateTimeFieldTimeZone(allFields, entry.getKey());
                Object value = QueryEntityUtil.getEntityProp(entry.getValue(), originalValue, dateTimeFieldTimeZone, context);
                dataMap.put(entry.getKey(), value);
            }
        }
    }

    /**
     * Works like dataTransfer, but the rows hold DimensionData wrappers, so the wrapper is updated
     * in place and the row map itself is not modified.
     */
    public static void dimensionDataTransfer(List<Map<String, DimensionData>> list, List<EntityFieldInfo> fieldInfoList,
                                             List<HRComplexObjFieldInfo> allFields, HRComplexObjContext context) {
        Map<String, DynamicProperty> fillTransferFieldMap = fillTransferField(fieldInfoList, allFields);

        for (Map<String, DimensionData> dataMap : list) {
            for (Map.Entry<String, DynamicProperty> entry : fillTransferFieldMap.entrySet()) {
                DimensionData dimensionData = dataMap.get(entry.getKey());
                if (dimensionData != null) {
                    // Only entries present in the row are converted, date-times in the field's
                    // time zone as in dataTransfer.
                    TimeZone dateTimeFieldTimeZone = ReportTimeZoneUtil.transferDateTimeFieldTimeZone(allFields, entry.getKey());
                    Object value = QueryEntityUtil.getEntityProp(entry.getValue(), dimensionData.getValue(), dateTimeFieldTimeZone, context);
                    dimensionData.setValue(value);
                }
            }
        }
    }


    /**
     * Fills basedata property columns such as bu.name from the id column bu.id. It collects ids
     * from all rows first, so each basedata entity is loaded in one batch instead of once per row.
     */
    public static void reloadBdProp(List<Map<String, Object>> list, List<EntityFieldInfo> fieldInfoList) {
        Map<String, String> idTypeMap = getIdTypeMap(fieldInfoList);
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
        for (Map<String, Object> resultMap : list) {
            // The empty prefix starts collection at the top level; nested maps are walked with
            // their parent key as the prefix.
            buildBaseDataId("", resultMap, baseDataIdMap, idTypeMap);
        }
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        // Keyed by convert field, then by id. Convert fields whose property is not a BasedataProp,
        // or whose requested properties are only id, get no entry here, so the loop below leaves
        // those columns untouched.
        Map<String, Map<Object, DynamicObject>> entityMap = loadBaseDataProp(fieldInfoList, baseDataIdMap, mainEntityTypeUtil);
        //繁忙字段转换字段为key，实际字段做为Value
        Map<String, List<EntityFieldInfo>> cvtFieldOriginFieldInfoMap = fieldInfoList.stream()
                .filter(fi -> baseDataIdMap.containsKey(fi.getConvertField()))
                .collect(Collectors.groupingBy(EntityFieldInfo::getConvertField));

        LOGGER.info("complexobj load basedataprop:{}", cvtFieldOriginFieldInfoMap.keySet());
        for (Map<String, Object> dataMap : list) {
            for (Map.Entry<String, Map<Object, DynamicObject>> mapEntry : entityMap.entrySet()) {
                String convertField = mapEntry.getKey();
                Object convertFieldVal = dataMap.get(convertField);
                // A missing id becomes "0" (0L unless the key is a string). Null ids were never collected, so this
                // lookup normally finds nothing and the fields fall through to setDefVal.
                if (convertFieldVal == null) {
                    convertFieldVal = "0";
                }
                // Ids are normalized the same way addId collected them. For example, "1001"
                // becomes 1001L unless the basedata primary key is a string, so that the lookup
                // matches the Long keys of the loaded objects.
                if (isNumber(convertFieldVal) && !HRStringUtils.equals(idTypeMap.get(convertField), "string")) {
                    convertFieldVal = Long.parseLong(convertFieldVal.toString());
                }
                DynamicObject bdDyo = mapEntry.getValue().get(convertFieldVal);

                // This list is never null: entityMap only holds convert fields that passed the
                // same containsKey filter used to build this grouping.
                List<EntityFieldInfo> fieldInfos = cvtFieldOriginFieldInfoMap.get(convertField);
                for (EntityFieldInfo fieldInfo : fieldInfos) {
                    //如果是填充转换id字段，需要进行id字段赋值
                    if (fieldInfo.getAlias().equals(convertField)) {
                        dataMap.put(fieldInfo.getAlias(), convertFieldVal);
                        continue;
                    }
                    // Derives the property path on the basedata object. For convertField "p.bu.id"
                    // with entity alias "p" and originField "bu.name", the steps give bdField "bu"
                    // and bdProp "name".
                    String originField = fieldInfo.getOriginField();
                    String bdField = removeIdSuffix(convertField);
                    //去除前缀实体
                    String fieldEntityAlias = fieldInfo.getFieldEntityAlias();
                    if (bdField.startsWith(fieldEntityAlias + ".")) {
                        bdField = bdField.replaceFirst(fieldEntityAlias + "\\.", "");
                    }
                    // For an entry field such as "entry.bu", the leading segment is dropped only
                    // when the main entity really declares it as an EntryProp.
                    if (fieldInfo.isEntryField()) {
                        String[] split = bdField.split("\\.");
                        //分录字段需要去掉分录前缀
                        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(fieldInfo.getFieldEntityNumber());
                        DynamicProperty property = entityType.getProperty(split[0]);
                        if (property instanceof EntryProp) {
                            bdField = bdField.replaceFirst(split[0] + "\\.", "");
                        }
                    }

                    //去除基础资料字段，如基础资料字段为name。的字符,保留多字段路径
                    String bdProp = originField.replaceFirst(bdField + "\\.", "");

                    Object value = null;
                    if (bdDyo != null) {
                        value = bdDyo.get(bdProp);
                    }
                    // Multilingual values are reduced to the single string that getLocaleValue
                    // returns.
                    if (value instanceof OrmLocaleValue){
                        value = ((OrmLocaleValue) value).getLocaleValue();
                    }
                    // A missing basedata object and a null property value are handled the same
                    // way, so both get the default.
                    if(value == null){
                        value = setDefVal(mainEntityTypeUtil, fieldInfo, bdProp, value);
                    }
                    dataMap.put(fieldInfo.getAlias(), value);

                }
            }
        }
    }

    /**
     * Falls back to the metadata default of bdProp on the basedata entity the field points to. Any
     * exception, including a missing property, drops to type-based defaults: the numeric types all
     * get Integer 0. Other types keep the passed value, which the only caller passes as null.
     */
    private static Object setDefVal(MainEntityTypeUtil mainEntityTypeUtil, EntityFieldInfo fieldInfo, String bdProp, Object value) {
        //如果加载出来的字段是NUll,使用默认机制兜底,如int字段没得默认为0，String字段默认为“”。Boolean默认为false
        try {
            // The cast to BasedataProp throws when the convert field is not a basedata field,
            // which sends control to the type-based fallback.
            BasedataProp bdFieldProp = (BasedataProp) new EntityPropParseUtil().convertFullFieldName(fieldInfo.getFieldEntityNumber(), removeIdSuffix(fieldInfo.getConvertField()));
            MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(bdFieldProp.getBaseEntityId());
            DynamicProperty property = entityType.getProperty(bdProp);
            value = property.getDefaultValue();
        } catch (Exception e) {
            //获取默认值异常时，按数据类型兜底赋值
            if (fieldInfo != null) {
                DataTypeEnum dataType = fieldInfo.getDataType();
                if (dataType == DataTypeEnum.STRING) {
                    value = "";
                } else if (dataType == DataTypeEnum.LONG
                        || dataType == DataTypeEnum.INTEGER
                        || dataType == DataTypeEnum.BIGDECIMAL) {
                    value = 0;
                } else if (dataType == DataTypeEnum.BOOLEAN) {
                    value = false;
                }
            }
        }
        return value;
    }

    /**
     * 简单删除id后缀，实际使用的时候应用类型字段带有id后缀
     */
    private static String removeIdSuffix(String input) {
        // Only a trailing ".id" is removed, so "p.bu.id" becomes "p.bu" and "p.bu" is returned
        // unchanged.
        if (input.endsWith(".id")) {
            return input.substring(0, input.length() - 3);
        } else {
            return input;
        }
    }

    /**
     * 用基础资料id值重置相应的转换字段，不读取基础资料对象
     */
    public static void resetBasedataField(List<Map<String, Object>> list, List<EntityFieldInfo> fieldInfoList) {
        // Unlike reloadBdProp, this method loads no objects. Every alias that shares a convert
        // field receives that row's normalized id.
        Map<String,String> idTypeMap = getIdTypeMap(fieldInfoList);

        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
        for (Map<String, Object> resultMap : list) {
            buildBaseDataId("", resultMap, baseDataIdMap, idTypeMap);
        }
        //繁忙字段转换字段为key，实际字段做为Value
        Map<String, List<EntityFieldInfo>> cvtFieldOriginFieldInfoMap = fieldInfoList.stream()
                .filter(fi -> baseDataIdMap.containsKey(fi.getConvertField()))
                .collect(Collectors.groupingBy(EntityFieldInfo::getConvertField));

        LOGGER.info("complexobj load basedataprop:{}", cvtFieldOriginFieldInfoMap.keySet());
        for (Map<String, Object> dataMap : list) {
            // It iterates the id types rather than the collected ids. A typed convert field that
            // no row contained yields an empty list below, so nothing is written for it.
            for (String convertField : idTypeMap.keySet()) {
                Object convertFieldVal = dataMap.get(convertField);
                // A missing id is written as "0", which becomes 0L unless the key type is string.
                if (convertFieldVal == null) {
                    convertFieldVal = "0";
                }
                if (isNumber(convertFieldVal) && !HRStringUtils.equals(idTypeMap.get(convertField), "string")) {
                    convertFieldVal = Long.parseLong(convertFieldVal.toString());
                }
                List<EntityFieldInfo> fieldInfos = cvtFieldOriginFieldInfoMap.getOrDefault(convertField, Collections.emptyList());
                for (EntityFieldInfo fieldInfo : fieldInfos) {
                    dataMap.put(fieldInfo.getAlias(), convertFieldVal);

                }
            }
        }
    }

    /**
     * Maps each convert field ending in ".id" to "string" or "bigint", according to the primary
     * key type of the basedata entity it references. Fields that are not basedata are left out,
     * and callers then fall back to the digits check.
     */
    public static Map<String, String> getIdTypeMap(List<EntityFieldInfo> fieldInfoList) {
        Map<String, String> idTypeMap = new HashMap<>();
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for (EntityFieldInfo entityFieldInfo : fieldInfoList) {
            String convertField = entityFieldInfo.getConvertField();
            //判断bu.id格式
            if (convertField != null && convertField.endsWith(".id")) {
                String fieldEntityNumber = entityFieldInfo.getFieldEntityNumber();
                // Strips the prefix down to the field number. For example, "p.entry.bu.id" on an
                // entry field becomes "entry.bu.id", then "bu.id", and the field number is "bu".
                // For a layered field, only the first segment after these steps is looked up.
                convertField = convertField.replaceFirst(entityFieldInfo.getFieldEntityAlias() + "\\.", "");
                //分录字段需要去掉分录前缀
                if (entityFieldInfo.isEntryField()) {
                    convertField = convertField.substring(convertField.indexOf('.') + 1);
                }
                String fieldNumber = convertField;
                //兼容基础资料层级字段
                if (convertField.contains(".")) {
                    fieldNumber = convertField.substring(0, convertField.indexOf('.'));
                }
                IDataEntityProperty property = mainEntityTypeUtil.getMainEntityType(fieldEntityNumber).getAllFields().get(fieldNumber);
                String baseEntityId = null;
                if (property instanceof BasedataProp) {
                    baseEntityId = ((BasedataProp) property).getBaseEntityId();
                } else if (property instanceof MulBasedataProp) {
                    baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
                }
                if (baseEntityId == null) {
                    continue;
                }
                // Any primary key type other than String, such as long, is recorded as "bigint".
                Class<?> propertyType = mainEntityTypeUtil.getMainEntityType(baseEntityId).getPrimaryKey().getPropertyType();
                String pkType;
                if (propertyType == String.class) {
                    pkType = "string";
                } else {
                    pkType = "bigint";
                }
                // The key is the unmodified convert field, which matches the keys that the row
                // loops read.
                idTypeMap.put(entityFieldInfo.getConvertField(), pkType);
            }
        }

        return idTypeMap;
    }

    /**
     * Returns, for each convert field, its basedata objects keyed by id. Each load selects only
     * the properties that resolveBdprop gathered for that basedata entity. Those property sets are
     * grouped by basedata entity, so two convert fields that point to the same entity load the
     * union of their properties.
     */
    private static Map<String, Map<Object, DynamicObject>> loadBaseDataProp(List<EntityFieldInfo> fieldInfoList,
                                                                            Map<String, Set<Object>> baseDataIdMap,
                                                                            MainEntityTypeUtil mainEntityTypeUtil) {
        Map<String, Map<Object, DynamicObject>> entityMap = Maps.newHashMapWithExpectedSize(16);
        //收集加载字段列表
        Map<String, String> bdLoadPropMap = resolveBdprop(fieldInfoList, mainEntityTypeUtil);
        //处理同一字段多个加载字段场景，同一字段需要进行合并处理
        Map<String, EntityFieldInfo> fieldInfoMap = fieldInfoList.stream()
                .filter(fi -> baseDataIdMap.containsKey(fi.getConvertField()))
                .collect(Collectors.toMap(EntityFieldInfo::getConvertField, Function.identity(), (k1, k2) -> k1));
        for (Map.Entry<String, Set<Object>> baseMap : baseDataIdMap.entrySet()) {
            //加载基础资料字段，一条基础资料数据处理各个转换字段
            Map<Object, DynamicObject> baseSelectMap = Maps.newHashMapWithExpectedSize(baseMap.getValue().size());
            String bdField = removeIdSuffix(baseMap.getKey());
            //获取基础资料对应的实体属性，如果字段包含层级关系，需要拿尾部节点的
            EntityFieldInfo handFieldInfo = fieldInfoMap.get(baseMap.getKey());
            if(null == handFieldInfo){
                continue;
            }
            String entityNumber = handFieldInfo.getFieldEntityNumber();
            // 去除基础资料前缀
            String fieldEntityAlias = handFieldInfo.getFieldEntityAlias();
            if (bdField.startsWith(fieldEntityAlias + ".")) {
                bdField = bdField.replaceFirst(fieldEntityAlias + "\\.", "");
            }
            MainEntityType dataEntityTypeNest = mainEntityTypeUtil.getMainEntityType(entityNumber);
            //如果是分录字段需要去掉分录前缀
            String[] split = bdField.split("\\.");
            DynamicProperty property;
            // For entry fields, only the first two segments are used: the entry name and then the
            // basedata field on the entry's item type.
            if (split.length > 1 && handFieldInfo.isEntryField()) {
                EntryProp entryProp = (EntryProp) dataEntityTypeNest.getProperty(split[0]);
                EntityType itemType = (EntityType) entryProp.getDynamicCollectionItemPropertyType();
                property = itemType.getProperty(split[1]);
            } else {
                property = dataEntityTypeNest.getProperty(bdField);
            }
            if (!(property instanceof BasedataProp)) {
                continue;
            }
            BasedataProp basedataProp = (BasedataProp) property;
            DynamicObject[] subjoinEntityArray = null;
            String selectProperties = bdLoadPropMap.get(basedataProp.getBaseEntityId());
            // A list that is exactly "id" means that no extra property was requested, so no load
            // is needed.
            if (!HRStringUtils.isEmpty(selectProperties) && !selectProperties.equals("id")) {
                //获取字段加载对象类型
                DynamicObjectType type = getSubEntityType(basedataProp.getBaseEntityId(), selectProperties);
                // Loads all collected ids for this convert field in one call, using a subtype
                // restricted to the selected properties.
                subjoinEntityArray = BusinessDataServiceHelper.load(baseMap.getValue().toArray(new Object[0]), type);
                //装和到MAP
                convertArrayToMap(subjoinEntityArray, baseSelectMap);
                entityMap.put(baseMap.getKey(), baseSelectMap);
            }

        }

        return entityMap;
    }

    /**
     * Keys are the value of each object's "id" property; an object with a repeated id overwrites
     * the earlier one.
     */
    private static void convertArrayToMap(DynamicObject[] objects, Map<Object, DynamicObject> map) {
        for (DynamicObject object : objects) {
            Object id = object.get("id");
            map.put(id, object);
        }
    }

    private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        // Parts are trimmed and collected in a set, so repeated property names collapse into one.
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<>(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        return EntityMetadataCache.getSubDataEntityType(entityName, select);
    }

    /**
     * Gathers, for each basedata entity, the properties that fields reference through it. Entry
     * fields are resolved against the entry's item type, and the entry name is the first segment
     * of the alias after the entity alias is removed.
     */
    private static Map<String, String> resolveBdprop(List<EntityFieldInfo> fieldInfoList, MainEntityTypeUtil mainEntityTypeUtil) {
        Map<String, Set<String>> bdLoadFieldsMap = Maps.newHashMapWithExpectedSize(16);
        for (EntityFieldInfo fieldInfo : fieldInfoList) {
            MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(fieldInfo.getFieldEntityNumber());
            if (fieldInfo.isEntryField()) {
                String alias = fieldInfo.getAlias();
                String fieldAlias = alias;
                if(fieldAlias.startsWith(fieldInfo.getFieldEntityAlias())){
                    fieldAlias = fieldAlias.replaceFirst(fieldInfo.getFieldEntityAlias() + "\\.", "");
                }
                String[] split = fieldAlias.split("\\.");
                EntryProp entryProp = (EntryProp) dataEntityType.getProperty(split[0]);
                EntityType itemType = (EntityType) entryProp.getDynamicCollectionItemPropertyType();
                recordBdField(itemType, fieldInfo.getOriginField(), bdLoadFieldsMap);
            } else {
                recordBdField(dataEntityType, fieldInfo.getOriginField(), bdLoadFieldsMap);
            }

        }
        Map<String, String> bdLoadPropMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, Set<String>> entry : bdLoadFieldsMap.entrySet()) {
            Set<String> value = entry.getValue();
            // The properties come from a HashSet, so their order in the joined list is not fixed.
            bdLoadPropMap.put(entry.getKey(), StringUtils.join(value.toArray(new String[value.size()]), ','));
        }
        return bdLoadPropMap;
    }

    /**
     * For originField "bu.name", this records "id" and "name" under bu's basedata entity id. For
     * "bu.org.name", it records "org.name". A single-segment name such as "bu" is ignored.
     */
    private static void recordBdField(EntityType dataEntityType, String fieldName, Map<String, Set<String>> bdLoadFieldsMap) {
        String[] nameKeys = fieldName.split("\\.");
        //需要有层级字段才处理，只有实体字段的不处理
        if (nameKeys.length < 2) {
            return;
        }
        IDataEntityProperty property = dataEntityType.getProperty(nameKeys[0]);
        if (property instanceof DynamicComplexProperty) {
            BasedataProp basedataProp = (BasedataProp) property;
            String bdEntityId = basedataProp.getBaseEntityId();
            //去除基础资料字段
            String bdField = fieldName.replaceFirst(nameKeys[0] + "\\.", "");
            Set<String> bdFieldSet = bdLoadFieldsMap.get(bdEntityId);
            if (bdFieldSet == null) {
                bdFieldSet = Sets.newHashSetWithExpectedSize(16);
                //主键id必然加载
                bdFieldSet.add("id");
            }
            bdFieldSet.add(bdField);
            // The put is needed because the set may have been newly created above.
            bdLoadFieldsMap.put(bdEntityId, bdFieldSet);
        } else if (property instanceof EntryProp) {
            EntryProp entryProp = (EntryProp) property;
            entryProp.getDynamicCollectionItemPropertyType();
        }
    }

    /**
     * Registers every key that ends in ".id" as soon as it is first seen, even when its value is
     * null, and adds each non-null value through addId. For a nested map, the parent's own key
     * plus a dot becomes the prefix of the child keys.
     */
    private static void buildBaseDataId(String preName, Map<String, Object> resultMap, Map<String, Set<Object>> baseDataIdMap, Map<String, String> idTypeMap) {
        for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
            if (baseDataIdMap.containsKey(preName + entry.getKey())) {
                Set<Object> objectSet = baseDataIdMap.get(preName + entry.getKey());
                addId(objectSet, entry, idTypeMap);
            } else if (entry.getKey().endsWith(".id")) {
                Set<Object> idSet = new HashSet<>();
                addId(idSet, entry, idTypeMap);
                baseDataIdMap.put(preName + entry.getKey(), idSet);
            } else if (entry.getValue() instanceof Map) {
                Map<String, Object> value = (Map<String, Object>) entry.getValue();
                buildBaseDataId(entry.getKey() + ".", value, baseDataIdMap, idTypeMap);
            }
        }
    }

    /**
     * StringUtils.isNumeric accepts only Unicode digits, so "-5", "1.5" and "" all return false
     * and keep their original form.
     */
    private static boolean isNumber(Object value) {
        boolean isNumber = false;
        if (value != null) {
            isNumber = StringUtils.isNumeric((value).toString());
        }
        return isNumber;
    }

    /**
     * Normalizes an id before it is stored. For a "bigint" type it is parsed to a Long; for any
     * other known type it is kept as is. With no known type it is parsed only when it is all
     * digits, so "1001" becomes 1001L and "A01" stays a string. Digit strings beyond the Long
     * range, or non-numeric "bigint" values, make parseLong throw.
     */
    private static void addId(Set<Object> idSet, Map.Entry<String, Object> entry, Map<String, String> idTypeMap) {
        Object value = entry.getValue();
        // Null ids are never collected, which is why a row without an id finds nothing in the
        // loaded map.
        if (value == null) {
            return;
        }
        String idType = idTypeMap.get(entry.getKey());
        if (HRStringUtils.isNotEmpty(idType)) {
            if (HRStringUtils.equals(idType, "bigint")) {
                idSet.add(Long.parseLong(value.toString()));
            } else {
                idSet.add(value);
            }


        } else {
            if (isNumber(value)) {
                idSet.add(Long.parseLong(value.toString()));
            } else {
                idSet.add(value);
            }
        }

    }
}
