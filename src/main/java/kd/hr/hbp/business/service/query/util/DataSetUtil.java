/*
 * Converts an in-memory collection of dynamic objects into an Algo DataSet whose columns are the
 * comma-separated query fields that resolve to a property. fillFieldDataType first resolves each
 * field against the query entity's main or sub entity type and collects column names and data
 * types in parallel, genRowMeta turns them into row metadata, and convertToDataSet then reads one
 * value per column from each object. A value is read directly, or through a three-segment path
 * plus a final property, or, for multi-base-data properties, as a ";"-joined string or the raw
 * collection depending on the current request parameter. Two per-call maps cache property lookups
 * by column name across rows.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DataSetDataType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

public class DataSetUtil {
    
    /**
     * Relies on columns and dataTypes being filled in the same order, so the i-th column name
     * pairs with the i-th type; the LinkedHashSet keeps that insertion order.
     */
    private static RowMeta genRowMeta(Set<String> columns,List<DataType> dataTypes){
        DataType[] dataTypeArr = dataTypes.toArray(new DataType[dataTypes.size()]);
        String[] columnArr = columns.toArray(new String[columns.size()]);
        return RowMetaFactory.createRowMeta(columnArr,dataTypeArr);
    }

    private static void fillFieldDataType(QueryEntityType queryEntity,String queryFields,Set<String> columns,
        List<DataType> dataTypes){
        // Fields are split on commas with no trimming, so each name must match a property path
        // exactly.
        String[] queryFieldArr = queryFields.split(",");
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for(String fieldName : queryFieldArr){
            if (fieldName != null) {
                String entityName = QFilterUtilHR.getSubEntityName(fieldName, queryEntity);
                IDataEntityProperty property;
                // A null sub-entity name means the field belongs to the main entity; its alias
                // prefix is stripped so the property is looked up by its bare name, e.g. with
                // alias "bill" the field "bill.name" is looked up as "name".
                if (entityName == null) {
                    String realFieldName = fieldName;
                    String mainEntityPrex = queryEntity.getEditEntityAliasName() + ".";
                    if (fieldName.startsWith(mainEntityPrex)) {
                        realFieldName = fieldName.replaceFirst(mainEntityPrex, "");
                    }
                    property = QueryEntityUtil.getSimpleProperty(queryEntity.getMainEntityType(), realFieldName);
                } else {
                    // For a sub-entity field the first dotted segment is dropped and the rest is
                    // resolved against that sub-entity's type, e.g. "sub.org.name" is resolved as
                    // "org.name".
                    MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(entityName);
                    String[] nameKeys = fieldName.split("\\.");
                    property = QueryEntityUtil.getSimpleProperty(entityType, fieldName.replaceFirst(nameKeys[0] + ".", ""));
                }
                // Fields with no resolvable property, or already added, are skipped, so there may
                // be fewer columns than fields; a column keeps its original, prefixed name.
                if (property != null && !columns.contains(fieldName)) {
                    DataType dt = DataSetDataType.getDataType(property.getPropertyType());
                    columns.add(fieldName);
                    dataTypes.add(dt);
                }
            }
        }
    }

    /**
     * Returns null when the field list is empty or the entity or collection is null; an empty
     * collection gives a DataSet with columns and no rows. Every branch of the inner loop adds
     * exactly one value per column, which keeps each row array aligned with the row metadata.
     */
    public static DataSet convertToDataSet(QueryEntityType queryEntity,String queryFields,
        DynamicObjectCollection dynamicObjectCollection){
        if(HRStringUtils.isEmpty(queryFields) || dynamicObjectCollection == null
            || queryEntity == null){
            return null;
        }
        Set<String> columns = new LinkedHashSet<>();
        List<DataType> dataTypes = new ArrayList<>();
        fillFieldDataType(queryEntity,queryFields,columns,dataTypes);
        RowMeta rowMeta = genRowMeta(columns,dataTypes);
        // Both caches are keyed only by column name and shared across all rows, so they assume
        // every object has the same data entity type, which must be a MainEntityType or the casts
        // in the helpers fail.
        Map<String,Boolean> propMap = new HashMap<>(16);
        Map<String,Boolean> propTypeMap = new HashMap<>(16);
        List<Object[]> dataList = new ArrayList<>();
        for(DynamicObject dynamicObject : dynamicObjectCollection){
            List<Object> value = new ArrayList<>();
            for(String column : columns){
                String mainEntityPrex = queryEntity.getEditEntityAliasName()+".";
                // The prefix is stripped here too because the objects' own property paths do not
                // carry the main entity alias.
                if(column.startsWith(mainEntityPrex)){
                    column = column.replaceFirst(mainEntityPrex,"");
                }
                String[] columnArr = column.split("\\.");
                // Paths of four or more segments are read in two steps: the first three segments
                // name a nested object and the fourth a property on it, e.g. "a.b.c.name" reads
                // "a.b.c" and then "name"; further segments are ignored.
                if(columnArr.length > 3){
                    //fbilltype.entryentity.seq
                    String fieldName = columnArr[0] + "." + columnArr[1] + "." + columnArr[2];
                    Object valueObj = dynamicObject.get(fieldName);
                    //特殊支持多资料显示为字符串，用;分割
                    if(isMulBaseDataProp(dynamicObject,fieldName,propTypeMap)){
                        valueObj = getMulBaseDataDisplayString(dynamicObject,column,fieldName);
                        value.add(valueObj);
                        continue;
                    }
                    //先去得到得字段对象,下面在取字段属相的值
                    DynamicObject realDyo = dynamicObject.getDynamicObject(fieldName);
                    // A missing nested object yields a null cell rather than an exception.
                    if(realDyo == null){
                        value.add(realDyo);
                        continue;
                    }
                    valueObj = realDyo.get(columnArr[3]);
                    // A referenced object is replaced by its primary key, so the cell holds the id
                    // rather than the object.
                    if(valueObj instanceof DynamicObject){
                        DynamicObject dyo = (DynamicObject) valueObj;
                        valueObj = dyo.getPkValue();
                    }
                    value.add(valueObj);
                } else{
                    Object valueObj = dynamicObject.get(column);
                    //主实体的属性要取PK
                    if(isPropertyOfDataEntityType(dynamicObject,column,propMap)){
                        if(isMulBaseDataProp(dynamicObject,column,propTypeMap)){
                            valueObj = getMulBaseDataDisplayString(dynamicObject,column,column);
                            value.add(valueObj);
                            continue;
                        }else{
                            valueObj = dynamicObject.get(column);
                        }
                    } else {
                        // A two-segment path whose first segment is a multi-base-data property of
                        // the entity, such as "mul.name", is resolved per referenced item; other
                        // two-segment paths keep the value read by the plain get above.
                        String[] splitProps = column.split("\\.");
                        if(splitProps.length == 2 && isPropertyOfDataEntityType(dynamicObject,splitProps[0],propMap)){
                            DynamicProperty property = ((MainEntityType) dynamicObject.getDataEntityType()).getProperty(splitProps[0]);
                            if(property instanceof MulBasedataProp){
                                valueObj = getMulBaseProStringOfMainEntity(propMap, dynamicObject, splitProps);
                                value.add(valueObj);
                                continue;
                            }
                        }
                    }
                    if(valueObj instanceof DynamicObject){
                        DynamicObject dyo = (DynamicObject) valueObj;
                        valueObj = dyo.getPkValue();
                    }
                    value.add(valueObj);
                }
            }
            dataList.add(value.toArray());
        }
        // 创建算法
        String algoKey = "kd.hr.hbp.business.service.query.util.DataSetUtil" + "_" + queryEntity.getName();
        // 创建数据集构造器
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        for (Object[] objects : dataList) {
            dataSetBuilder.append(objects);
        }
        // Rows were appended in the collection's order, so the DataSet keeps the order of the
        // input objects.
        return dataSetBuilder.build();
    }

    /**
     * When the current request asks for strings, reads the property named by the second path
     * segment from each item's referenced base data (its fbasedataid value) and joins them with
     * ";", e.g. names "A" and "B" give "A;B"; otherwise returns the collection itself. The first
     * segment must hold a MulBasedataDynamicObjectCollection or the cast fails.
     */
    private static Object getMulBaseProStringOfMainEntity(Map<String, Boolean> propMap, DynamicObject dynamicObject, String[] splitProps) {
        Object valueObj = null;
        MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) dynamicObject.get(splitProps[0]);
        if(HRQueryEntityHelper.getCurrentRequestParam().isMulBaseDataCollectionToString()){
            List<String> displayValList = new ArrayList<>();
            // 遍历多资料
            for (DynamicObject mulDynObj : mulBasedataDynamicObjectCollection) {
                DynamicObject baseDynObj;
                baseDynObj = (DynamicObject) mulDynObj.get("fbasedataid");
                displayValList.add(baseDynObj.getString(splitProps[1]));
            }
            valueObj = String.join(";", displayValList);
        }else{
            valueObj = mulBasedataDynamicObjectCollection;
        }
        return valueObj;
    }

    /**
     * Works like getMulBaseProStringOfMainEntity, but reads the collection at fieldName and takes
     * the display property from the last segment of column, so "a.b.c.name" shows each item's
     * "name".
     */
    private static Object getMulBaseDataDisplayString(DynamicObject dynamicObject,String column, String fieldName){
        MulBasedataDynamicObjectCollection mulBasedataDynamicObjectCollection = (MulBasedataDynamicObjectCollection) dynamicObject.get(fieldName);
        Object valueObj;
        if(HRQueryEntityHelper.getCurrentRequestParam().isMulBaseDataCollectionToString()){
            List<String> displayValList = new ArrayList<>();
            // 遍历多资料
            for (DynamicObject mulDynObj : mulBasedataDynamicObjectCollection) {
                DynamicObject baseDynObj= (DynamicObject) mulDynObj.get("fbasedataid");
                String displayProp = column.substring(column.lastIndexOf(".") + 1, column.length());
                displayValList.add(baseDynObj.getString(displayProp));
            }
            valueObj = String.join(";", displayValList);
        }else{
            valueObj = mulBasedataDynamicObjectCollection;
        }
        return valueObj;
    }

    /**
     * Memoises whether column is a direct property of the row's entity type; only a cached true
     * short-circuits, so a false result is looked up again on every call.
     */
    private static boolean isPropertyOfDataEntityType(DynamicObject dynamicObject,String column ,Map<String,Boolean> propMap){
        if(propMap.get(column) != null && propMap.get(column)){
            return true;
        }
        DynamicProperty property = ((MainEntityType) dynamicObject.getDataEntityType()).getProperty(column);
        if(property != null) {
            propMap.put(column,Boolean.TRUE);
        } else {
            propMap.put(column,Boolean.FALSE);
        }
        return propMap.get(column);
    }

    /**
     * Same caching pattern as isPropertyOfDataEntityType, but records whether the property is a
     * MulBasedataProp; a name that is not a property at all is cached as false.
     */
    private static boolean isMulBaseDataProp(DynamicObject dynamicObject,String column, Map<String,Boolean> propTypeMap){
        if(propTypeMap.get(column) != null && propTypeMap.get(column)){
            return true;
        }
        DynamicProperty property = ((MainEntityType) dynamicObject.getDataEntityType()).getProperty(column);
        if(property instanceof MulBasedataProp) {
            propTypeMap.put(column,true);
        } else {
            propTypeMap.put(column,false);
        }
        return propTypeMap.get(column);
    }

}
