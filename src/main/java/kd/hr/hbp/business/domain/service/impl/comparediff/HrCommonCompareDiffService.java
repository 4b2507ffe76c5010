/*
 * Detects incoming records that duplicate rows already stored for an entity, by comparing them
 * field by field. isNewData first validates its input and gets an entity-specific strategy from
 * HrCompareDiffFactory, which supplies the default key field, query filters, ignore fields and a
 * row picker. It then loads the database rows whose key values match the incoming ones and
 * compares each incoming object against one chosen stored row, on every property except the
 * ignored ones. Each pair whose compared fields are all equal becomes an output entry, and the
 * response is marked failed. isNewDataBatch runs isNewData for each entry in turn and merges the
 * duplicates it finds.
 */
package kd.hr.hbp.business.domain.service.impl.comparediff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiBatchInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam;
import kd.hr.hbp.business.domain.service.comparediff.IHrCommonCompareDiffService;
import kd.hr.hbp.business.domain.service.comparediff.IHrCompareDiffService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * Holds no per-call state apart from the lazily created singleton, so getInstance can hand the
 * same object to every caller.
 */
public class HrCommonCompareDiffService  implements IHrCompareDiffService {

    private static final Log LOGGER = LogFactory.getLog(HrCommonCompareDiffService.class);
    /**
     * volatile makes the double-checked locking in getInstance safe: another thread never sees a
     * reference to an instance that is not fully constructed.
     */
    private static volatile HrCommonCompareDiffService hrCommonCompareDiffService = null;

    public static HrCommonCompareDiffService getInstance() {
        // The check is repeated inside the lock because two threads can both pass this outer test
        // before one of them creates the instance.
        if (hrCommonCompareDiffService == null) {
            synchronized (HrCommonCompareDiffService.class) {
                if (hrCommonCompareDiffService == null) {
                    hrCommonCompareDiffService = new HrCommonCompareDiffService();
                }
            }
        }
        return hrCommonCompareDiffService;
    }


    /**
     * 判断两个DynamicObject对象相应的属性值是否存在差异，返回true，存在差异，false不存在差异
     *
     * @param stringIgnoreCase 是否忽略字符串大小写，true则忽略大小写，false则不忽略大小写
     * @param checkMultiLang  是否校验多语言，true则校验，false则不校验
     */
    @Override
    public boolean isDiff(DynamicObject dynamicObjectA, DynamicObject dynamicObjectB,
                          Set<String> fieldSet, boolean stringIgnoreCase, boolean checkMultiLang) {
        // Passes stringNullEqualsEmpty as false, so a null string value and an empty string count
        // as a difference here.
        return isDiff(dynamicObjectA,dynamicObjectB,fieldSet,stringIgnoreCase,checkMultiLang,false);
    }

    /**
     * 判断两个DynamicObject对象相应的属性值是否存在差异，返回true，存在差异，false不存在差异
     *
     * @param stringIgnoreCase 是否忽略字符串大小写，true则忽略大小写，false则不忽略大小写
     * @param checkMultiLang  是否校验多语言，true则校验，false则不校验
     * @param stringNullEqualsEmpty   字段值为字符串时 NULL=空字符串。（true : NULL等于空字符串则相同；false : NULL不等于空字符串）
     */
    @Override
    public boolean isDiff(DynamicObject dynamicObjectA, DynamicObject dynamicObjectB,
                          Set<String> fieldSet, boolean stringIgnoreCase, boolean checkMultiLang,boolean stringNullEqualsEmpty) {
        // The loop stops at the first field whose values differ, logs that field, and returns
        // true. An empty fieldSet never enters the loop, so it returns false and the two objects
        // count as identical.
        boolean equal = false;
        for (String field : fieldSet) {
            Object valueA = dynamicObjectA.get(field);
            Object valueB = dynamicObjectB.get(field);
            // All value comparison rules (case folding, multi-language values, null versus empty
            // string) are left to HisCommonService.equalsValueWithAll, and the flags are passed
            // through unchanged.
            equal = HisCommonService.getInstance().equalsValueWithAll(valueA, valueB, stringIgnoreCase, checkMultiLang,stringNullEqualsEmpty);
            if (!equal) {
                LOGGER.info("HrCommonCompareDiffService.isDiff - entity:{} - field:{}", dynamicObjectA.getDynamicObjectType().getName(), field);
                return true;
            }
        }
        return false;
    }

