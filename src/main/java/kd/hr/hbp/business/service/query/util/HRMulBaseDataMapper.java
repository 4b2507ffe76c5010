/*
 * Loads multi-base-data values for a batch of records and sets them onto the matching dynamic
 * objects. Calls must follow an order: buildMulBaseDataDataMap queries the link rows for the
 * constructor's primary keys and groups them by record id, addMulBaseDataRow then records for each
 * object which base-data ids it should receive, and loadAndFillMulBaseDataRows reads all those
 * base data in one cache load and writes a new collection into each recorded object. The maps and
 * the row list are per-instance state filled by the first two steps and consumed by the last.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.query.model.mulbasedata.HRMulBaseData;
import kd.hr.hbp.business.service.query.model.mulbasedata.HRMulBaseDataQueryInfo;
import kd.hr.hbp.business.service.query.model.mulbasedata.HRMulBaseDataRow;

class HRMulBaseDataMapper {
    /**
     * Name of the item property that holds the referenced base data object; its id is kept under
     * this name plus "_id".
     */
    protected static final String F_BASE_DATA_ID = "fbasedataid";
    protected static final String HR_MULTI_BASE_DATA_IN_Tag = "$hrMultiBaseDataInTag$";
    /**
     * For each multi-base-data property, maps a record's primary key to its link rows in query
     * order.
     */
    private final Map<MulBasedataProp, Map<Object, List<HRMulBaseData>>> mulBaseDataDataMap;
    private final MainEntityType mainEntityType;
    private final Map<MulBasedataProp, LinkedHashSet<Object>> mulBaseDataObjectTypeMap = new HashMap<>(16);
    /**
     * Rows awaiting their values, added by addMulBaseDataRow and processed by
     * loadAndFillMulBaseDataRows.
     */
    private final List<HRMulBaseDataRow> mulBaseDataRows = new ArrayList<>(10);
    private final List<Object> pkList;
    /**
     * The property whose rows loadAndFillMulBaseDataRows fills; buildMulBaseDataDataMap must have
     * been called with it first, or that method finds no map and fails.
     */
    private final MulBasedataProp mulBasedataProp;

    HRMulBaseDataMapper(MainEntityType mainEntityType, List<Object> pkList,MulBasedataProp mulBasedataProp) {
        this.mainEntityType = mainEntityType;
        this.pkList = pkList;
        this.mulBaseDataDataMap = new HashMap<>();
        this.mulBasedataProp = mulBasedataProp;
    }

    /**
     * 构建内存的mulBaseDataDataMap：main_entity_pk->List<mul_bd_pks>
     * 生成mulBaseDataDataMap map数据结构
     */
    void buildMulBaseDataDataMap(MulBasedataProp mulBasedataProp) {
        IDataEntityType complexType = mulBasedataProp.getComplexType();
        // Both flags record whether the base data and the main entity use a LongProp primary key,
        // and go into the query info alongside the ids.
        boolean isBaseDataPkLongType = complexType.getPrimaryKey() instanceof LongProp;
        boolean isPkLongType = mainEntityType.getPrimaryKey() instanceof LongProp;

        FilterField filterField = FilterField.create(mainEntityType, mulBasedataProp.getName());
        // A property the filter layer cannot resolve on the main entity stops the whole load with
        // a field-not-exist error naming the property.
        if (filterField == null) {
            throw new KDBizException(BosErrorCode.fieldNotExist, mainEntityType.getName(),
                String.format(ResManager.loadKDString("%1$s，错误代码: %2$s", "MulBaseDataMapper_0", "bos-dao",
                    new Object[0]), mulBasedataProp.getName(), "FIELDNOTEXISTS000022"));
        }
        String dbRouteKey = mainEntityType.getDBRouteKey();
        // Takes the primary key alias of the entity that directly owns the property, which is not
        // necessarily the main entity.
        String entryPKAlias = filterField.getFieldProp().getParent().getPrimaryKey().getAlias();
        HRMulBaseDataQueryInfo mulBaseDataQueryInfo =
                new HRMulBaseDataQueryInfo(dbRouteKey, mulBasedataProp.getItemType().getAlias(), entryPKAlias,
                        isPkLongType, pkList, isBaseDataPkLongType);
        List<HRMulBaseData> mulBaseDataList = HRMulBaseDataQuery.getMulBaseData(mulBaseDataQueryInfo);
        //生成map数据格式
        Map<Object, List<HRMulBaseData>> billPkToMulBaseDataPkMap = new HashMap<>(16);
        // Groups link rows by record id, keeping query order, e.g. rows (1,10), (1,11), (2,10)
        // give {1: [10, 11], 2: [10]}; a later call for the same property replaces its map.
        for (HRMulBaseData mulBaseDataItem : mulBaseDataList) {
            List<HRMulBaseData> list = billPkToMulBaseDataPkMap.get(mulBaseDataItem.getFid());
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(mulBaseDataItem);
            billPkToMulBaseDataPkMap.put(mulBaseDataItem.getFid(), list);
        }
        mulBaseDataDataMap.put(mulBasedataProp, billPkToMulBaseDataPkMap);
    }

    private MulBasedataDynamicObjectCollection getMulBaseDataPropValue(MulBasedataProp mulBasedataProp,
                                                                       Map<Object, DynamicObject> refBaseDynObj,
                                                                       DynamicObject parent) {
        MulBasedataDynamicObjectCollection objs = new MulBasedataDynamicObjectCollection(
                mulBasedataProp.getDynamicCollectionItemPropertyType(), parent);
        // Item order follows refBaseDynObj's iteration order, which for the LinkedHashMap built in
        // loadAndFillMulBaseDataRows is the row's id order.
        for (Map.Entry<Object, DynamicObject> entry : refBaseDynObj.entrySet()) {
            DynamicObject bsdObj = entry.getValue();
            DynamicObject newObj = new DynamicObject(mulBasedataProp.getDynamicCollectionItemPropertyType());
            //设置多资料的引用对象的值
            newObj.set(F_BASE_DATA_ID, bsdObj);
            //保持fbasedataid_id是id，而不是dynamicObject
            newObj.set(F_BASE_DATA_ID + "_id", entry.getKey());
            objs.add(newObj);
        }
        return objs;
    }

    void addMulBaseDataRow(MulBasedataProp mulBasedataProp, Object pkValue, DynamicObject parent,
                           MulBasedataProp originalMulProp) {
        // A record with no link rows, or a property whose map was never built, records nothing, so
        // that object's current value is left unchanged.
        Object[] baseDataPkList = getMulBaseDataPkList(mulBasedataProp, pkValue);
        if (baseDataPkList.length == 0) {
            return;
        }
        LinkedHashSet<Object> allBaseDataIdSet = mulBaseDataObjectTypeMap.get(mulBasedataProp);
        if (allBaseDataIdSet == null) {
            allBaseDataIdSet = new LinkedHashSet<>(10);
        }
        allBaseDataIdSet.addAll(Arrays.asList(baseDataPkList));
        mulBaseDataObjectTypeMap.put(mulBasedataProp, allBaseDataIdSet);
        // The lookup property and the target property can differ: mulBasedataProp selects the link
        // rows, originalMulProp later receives the collection.
        mulBaseDataRows.add(new HRMulBaseDataRow(mulBasedataProp, baseDataPkList, parent, originalMulProp));
    }

    /**
     * 加载多资料的基础资料&填充到内存中
     */
    void loadAndFillMulBaseDataRows() {
        DynamicObjectType complexType = (DynamicObjectType) mulBasedataProp.getRefBaseProp().getComplexType();
        Map<Object, List<HRMulBaseData>> oneMulBaseDataMap = mulBaseDataDataMap.get(mulBasedataProp);
        List<Object> baseDataIdList = new ArrayList<>();
        // Gathers the base-data ids of every record in the map, not only those with recorded rows,
        // so ids may repeat across records before the single cache load.
        for (Map.Entry<Object, List<HRMulBaseData>> entry : oneMulBaseDataMap.entrySet()) {
            List<HRMulBaseData> mulBaseDataList = entry.getValue();
            for (HRMulBaseData mulBaseData : mulBaseDataList) {
                baseDataIdList.add(mulBaseData.getFBaseDataId());
            }
        }

        Map<Object, DynamicObject> refBaseDynObj = BusinessDataReader.loadFromCache(baseDataIdList.toArray(), complexType);
        for (HRMulBaseDataRow mulBaseDataRow : mulBaseDataRows) {
            // Only rows recorded for the constructor's property are filled; rows recorded for
            // other properties are left as they are.
            if (mulBaseDataRow.getMulBaseDataProp().equals(mulBasedataProp)) {
                LinkedHashMap<Object, DynamicObject> rowRefBaseDynObj = new LinkedHashMap<>(mulBaseDataRow.getPkList().length);
                // Ids whose base data could not be loaded are dropped, and a repeated id collapses
                // to one entry in the LinkedHashMap.
                for (Object baseDataId : mulBaseDataRow.getPkList()) {
                    DynamicObject dynamicObject = refBaseDynObj.get(baseDataId);
                    if (dynamicObject != null) {
                        rowRefBaseDynObj.put(baseDataId, dynamicObject);
                    }
                }
                // If none of a row's ids loaded, its object keeps its previous value instead of
                // getting an empty collection.
                if (!rowRefBaseDynObj.isEmpty()) {
                    mulBaseDataRow.getOriginalMulProp().setValueFast(mulBaseDataRow.getDynamicObject(),
                            getMulBaseDataPropValue(mulBaseDataRow.getOriginalMulProp(), rowRefBaseDynObj,
                                    mulBaseDataRow.getDynamicObject()));
                }
            }
        }

    }

    private Object[] getMulBaseDataPkList(IDataEntityProperty dataEntityProperty, Object pkValue) {
        Map<Object, List<HRMulBaseData>> map = mulBaseDataDataMap.get(dataEntityProperty);
        if (map == null) {
            return new Object[0];
        }
        // Lookup is by equals, so pkValue must have the same boxed type as the record ids in the
        // map, e.g. a Long key does not find an Integer key.
        List<HRMulBaseData> mulBaseDataList = map.get(pkValue);
        if (mulBaseDataList == null) {
            return new Object[0];
        }
        Object[] baseDataIdList = new Object[mulBaseDataList.size()];
        int i = 0;
        for (HRMulBaseData mulBaseData : mulBaseDataList) {
            baseDataIdList[i++] = mulBaseData.getFBaseDataId();
        }
        return baseDataIdList;
    }
}