    /**
     * 实现按实体判重校验
     * @param compareDiffApiParam compareDiffApiParam
     */
    @Override
    public HrApiResponse<List<CompareDiffApiOutPutParam>> isNewData(CompareDiffApiInputParam compareDiffApiParam) {
        //参数校验
        validateParam(compareDiffApiParam);
        // validateParam has already rejected an empty entity number and an empty object array, so
        // dynamicObjects[0] further down exists.
        String entityNumber = compareDiffApiParam.getEntityNumber();

        //获取IHrCommonCompareDiffService对象
        IHrCommonCompareDiffService hrCommonCompareDiffService = HrCompareDiffFactory.getInstance(entityNumber);

        //取比对用的关键字段，未指定时取默认关键字段
        String keyField = compareDiffApiParam.getKeyField() == null ? hrCommonCompareDiffService.getDefaultKeyField() : compareDiffApiParam.getKeyField();

        //默认查询过滤条件
        List<QFilter> qFilterList = hrCommonCompareDiffService.getDefaultQFilters();

        //默认忽略字段集合
        Set<String> defaultIgnoreFields = hrCommonCompareDiffService.getDefaultIgnoreFields();
        //合并自定义忽略字段集合
        Set<String> ignoreFields = compareDiffApiParam.getIgnoreFields();
        if(!CollectionUtils.isEmpty(ignoreFields)){
            // The caller's ignore fields are added in place to the set the strategy returned, and
            // that merged set later removes fields from the comparison.
            defaultIgnoreFields.addAll(ignoreFields);
        }

        DynamicObject[] dynamicObjects = compareDiffApiParam.getDynamicObjects();

        // Besides adding the key "in" filter to the strategy's default filters, this call rejects
        // the whole request if any incoming object lacks the key field, has it as a non-simple
        // property, or holds null in it.
        buildQFilters(qFilterList,keyField,dynamicObjects);
        // The helper is bound to the requested entity, so the query below reads only that entity's
        // stored rows.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

        if(CollectionUtils.isEmpty(qFilterList)){
            String errorMsg = ResManager.loadKDString("查询条件为空", "HrCommonCompareDiffService_3", "hrmp-hbp-business");
            LOGGER.error("HrCommonCompareDiffService.isNewData,error :{}",errorMsg);
            throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
        }
        // The filters are applied together, so a stored row is loaded only if it passes the
        // strategy's defaults and has one of the incoming key values.
        DynamicObject[] dyDataFromDb = serviceHelper.loadDynamicObjectArray(qFilterList.toArray(new QFilter[qFilterList.size()]));

        //对比比较字段得到两者需要比较的字段
        DataEntityPropertyCollection dataEntityProperties =
                dynamicObjects[0].getDynamicObjectType().getProperties();
        // Property names come from the type of the first incoming object only, so every object in
        // the array is compared on this one field set. For example, properties {id, number, name,
        // modifytime} with ignore fields {id, modifytime} give the compare set {number, name}.
        Set<String> needCompareFieldSet = invertSelectionFields(dataEntityProperties,defaultIgnoreFields);

        //比对数据库数据，判断是否存在完全相同的数据，如果存在，返回失败及对应数据

        return isDiff(dynamicObjects,dyDataFromDb,keyField,needCompareFieldSet,true,true,hrCommonCompareDiffService,entityNumber,compareDiffApiParam.isStringNullEqualsEmpty());
    }

    /**
     * 按实体批量判重校验
     * @param compareDiffApiBatchInputParam compareDiffApiBatchInputParam
     */
    @Override
    public HrApiResponse<List<CompareDiffApiOutPutParam>> isNewDataBatch(CompareDiffApiBatchInputParam compareDiffApiBatchInputParam) {
        //参数校验
        validateBatchParam(compareDiffApiBatchInputParam);

        //新建返回的集合
        HrApiResponse<List<CompareDiffApiOutPutParam>> multiHrApiRsp = new HrApiResponse<>();
        // Collects the duplicate entries of every batch entry into one flat list.
        List<CompareDiffApiOutPutParam> compareDiffApiOutPutParamList = new ArrayList<>(10);
        List<CompareDiffApiInputParam> compareDiffApiInputParamList = compareDiffApiBatchInputParam.getCompareDiffApiInputParamList();

        // Entries are processed in list order through isNewData. A validation exception thrown for
        // any entry ends the whole batch, and the duplicates already collected are not returned.
        for (int i = 0; i < compareDiffApiInputParamList.size(); i++){
            CompareDiffApiInputParam compareDiffApiInputParam = compareDiffApiInputParamList.get(i);
            HrApiResponse<List<CompareDiffApiOutPutParam>> singleRsp = isNewData(compareDiffApiInputParam);
            List<CompareDiffApiOutPutParam> singleData = singleRsp.getData();
            // The single-entity response leaves its data null when it found no duplicate, so only
            // real matches are merged.
            if(!CollectionUtils.isEmpty(singleData)){
                compareDiffApiOutPutParamList.addAll(singleData);
            }
        }

        multiHrApiRsp.setData(compareDiffApiOutPutParamList);
        // The merged response is marked failed only when at least one entry produced a duplicate.
        // Otherwise it keeps the state HrApiResponse is created with.
        if(!CollectionUtils.isEmpty(multiHrApiRsp.getData())){
            multiHrApiRsp.setSuccess(false);
            multiHrApiRsp.setCode(EnumResponseCode.FAIL.getCode());
            multiHrApiRsp.setData(compareDiffApiOutPutParamList);
            String errorMsg  = ResManager.loadKDString("该数据在数据库中已存在，且与数据库中数据字段值完全相同", "HrCommonCompareDiffService_4", "hrmp-hbp-business");
            LOGGER.error("HrCommonCompareDiffService.isNewDataBatch,error :{}",errorMsg);
            multiHrApiRsp.setErrorMessage(errorMsg);
        }
        return multiHrApiRsp;
    }


    /**
     * 将传入数据与数据库数据逐条比对，字段值完全相同的数据放入返回结果中，并标记为失败
     * @param  dynamicObjects  dynamicObjects
     * @param  dyDataFromDb  dyDataFromDb
     * @param keyField  keyField
     * @param  compareFields  compareFields 需要比较的字段
     * @param stringIgnoreCase 是否忽略字符串大小写，true则忽略大小写，false则不忽略大小写
     * @param checkMultiLang  是否校验多语言，true则校验，false则不校验
     * @param hrCommonCompareDiffService  hrCommonCompareDiffService
     * @param entityNumber entityNumber
     * @param stringNullEqualsEmpty   字段值为字符串时 NULL=空字符串。（true : NULL等于空字符串则相同；false : NULL不等于空字符串）
     */
    private HrApiResponse<List<CompareDiffApiOutPutParam>> isDiff(DynamicObject[] dynamicObjects,
                                                                  DynamicObject[] dyDataFromDb,
                                                                  String keyField,
                                                                Set<String>  compareFields,
                                                                boolean stringIgnoreCase,
                                                                boolean checkMultiLang,
                                                                IHrCommonCompareDiffService hrCommonCompareDiffService,
                                                                String entityNumber,
                                                                boolean stringNullEqualsEmpty){
        // The response stays in its newly created state unless some incoming object proves to be
        // an exact copy of a stored row.
        HrApiResponse<List<CompareDiffApiOutPutParam>> hrApiResponse = new HrApiResponse<>();
        // Both sides are grouped by key value, so an incoming object is only compared with stored
        // rows whose key value is equal to its own.
        Map<Object, List<DynamicObject>> map = groupByKeyDyMap(dynamicObjects,keyField);
        Map<Object, List<DynamicObject>> mapDataFromDb = groupByKeyDyMap(dyDataFromDb,keyField);
        List<CompareDiffApiOutPutParam> compareDiffApiOutPutParamList = null;
        for(Map.Entry<Object, List<DynamicObject>> entry : map.entrySet()){
            Object objKey = entry.getKey();
            List<DynamicObject> dynamicObjectList = entry.getValue();
            List<DynamicObject> dyListFromDb = mapDataFromDb.get(objKey);
            // An incoming key with no stored row is new data, so it is skipped and cannot make the
            // response fail.
            if(dyListFromDb == null){
                continue;
            }
            for (DynamicObject dynamicObject : dynamicObjectList) {
                //过滤数据(这里只保留一条数据)
                DynamicObject dyFromDb =  hrCommonCompareDiffService.filterData(dynamicObject,dyListFromDb);
                // The strategy's filterData picks the one stored row to compare against. A null
                // result means there is no suitable row, so that object is not checked.
                if(null == dyFromDb){
                    continue;
                }
                // Example: incoming A {number=E01, name=Li} and B {number=E02}, and a stored row
                // {number=E01, name=Li}. E02 has no stored group, while A matches the row on every
                // compare field, so isDiff returns false and exactly one output entry is added for
                // A.
                boolean bIsDiff = isDiff(dynamicObject,dyFromDb,compareFields,stringIgnoreCase,checkMultiLang,stringNullEqualsEmpty);
                //如果完全相同，把错误原因，封装到错误信息中。
                if(!bIsDiff){
                    hrApiResponse.setSuccess(false);
                    hrApiResponse.setCode(EnumResponseCode.FAIL.getCode());
                    // The list is created only when the first duplicate appears, so the data stays
                    // null when nothing matched, which isNewDataBatch relies on.
                    if(compareDiffApiOutPutParamList == null){
                        compareDiffApiOutPutParamList = new ArrayList<>(10);
                    }
                    CompareDiffApiOutPutParam compareDiffApiOutPutParam = new CompareDiffApiOutPutParam();
                    compareDiffApiOutPutParam.setEntityNumber(entityNumber);
                    // Each entry pairs the incoming object with the stored row it duplicates, so
                    // the caller can see both.
                    compareDiffApiOutPutParam.setDyOriginal(dynamicObject);
                    compareDiffApiOutPutParam.setDyFromDatabase(dyFromDb);
                    compareDiffApiOutPutParamList.add(compareDiffApiOutPutParam);
                    // The same list reference is set again for every match, so the response always
                    // shows the full list collected so far.
                    hrApiResponse.setData(compareDiffApiOutPutParamList);
                    String errorMsg = ResManager.loadKDString("该数据在数据库中已存在，且与数据库中数据字段值完全相同", "HrCommonCompareDiffService_4", "hrmp-hbp-business");
                    hrApiResponse.setErrorMessage(errorMsg);
                }
            }
        }
        return hrApiResponse;
    }

    /**
     * 参数校验
     * @param compareDiffApiParam  compareDiffApiParam
     */
    private void validateParam(CompareDiffApiInputParam compareDiffApiParam){
        // The three checks (null parameter, empty entity number, empty object array) each throw
        // KDBizException with the FAIL code before any query runs.
        if(compareDiffApiParam == null){
            String errorMsg = ResManager.loadKDString("参数不能为空", "HrCommonCompareDiffService_0", "hrmp-hbp-business");
            throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
        }

        String entityNumber = compareDiffApiParam.getEntityNumber();
        if(HRStringUtils.isEmpty(entityNumber)){
            String errorMsg = ResManager.loadKDString("请填写实体编码。", "HrCommonCompareDiffService_1", "hrmp-hbp-business");
            throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
        }
        DynamicObject[] dynamicObjects = compareDiffApiParam.getDynamicObjects();
        // This guarantee is what lets isNewData read the property set from the first element of
        // the array.
        if(ArrayUtils.isEmpty(dynamicObjects)){
            String errorMsg =  ResManager.loadKDString("动态对象数组不能为空。", "HrCommonCompareDiffService_2", "hrmp-hbp-business");
            throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
        }
    }

    /**
     * 入参校验
     * @param compareDiffApiBatchInputParam compareDiffApiBatchInputParam
     */
    private void validateBatchParam(CompareDiffApiBatchInputParam compareDiffApiBatchInputParam){
        // Only the outer object and its list are checked here. Each inner parameter is validated
        // later by isNewData, one at a time.
        if(compareDiffApiBatchInputParam == null){
            String errorMsg = ResManager.loadKDString("入参不能为空", "HrCommonCompareDiffService_8", "hrmp-hbp-business");
            throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
        }
        List<CompareDiffApiInputParam> compareDiffApiInputParamList = compareDiffApiBatchInputParam.getCompareDiffApiInputParamList();
        if(CollectionUtils.isEmpty(compareDiffApiInputParamList)){
            String errorMsg = ResManager.loadKDString("入参的compareDiffApiInputParamList对象不能为空。", "HrCommonCompareDiffService_9", "hrmp-hbp-business");
            throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
        }
    }


    /**
     * 组装filter
     *
     * @param qFilterList   qFilterList
     * @param keyField      keyField
     * @param dynamicObjects dynamicObjects
     */
    private void buildQFilters( List<QFilter> qFilterList, String keyField, DynamicObject[] dynamicObjects) {
        // A set removes repeated key values, so two incoming objects with the same key add one
        // value to the "in" list.
        Set<Object> objValues = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The key field is checked on each object's own type rather than once, because the
            // objects in the array may have different types.
            if(!dynamicObject.getDynamicObjectType().getProperties().containsKey(keyField)){
                String errorMsg = String.format(ResManager.loadKDString("“%s”字段不存在。",
                        "HrCommonCompareDiffService_5", "hrmp-hbp-business"),keyField);
                throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
            }

            IDataEntityProperty dataEntityProperty = dynamicObject.getDynamicObjectType().getProperties().get(keyField);
            // Only simple-valued properties can be keys. Any other kind of property is rejected
            // before a query is built.
            if(!(dataEntityProperty instanceof DynamicSimpleProperty)){
                String errorMsg = String.format(ResManager.loadKDString("字段 “%s” 不是基本字段类型，无法进行数据比对。"
                        , "HrCommonCompareDiffService_6", "hrmp-hbp-business"),keyField);
                throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
            }

            Object keyValue = dynamicObject.get(keyField);
            // A null key value stops the whole request instead of being dropped, so no incoming
            // object is left out of the comparison unnoticed.
            if(keyValue == null){
                String errorMsg = String.format(ResManager.loadKDString("“%s”字段值为空，无法进行数据比对。", "HrCommonCompareDiffService_7",
                        "hrmp-hbp-business"),keyField);
                throw new KDBizException(new ErrorCode(EnumResponseCode.FAIL.getCode(), errorMsg));
            }
            objValues.add(keyValue);
        }
        // One filter covers all distinct key values. For example, keys E01, E01 and E02 give
        // keyField in (E01, E02).
        QFilter qFilter = new QFilter(keyField, "in", objValues);
        qFilterList.add(qFilter);
    }





    /**
     * 按关键字段值分组，key为关键字段的值
     * @param dynamicObjects  dynamicObjects
     * @param keyField  keyField
     */
    private Map<Object, List<DynamicObject>> groupByKeyDyMap( DynamicObject[] dynamicObjects, String keyField) {
        // Objects with the same key value are added to one list in array order, and values are
        // matched through the map's equals-based lookup.
        Map<Object, List<DynamicObject>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Object key = dynamicObject.get(keyField);
            List<DynamicObject> dynamicObjectList = map.get(key);
            if (dynamicObjectList == null) {
                dynamicObjectList = new ArrayList<>();
                map.put(key, dynamicObjectList);
            }
            dynamicObjectList.add(dynamicObject);
        }
        return map;
    }


    /**
     * 需要比对的字段 == 总字段 -忽略字段
     * @param dataEntityProperties  dataEntityProperties
     * @param defaultIgnoreFields  defaultIgnoreFields
     */
    private Set<String> invertSelectionFields(DataEntityPropertyCollection dataEntityProperties, Set<String> defaultIgnoreFields){
        Set<String> needCompareFieldSet = new HashSet<>(16);
        // Starts from every property name declared on the type.
        dataEntityProperties.forEach(property -> needCompareFieldSet.add(property.getName()));
        // Ignored names that are not properties of the type have no effect, so the compare set is
        // always a subset of the declared properties.
        needCompareFieldSet.removeAll(defaultIgnoreFields);
        return  needCompareFieldSet;
    }


}
