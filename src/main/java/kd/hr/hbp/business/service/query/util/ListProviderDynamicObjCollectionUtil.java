/*
 * Converts raw query rows, each a map from field paths such as "dept.id" to values, into a
 * DynamicObjectCollection of a given DynamicObjectType for a list view.
 * createDynamicObjectCollection first gathers every referenced basedata id from all rows and
 * batch-loads those records, reading only the columns named in selectFields. It also registers
 * HRMulBaseDataMapper instances for multi-select basedata fields. It then builds one object per
 * row, dispatching each selected field to the main-entity or sub-entity builder, and applies
 * decryption and user time-zone conversion along the way. Multi-language and privacy fields met
 * while building are queued, then reloaded in bulk by the special-field loaders at the end. The
 * reload setters must be called before building, because they create the caches and lists that the
 * decrypt and multi-language paths use.
 */
package kd.hr.hbp.business.service.query.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.multi.FieldDecrypt;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hr.hbp.common.util.UserDateTimeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * LIST界面配置查询服务时返回值处理的工具类
 *
 */
public class ListProviderDynamicObjCollectionUtil {

    /**
     * Records per-field build failures with the row index and row map, date conversion failures,
     * and empty basedata ids.
     */
    private static final Log LOGGER = LogFactory.getLog(ListProviderDynamicObjCollectionUtil.class);
    /**
     * 查询实体类型
     */
    private QueryEntityType queryEntity;
    /**
     * 查询字段
     */
    private String selectFields;
    /**
     * 重新加载加密字段
     */
    private boolean reloadDecryptField;
    /**
     * 查询是否解密字段缓存
     */
    private Set<String> queryDecryptFieldKeyCache;
    /**
     * 重新加载多语文本字段
     */
    private boolean reloadMultiLangField;

    /**
     * Multi-language fields found while rows are built, handed to QueryMultiLangFieldLoader after
     * the collection is complete; created only by setReloadMultiLangField.
     */
    private List<QueryFieldInfo> queryMultiLangFieldInfos;

    /**
     * Keys of the form entityName + "_" + fieldName, so each multi-language field is queued once
     * however many rows contain it.
     */
    private Set<String> queryMultiLangFieldKeyCache;

    /**
     * Encrypted fields queued by parsePrivacyProp for QueryPrivacyFiledLoader, which restores
     * their plain text after the rows are built.
     */
    private List<QueryFieldInfo> queryPrivacyFieldInfos;

    /**
     * Keys of the form entityName + "_" + fieldName, so each privacy field is queued once per
     * instance.
     */
    private Set<String> queryPrivacyFieldKeyCache;

    /**
     * Reused by setValueFast to turn each Timestamp into a Date in the system time zone; the
     * Calendar is mutated per value, so one instance should be used by one thread at a time.
     */
    private Calendar calendar = Calendar.getInstance(KDDateUtils.getSysTimeZone());

    public boolean isReloadDecryptField() {
        return reloadDecryptField;
    }

    public boolean isReloadMultiLangField() {
        return reloadMultiLangField;
    }

    public void setReloadDecryptField(boolean reloadDecryptField) {
        this.reloadDecryptField = reloadDecryptField;

        // The decrypt key cache exists only after this call; tryDecryptField reads it only when
        // the flag is true, so the flag and the cache are set together.
        queryDecryptFieldKeyCache = new HashSet<>(16);
        // The privacy list and cache are replaced here as well, so calling this after rows were
        // built discards the privacy fields queued so far.
        queryPrivacyFieldInfos = new ArrayList<>(16);
        queryPrivacyFieldKeyCache = new HashSet<>(16);
    }

    public void setReloadMultiLangField(boolean reloadMultiLangField) {
        this.reloadMultiLangField = reloadMultiLangField;
        // The multi-language list and cache exist only after this call; without it
        // parseMultiLangProp returns at once and queues nothing.
        queryMultiLangFieldInfos = new ArrayList<>(16);
        queryMultiLangFieldKeyCache = new HashSet<>(16);
        queryPrivacyFieldInfos = new ArrayList<>(16);
        queryPrivacyFieldKeyCache = new HashSet<>(16);
    }

    /**
     * selectFields is a comma-separated list of field paths; it decides both which columns each
     * row object receives and which basedata properties are loaded.
     */
    public ListProviderDynamicObjCollectionUtil(String selectFields, QueryEntityType queryEntity) {
        this.selectFields = selectFields;
        this.queryEntity = queryEntity;

        // Privacy structures are created here because parsePrivacyProp runs whenever ORM privacy
        // is enabled, whether or not either setter is called.
        queryPrivacyFieldInfos = new ArrayList<>(16);
        queryPrivacyFieldKeyCache = new HashSet<>(16);
    }

    //缓存多基础资料字段
    List<HRMulBaseDataMapper> mulBaseDataMappers = new ArrayList<>();
    //分别缓存子实体的type
    Map<String, MainEntityType> mainEntityTypeMap = new HashMap<>(16);
    //二级以上分层多基础字段缓存用map
    Map<String, MulBasedataProp> mulBaseDataPropMap = new HashMap<>(16);

    /**
     * 结果集转换成动态实体集合
     *
     * @param list                      查询结果
     * @param start                     开始游标
     * @param dynamicObjectCollection   动态实体集合
     * @param dt                        动态实类型
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection createDynamicObjectCollection(List<Map<String, Object>> list, int start,
                                                                 DynamicObjectCollection dynamicObjectCollection, DynamicObjectType dt) {
        // Collects, across all rows, the set of ids for every key ending in ".id". For example,
        // two rows with "dept.id" values "1001" and 1002 give {"dept.id": {1001L, 1002L}}.
        Map<String, Set<Object>> baseDataIdMap = new HashMap();
        for (Map<String, Object> resultMap : list) {
            buildBaseDataId("", resultMap, baseDataIdMap);
        }
        /**
         * 预先加载所有基础资料数据，提高性能
         *
         */
        //字段对应的基础资料数据,key 为字段名(非别名)
        Map<String, Map<Object, DynamicObject>> entityMap = Maps.newHashMapWithExpectedSize(16);
        //处理主实体的 basedata
        Map<String, String> bdLoadPropMap = resolveBdprop();
        // Each entry is one reference field and all its ids, so each basedata type is loaded in a
        // single call rather than once per row.
        for (Map.Entry<String, Set<Object>> baseMap : baseDataIdMap.entrySet()) {
            /**
             * map 里存放基础资料的 key 是基础资料id
             */
            Map<Object, DynamicObject> baseSelectMap = Maps.newHashMapWithExpectedSize(baseMap.getValue().size());
            // A non-null result means the key starts with a sub-entity alias rather than a
            // main-entity field.
            String subEntityName = QFilterUtilHR.getSubEntityName(baseMap.getKey(), queryEntity);
            if (subEntityName != null) {
                String[] nameKeys = baseMap.getKey().split("\\.");
                // A two-part key such as "entry.id" is the sub-entity's own primary key, so the
                // raw id is the column value and there is nothing to load.
                if (nameKeys.length == 2 && nameKeys[1].equalsIgnoreCase("id")) {
                    //如果是引用字段的主键，则跳过（返回给前端是id字段的值，就行了），不用解析为基础资料
                    continue;
                }
            }
            /**
             * map.getKey() 实际上是主实体 key，子实体的 基础资料 key 不相同
             */
            String entityName = removeIdSuffix(baseMap.getKey());
            // The key without ".id", e.g. "dept", is looked up on the query entity. If that fails,
            // the first segment is read as a join alias or an entity name, and the second segment
            // is looked up in that type.
            DynamicProperty property = queryEntity.getProperty(entityName);
            if (null == property) {
                String[] entityNameArr = entityName.split("\\.");
                DynamicProperty firstProp = queryEntity.getProperty(entityNameArr[0]);
                if (firstProp instanceof JoinProperty) {
                    JoinProperty joinProperty = (JoinProperty) firstProp;
                    DynamicObjectType dynamicComplexPropertyType = joinProperty.getDynamicComplexPropertyType();
                    property = dynamicComplexPropertyType.getProperty(entityNameArr[1]);
                } else {
                    MainEntityType dataEntityTypeNest = EntityMetadataCache.getDataEntityType(entityNameArr[0]);
                    property = dataEntityTypeNest.getProperty(entityNameArr[1]);
                }
            }
            // Plain fields that happen to end in ".id" are not references and need no preload.
            if(!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)){
                continue;
            }
            if (property instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) property;
                DynamicObject[] subjoinEntityArray = null;
                // bdLoadPropMap is keyed by the basedata entity, not by the field, so two fields
                // pointing at the same entity share one column list. No entry means no column of
                // that entity was selected.
                String selectProperties = bdLoadPropMap.get(basedataProp.getBaseEntityId());
                if (HRStringUtils.isEmpty(selectProperties)) {
                    continue;
                }
                // A sub type holding only the selected columns keeps the load narrow; its ids come
                // straight from the rows.
                DynamicObjectType type = getSubEntityType(basedataProp.getBaseEntityId(), selectProperties);
                subjoinEntityArray = BusinessDataServiceHelper.load(baseMap.getValue().toArray(new Object[0]), type);

                /**
                 * 存放到 entityMap 的 value 为 baseSelectMap,并且基础资料 type
                 * 不一样，适配多基础资料
                 */
                convertArrayToMap(subjoinEntityArray, baseSelectMap);
                /**
                 * key 还是取得主实体字段，而非子实体
                 */
                entityMap.put(entityName, baseSelectMap);
                // Multi-select fields inside the loaded basedata get their own mappers over the
                // same id set.
                addMulBaseDataPropOfBaseDataProp(baseMap, selectProperties, type);
            } else if (property instanceof  MulBasedataProp) {
                //加载mulBaseData的map
                String selectProperties = bdLoadPropMap.get(((MulBasedataProp) property).getBaseEntityId());
                if (HRStringUtils.isEmpty(selectProperties)) {
                    continue;
                }
                // If the target type declares the full path as a multi-select field, the mapper is
                // built against the query entity. Otherwise it is built against the entity that
                // owns the property.
                MulBasedataProp  mulBasedataProp = (MulBasedataProp)dt.getProperty(entityName);
                if(mulBasedataProp!=null){
                    // The mapper receives the field's id list.
                    HRMulBaseDataMapper hrMulBaseDataMapper = new HRMulBaseDataMapper(queryEntity, Arrays.asList(baseMap.getValue().toArray(new Object[0])), mulBasedataProp);
                    hrMulBaseDataMapper.buildMulBaseDataDataMap(mulBasedataProp);
                    mulBaseDataMappers.add(hrMulBaseDataMapper);
                    continue;
                }
                mulBasedataProp = (MulBasedataProp) property;
                // The owning entity is expected to be a MainEntityType here.
                MainEntityType dataEntityType = (MainEntityType) mulBasedataProp.getParent();
                HRMulBaseDataMapper hrMulBaseDataMapper = new HRMulBaseDataMapper(dataEntityType, Arrays.asList(baseMap.getValue().toArray(new Object[0])), mulBasedataProp);
                hrMulBaseDataMapper.buildMulBaseDataDataMap(mulBasedataProp);
                mulBaseDataMappers.add(hrMulBaseDataMapper);
            }
        }

        // 动态加载实体集合，避免不必要触发数据事件，以及提升性能
        dynamicObjectCollection.beginInit();

        // One converter serves every row and field of this call.
        UserDateTimeUtil userDateTimeUtil = new UserDateTimeUtil();
        // These names drive the per-row loop, so a column present in the row map but absent here
        // is not copied into the row object.
        String[] listFields = selectFields.split(",");
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            // 一个 DynamicObject 对应一行
            DynamicObject dyn = new DynamicObject(dt);
            // 过滤掉不需要的字段，因为有些系统字段需要查询
            for (int j = 0; j < listFields.length; j++) {
                String fieldName = listFields[j];
                // i + start is the absolute row index used for the row-number column. With start
                // 20, the first row of this page gets index 20 and shows 21.
                buildDynamicObject(dyn, fieldName, map, entityMap, i + start,userDateTimeUtil);
            }

            // Rows are added while the collection is in init mode, opened by beginInit and closed
            // by endInit below.
            dynamicObjectCollection.add(dyn);
        }
        //把所有mulBaseData基础资料rows，根据其parent对象存储在其parent中
        for (HRMulBaseDataMapper mulBaseDataMapper : mulBaseDataMappers) {
            // This runs after every row exists, because the builders only hand rows and ids to the
            // mappers while fields are being set.
            mulBaseDataMapper.loadAndFillMulBaseDataRows();
        }
        // The preloaded basedata map is only needed while rows are being built.
        entityMap.clear();

        dynamicObjectCollection.endInit();
        // 批量加载平台引用关系
        BusinessDataReader.loadRefence(dynamicObjectCollection.toArray(new DynamicObject[dynamicObjectCollection.size()]),
                dt);

        //装配多语
        QuerySpecialFielder specialFielder = new QueryMultiLangFieldLoader(isReloadMultiLangField());
        // The loader receives the fields queued by parseMultiLangProp during the row loop,
        // together with the reload flag.
        specialFielder.reloadSpecialField(dynamicObjectCollection, queryMultiLangFieldInfos);
        //装配隐私加密字段(明文)
        QuerySpecialFielder privacyFielder = new QueryPrivacyFiledLoader(true);
        privacyFielder.reloadSpecialField(dynamicObjectCollection, queryPrivacyFieldInfos);

        return dynamicObjectCollection;
    }

    /**
     * Strips one trailing ".id": "dept.id" becomes "dept". "id" and "dept.name" are returned
     * unchanged, because the match needs the dot.
     */
    public String removeIdSuffix(String input) {
        if (input.endsWith(".id")) {
            return input.substring(0, input.length() - 3);
        } else {
            return input;
        }
    }

    /**
     * 解析得到基础资料实体的需要加载的字段
     * @return
     */
    private Map<String, String> resolveBdprop() {
        // key: 基础资料实体编码; val: 该基础资料要加载的字段的集合
        String[] listFields = selectFields.split(",");
        // Groups the wanted columns by basedata entity, for example "dept.name" and "dept.number"
        // yield {deptEntity: {"id", "name", "number"}}.
        Map<String, Set<String>> bdLoadFieldsMap = Maps.newHashMapWithExpectedSize(16);
        for (String fieldName : listFields) {
            // A null entity name means the field belongs to the main entity, whose edit entity
            // holds the metadata. Otherwise the alias segment is stripped and the rest is recorded
            // against the sub-entity.
            String entityName = QFilterUtilHR.getSubEntityName(fieldName, queryEntity);
            String[] split = fieldName.split("\\.");
            String firstField = split[0];
            if (entityName == null) {
                recordBdField(queryEntity.getEditEntityName(), fieldName, bdLoadFieldsMap);
            } else {
                // replaceFirst takes a regex, so "entry.dept.name" with alias "entry" becomes
                // "dept.name".
                fieldName = fieldName.replaceFirst(firstField + "\\.", "");
                recordBdField(entityName, fieldName, bdLoadFieldsMap);
            }
        }

        Map<String, String> bdLoadPropMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, Set<String>> entry : bdLoadFieldsMap.entrySet()) {
            Set<String> value = entry.getValue();
            // Each set becomes a comma list such as "id,name", whose order follows the set;
            // getSubEntityType splits it again.
            bdLoadPropMap.put(entry.getKey(), StringUtils.join(value.toArray(new String[value.size()]), ','));
        }
        return bdLoadPropMap;
    }

    /**
     * 记录基础资料实体需要加载的字段
     * @param entityName
     * @param fieldName
     * @param bdLoadFieldsMap
     */
    private void recordBdField(String entityName, String fieldName, Map<String, Set<String>> bdLoadFieldsMap) {
        // Only paths of at least two segments reference another entity's column; single names are
        // own columns and are ignored.
        String[] nameKeys = fieldName.split("\\.");
        if (nameKeys.length < 2) {
            // 当前场景下只需要从列表查询的字段里拿引用基础资料的数据，所以如果字段少于两段的就返回
            return;
        }

        // The first segment is looked up on the owning entity to see whether it is a reference.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        IDataEntityProperty property = dataEntityType.getProperty(nameKeys[0]);
        // A complex property here is handled as single basedata.
        if (property instanceof DynamicComplexProperty) {
            BasedataProp basedataProp = (BasedataProp) property;
            String bdEntityId = basedataProp.getBaseEntityId();
            // Strips the reference segment: "dept.name" becomes "name", and "dept.parent.name"
            // becomes "parent.name".
            String bdField = fieldName.replaceFirst(nameKeys[0] + "\\.", "");
            Set<String> bdFieldSet = bdLoadFieldsMap.get(bdEntityId);
            // A new set is seeded with "id" so that every loaded object can be keyed by id in
            // convertArrayToMap.
            if (bdFieldSet == null) {
                bdFieldSet = Sets.newHashSetWithExpectedSize(16);
                bdFieldSet.add("id");
            }
            bdFieldSet.add(bdField);
            bdLoadFieldsMap.put(bdEntityId, bdFieldSet);
        } else if (property instanceof MulBasedataProp){
            MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
            String bdEntityId = mulBasedataProp.getBaseEntityId();
            String bdField = fieldName.replaceFirst(nameKeys[0] + "\\." + nameKeys[1] + "\\.", "");
            Set<String> bdFieldSet = bdLoadFieldsMap.get(bdEntityId);
            if (bdFieldSet == null) {
                bdFieldSet = Sets.newHashSetWithExpectedSize(16);
                bdFieldSet.add("id");
            }
            bdFieldSet.add(bdField);
            bdLoadFieldsMap.put(bdEntityId, bdFieldSet);
        }
    }

    /**
     * 获取只包含指定字段的基础资料实体子类型
     * @param entityName
     * @param selectProperties
     * @return
     */
    private DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        // Names are trimmed because the list may come from joined strings with stray spaces.
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<>(properties.length);
        for (String prop : properties) {
            select.add(prop.trim());
        }
        // The returned type holds only the requested properties, so the load reads just those
        // columns.
        return EntityMetadataCache.getSubDataEntityType(entityName, select);
    }

    /**
     * 将基础资料list转map
     *
     * @param objects
     * @param map     key 为基础资料id
     */
    private void convertArrayToMap(DynamicObject[] objects, Map<Object, DynamicObject> map) {
        // The key is whatever the loaded "id" holds. getSubBasicDynamicObject looks up with a
        // Long, so hits depend on the ids being long values.
        for (DynamicObject object : objects) {
            Object id = object.get("id");
            map.put(id, object);
        }
    }

    /**
     * 结果集中基础资料id值
     *
     * @param preName      上级字段名称
     * @param baseDataIdMap 基础资料id值
     */
    private void buildBaseDataId(String preName, Map resultMap, Map<String, Set<Object>> baseDataIdMap) {
        // Walks one row, nested maps included, and adds ids under their full path. A nested
        // {"dept": {"parent.id": 5}} is stored as "dept.parent.id".
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) resultMap).entrySet()) {
            // A key seen in an earlier row only gains this row's id. This check comes first, so a
            // second row's "dept.id" joins the existing set.
            if (baseDataIdMap.containsKey(preName + entry.getKey())) {
                /**
                 * 重复基础资料id
                 */
                Set<Object> objectSet = baseDataIdMap.get(preName + entry.getKey());
                addId(objectSet, entry);
                continue;
            }
            // Only keys ending in ".id" start a new id set; other scalar columns are ignored.
            if (entry.getKey().endsWith(".id")) {
                Set<Object> idSet = new HashSet<Object>();
                addId(idSet, entry);
                baseDataIdMap.put(preName + entry.getKey(), idSet);
                continue;
            }
            // A nested map is walked with its key plus "." as the prefix, so its ids keep the
            // parent path.
            if (entry.getValue() instanceof Map) {
                Map<String, Object> value = (Map) entry.getValue();
                buildBaseDataId(entry.getKey() + ".", value, baseDataIdMap);
            }
        }
    }

    /**
     * 创建 DynamicObject的某一个字段
     *
     * @param data        data
     * @param fieldName   引用的实体或者或者字段
     * @param map         map
     * @param i           当前索引位置
     * @param entityMap   记载了整个实体关联的基础资料关系
     */
    private void buildDynamicObject(DynamicObject data, String fieldName, Map map, Map<String, Map<Object, DynamicObject>>
            entityMap,int i,UserDateTimeUtil userDateTimeUtil) {
        // Any failure is logged with the field, row index and row map, then rethrown, so one bad
        // value stops the whole build.
        try {
            if (fieldName == null) {
                return;
            }

            DynamicObjectType dt = data.getDynamicObjectType();
            IDataEntityProperty property = dt.getProperty(fieldName);

            // A null sub-entity name sends the field to the main-entity builder; alias-prefixed
            // paths go to the sub-entity builder.
            String entityName = QFilterUtilHR.getSubEntityName(fieldName, queryEntity);
            //主实体赋值
            if (entityName == null) {
                buildMainEntityDynamicObject(data, fieldName, map,i,userDateTimeUtil);
                //子实体赋值
            } else {
                buildSubEntityDynamicObject(data, fieldName, map, entityMap,userDateTimeUtil);
            }
        } catch (Exception exception) {
            LOGGER.error("buildDynamicObject error:fieldName{}, index{}, data{}", fieldName,i,map);
            throw exception;
        }

    }

    private void buildMainEntityDynamicObject(DynamicObject data, String fieldName, Map map,int i,UserDateTimeUtil userDateTimeUtil ) {

        DynamicObjectType dt = data.getDynamicObjectType();
        // A null property means the path is not declared on the target type, e.g. "dept.name";
        // only the reference id is set then.
        IDataEntityProperty property = dt.getProperty(fieldName);
        if (property == null) {
            String[] nameKeys = fieldName.split("\\.");
            IDataEntityProperty firstProperty = dt.getProperty(nameKeys[0]);

            // Single basedata on the first segment; its second segment may still be a multi-select
            // field inside that basedata.
            if (firstProperty instanceof DynamicComplexProperty) {
                if(nameKeys.length>1){
                    IDataEntityProperty subProperty  = ((DynamicComplexProperty) firstProperty).getDynamicComplexPropertyType().getProperty(nameKeys[1]);
                    if(subProperty instanceof MulBasedataProp){
                        // The multi-select property is resolved from the full path, while the
                        // property found on the complex type is passed as the original.
                        MulBasedataProp mulBasedataProp = getMulBasePropByPropString(fieldName);
                        addMulBaseDataRow(data, map, fieldName, mulBasedataProp,(MulBasedataProp)subProperty);
                        return;
                    }
                }

                // The id column of the reference decides the value. A null id clears the whole
                // reference, and that column is not written.
                Object idObject = map.get(nameKeys[0] + ".id");
                if (null == idObject) {
                    data.set(nameKeys[0], null);
                    return;
                }

                //改动字段为baseData.id
                property = ((BasedataProp) firstProperty).getRefIdProp();
                DynamicProperty dtProperty = dt.getProperty(property.getName());
                // A target type without the id property gets nothing for this column.
                if (dtProperty == null) {
                    return;
                }
                // 将object转化成long
                if (isNumber(idObject)) {
                    // Numeric text is stored as a long, so "1001" becomes 1001L and matches ids
                    // loaded elsewhere.
                    dtProperty.setValueFast(data, Long.parseLong(idObject.toString()));
                } else {
                    dtProperty.setValueFast(data, idObject);
                }
                //多基础资料
            } else if(firstProperty instanceof MulBasedataProp){
                // A multi-select field on the main entity; its id is offered to every mapper,
                // paired with this row object.
                MulBasedataProp mulBasedataProp = (MulBasedataProp)firstProperty;
                Object idObject = map.get(nameKeys[0] + ".id");
                if (null == idObject) {
                    data.set(nameKeys[0], null);
                    return;
                }
                // 将object转化成long
                if (isNumber(idObject)) {
                    idObject = Long.parseLong(idObject.toString());
                }
                for (HRMulBaseDataMapper mulBaseDataMapper : mulBaseDataMappers) {
                    mulBaseDataMapper.addMulBaseDataRow(mulBasedataProp, idObject, data, mulBasedataProp);
                }
            }
        } else {
            // 前端配置的列表行号使用 listcolumnap 作为字段值
            if (fieldName.contains("listcolumnap")) {
                // The row-number column gets the 1-based absolute position instead of a queried
                // value.
                data.set(fieldName, i + 1);
                return;
            }

            // The order matters: decryption comes first, so that the time-zone conversion and the
            // stored value both use the plain value.
            Object propValue = map.get(fieldName);
            propValue = tryDecryptField(queryEntity, queryEntity.getEditEntityName(), queryEntity.getEditEntityName(), fieldName, propValue);
            Date userDateTime = transUserDateTime(queryEntity, queryEntity.getEditEntityName(), userDateTimeUtil, fieldName, propValue);
            // These two only queue the field for the bulk reload after the rows are built; they do
            // not change propValue.
            parseMultiLangProp(queryEntity, queryEntity.getEditEntityName(), queryEntity.getEditEntityName(), fieldName);
            parsePrivacyProp(queryEntity, queryEntity.getEditEntityName(), queryEntity.getEditEntityName(), fieldName);
            // A null value leaves the field at the type's default.
            if (null != propValue) {
                setValueFast(data, property, fieldName, propValue,userDateTime);
            }
        }
    }

    private void buildSubEntityDynamicObject(DynamicObject data, String fieldName, Map map,
                                                    Map<String, Map<Object, DynamicObject>> entityMap, UserDateTimeUtil userDateTimeUtil) {
        // Sub-entity paths are handled by segment count: three segments mean
        // alias.reference.column, four mean alias.reference.reference.column, and any other count
        // is treated as alias.column.
        String[] nameKeys = fieldName.split("\\.");
        // 子实体 field 集合长度为 3 那就是基础资料子实体字段
        DynamicObjectType dt = data.getDynamicObjectType();
        IDataEntityProperty property = dt.getProperty(fieldName);
        if (nameKeys.length == 3) {
            // When the full three-part path is itself a multi-select field and can be resolved,
            // the row goes to the mappers.
            if(property instanceof MulBasedataProp){
                MulBasedataProp mulBasedataProp = getMulBasePropByPropMap(fieldName);
                if(mulBasedataProp!=null){
                    String propertyName = new StringBuffer(nameKeys[0]).append(".")
                            .append(nameKeys[1]).append(".").append(nameKeys[2]).toString();
                    // The property on the target type is passed as the original, next to the one
                    // resolved through metadata.
                    MulBasedataProp originalMulProp = (MulBasedataProp) dt.getProperty(propertyName);
                    addMulBaseDataRow(data, map, fieldName, mulBasedataProp,originalMulProp);
                    return;
                }
            }
            // "entry.dept.name" reads "name" from the dept object preloaded under "entry.dept";
            // with no id or no loaded record, the field is set to null.
            DynamicObject dy = getSubBasicDynamicObject(fieldName, map, entityMap);
            if (dy != null) {
                setValueFast(data, property, fieldName, dy.get(nameKeys[2]),null);
            } else {
                setValueFast(data, property, fieldName, null,null);
            }
        } else if (nameKeys.length == 4) {
            // entityName.entityName.proNameid.proName
            String propertyName = new StringBuffer(nameKeys[0]).append(".")
                    .append(nameKeys[1]).toString();
            // First checks whether alias.reference is itself a multi-select field, with the id
            // taken from "alias.reference.id".
            IDataEntityProperty pathProperty = dt.getProperty(propertyName);
            if (pathProperty instanceof MulBasedataProp) {
                addMulBaseDataRow(data, map, propertyName, (MulBasedataProp)pathProperty,(MulBasedataProp)pathProperty);
                return;
            }

            //多基础
            if(pathProperty == null){
                // When the two-part path is not declared, the three-part path is tried as a
                // multi-select field. If it is multi-select but cannot be resolved, the column is
                // skipped without a value.
                propertyName = new StringBuffer(nameKeys[0]).append(".")
                        .append(nameKeys[1]).append(".").append(nameKeys[2]).toString();
                pathProperty = dt.getProperty(propertyName);
                if(pathProperty instanceof MulBasedataProp){
                    MulBasedataProp mulBasedataProp = getMulBasePropByPropMap(fieldName);
                    if(mulBasedataProp!=null){
                        propertyName = new StringBuffer(nameKeys[0]).append(".")
                                .append(nameKeys[1]).append(".").append(nameKeys[2]).toString();
                        MulBasedataProp originalMulProp = (MulBasedataProp) dt.getProperty(propertyName);
                        addMulBaseDataRow(data, map, fieldName, mulBasedataProp,originalMulProp);
                        return;
                    }
                    return;
                }
            }

            // The three-part path names the nested reference. A multi-select field goes to the
            // mappers; a basedata field is written through its id property.
            propertyName = new StringBuffer(nameKeys[0]).append(".")
                    .append(nameKeys[1]).append(".").append(nameKeys[2]).toString();
            pathProperty = dt.getProperty(propertyName);
            if (pathProperty instanceof MulBasedataProp) {
                addMulBaseDataRow(data, map, propertyName, (MulBasedataProp)pathProperty,(MulBasedataProp)pathProperty);
                return;
            }
            if(pathProperty!=null){
                property = ((BasedataProp) pathProperty).getRefIdProp();
            }
            // The nested object is read from the preloaded parent, e.g. "entry.dept.parent.name"
            // gives dept.get("parent"). It is stored under the three-part path, or null when it is
            // missing.
            DynamicObject dy = getSubBasicDynamicObject(fieldName, map, entityMap);
            if (dy != null) {
                setValueFastOt(data, property, propertyName, dy);
            } else {
                setValueFastOt(data, property, propertyName, null);
            }
        } else {
            // A two-part path "alias.column". The alias is resolved to its entity so that
            // decryption, date conversion and queuing use that entity's metadata, while the alias
            // is kept for the loaders.
            Object propValue = map.get(fieldName);
            String relEntityName = QueryEntityUtil.getEntityNameByAlias(nameKeys[0], queryEntity);
            propValue = tryDecryptField(null, relEntityName, nameKeys[0], nameKeys[1], propValue);
            Date userDateTime = transUserDateTime(null, relEntityName, userDateTimeUtil, nameKeys[1], propValue);
            parseMultiLangProp(null, relEntityName, nameKeys[0], nameKeys[1]);
            parsePrivacyProp(null, relEntityName, nameKeys[0], nameKeys[1]);
            if (null != propValue) {
                setValueFast(data, property, fieldName, propValue,userDateTime);
            } else {
                // Unlike the main-entity path, a null value here is written out explicitly.
                setValueFast(data, property, fieldName, null,null);
            }
        }
    }

    private void parsePrivacyProp(MainEntityType mainEntityType, String entityName, String entityAlias, String fieldName) {
        // Nothing is queued unless the ORM privacy switch is on.
        if (!ORMConfig.PRIVACY_ENABLE.getBoolean()) {
            return;
        }
        StringBuilder cacheKey = new StringBuilder();
        cacheKey.append(entityName);
        cacheKey.append("_");
        cacheKey.append(fieldName);
        // Checked before any metadata lookup, so repeat rows for the same field cost only a set
        // lookup.
        if (queryPrivacyFieldKeyCache.contains(cacheKey.toString())) {
            return;
        }
        queryPrivacyFieldKeyCache.add(cacheKey.toString());
        if (mainEntityType == null) {
            // A null type means a sub-entity field, whose entity is loaded by name.
            mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        }
        DynamicProperty prop = mainEntityType.getProperty(fieldName);
        if (prop instanceof ISimpleProperty) {
            // Only simple properties that the privacy center marks as encrypted are queued.
            if (PrivacyCenterServiceHelper.isEncryptField(prop)) {
                IDataEntityType parentEntity = prop.getParent();
                entityName = parentEntity.getName();
                String tableName = parentEntity.getAlias();
                ISimpleProperty primaryKey = parentEntity.getPrimaryKey();
                boolean mainEntityField = false;
                // A field whose parent is a query entity belongs to the main bill. The info then
                // uses the underlying entity name and is flagged as a main-entity field.
                if (parentEntity instanceof QueryEntityType) {
                    QueryEntityType parentQueryEntity = (QueryEntityType) parentEntity;
                    entityName = parentQueryEntity.getEntityName();
                    mainEntityField = true;
                }

                // The info carries the table, the table group, the primary key name and alias, and
                // the field alias and name.
                QueryFieldInfo queryFieldInfo = new QueryFieldInfo(entityName, tableName, prop.getTableGroup(), primaryKey.getName(), primaryKey.getAlias(), prop.getAlias(), prop.getName());
                queryFieldInfo.setMainEntityField(mainEntityField);
                queryFieldInfo.setEntityAlias(entityAlias);
                if (prop instanceof MuliLangTextProp) {
                    // Multi-language text is flagged so that the privacy loader can treat the
                    // field as multi-language.
                    queryFieldInfo.setMulField(true);
                }
                queryPrivacyFieldInfos.add(queryFieldInfo);
            }
        }

    }

    private void parseMultiLangProp(MainEntityType mainEntityType, String entityName, String entityAlias, String fieldName) {
        // Does nothing unless multi-language reload was switched on through the setter.
        if (!isReloadMultiLangField()) {
            return;
        }
        StringBuilder cacheKey = new StringBuilder();
        cacheKey.append(entityName);
        cacheKey.append("_");
        cacheKey.append(fieldName);
        if (queryMultiLangFieldKeyCache.contains(cacheKey.toString())) {
            return;
        }
        queryMultiLangFieldKeyCache.add(cacheKey.toString());
        if (mainEntityType == null) {
            mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        }
        DynamicProperty prop = mainEntityType.getProperty(fieldName);
        // Only MuliLangTextProp fields are queued; other properties are only recorded in the key
        // cache.
        if (prop instanceof MuliLangTextProp) {
            MuliLangTextProp muliLangTextProp = (MuliLangTextProp) prop;
            IDataEntityType parentEntity = muliLangTextProp.getParent();
            entityName = parentEntity.getName();
            String tableName = parentEntity.getAlias();
            ISimpleProperty primaryKey = parentEntity.getPrimaryKey();
            boolean mainEntityField = false;

            if (parentEntity instanceof QueryEntityType) {
                QueryEntityType parentQueryEntity = (QueryEntityType) parentEntity;
                // 主实体多字段需要带入单据ID查询
                entityName = parentQueryEntity.getEntityName();
                mainEntityField = true;
            }
            // Multi-language rows use the fixed table group "L" instead of the property's own
            // group.
            QueryFieldInfo queryFieldInfo = new QueryFieldInfo(entityName, tableName,
                    "L", primaryKey.getName(),
                    primaryKey.getAlias(), muliLangTextProp.getAlias(), muliLangTextProp.getName());
            queryFieldInfo.setEntityAlias(entityAlias);
            queryFieldInfo.setMainEntityField(mainEntityField);//判断主实体字段还是子实体字段
            queryMultiLangFieldInfos.add(queryFieldInfo);
        }

    }

    private Date transUserDateTime(MainEntityType mainEntityType, String entityName, UserDateTimeUtil dateTimeUtil, String fieldName, Object propValue) {
        // Returns a converted Date only for a Date value of a DateTimeProp whose time-zone
        // transfer type is 1. Every other case returns null, so setValueFast falls back to its own
        // date handling.
        if(propValue == null) {
            return null;
        }
        if (mainEntityType == null) {
            mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        }
        DynamicProperty prop = mainEntityType.getProperty(fieldName);
        if(prop instanceof DateTimeProp && propValue instanceof Date) {
            Date dateVal = (Date) propValue;
            DateTimeProp dateTimeProp = (DateTimeProp)prop;
            int timeZoneTransType = dateTimeProp.getTimeZoneTransType();
            if(timeZoneTransType == 1){
                try {

                    LOGGER.info("transferUserDateTimeFormat fieldName:{}", fieldName);
                    // On ParseException the error is logged and null is returned, so the raw value
                    // is stored instead.
                    return  (dateTimeUtil.transferUserDateTimeFormat(dateVal));

                } catch (ParseException parseException) {
                    LOGGER.error(dateVal + "transferUserDateTimeFormat exception :", parseException);
                }
            }
        }

        return null;
    }

    private Object tryDecryptField(MainEntityType mainEntityType, String entityName, String entityAlias, String fieldName, Object propValue) {
        // Returns the value to store. Unencrypted fields pass through unchanged, and empty
        // encrypted values are returned as is.
        if (mainEntityType == null) {
            mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        }
        DynamicProperty prop = mainEntityType.getProperty(fieldName);
        if (prop instanceof ISimpleProperty) {
            boolean encryptField = ((ISimpleProperty)prop).isEncrypt();
            if (encryptField) {
                // 重新加载解密字段
                if (isReloadDecryptField()) {
                    StringBuilder cacheKey = new StringBuilder();
                    cacheKey.append(entityName);
                    cacheKey.append("_");
                    cacheKey.append(fieldName);
                    // Later rows for the same field skip building field info and return null
                    // straight away.
                    if (queryDecryptFieldKeyCache.contains(cacheKey.toString())) {
                        return null;
                    }
                    queryDecryptFieldKeyCache.add(cacheKey.toString());
                    IDataEntityType parentEntity = prop.getParent();
                    entityName = parentEntity.getName();
                    String tableName = parentEntity.getAlias();
                    ISimpleProperty primaryKey = parentEntity.getPrimaryKey();
                    boolean mainEntityField = false;
                    if (parentEntity instanceof QueryEntityType) {
                        QueryEntityType parentQueryEntity = (QueryEntityType) parentEntity;
                        // 主实体加密字段需要带入主表单据ID查询
                        entityName = parentQueryEntity.getEntityName();
                        mainEntityField = true;
                    }
                    // 增加加密字段的解密字段置空返回
                    String decFieldAlias = prop.getAlias() + "_enp";
                    QueryFieldInfo queryFieldInfo = new QueryFieldInfo(entityName, tableName, prop.getTableGroup(), primaryKey.getName(), primaryKey.getAlias(), decFieldAlias, prop.getName());
                    queryFieldInfo.setMainEntityField(mainEntityField);
                    queryFieldInfo.setEntityAlias(entityAlias);
                    return null;
                } else {
                    if (HRObjectUtils.isEmpty(propValue)) {
                        return propValue;
                    }
                    // Outside reload mode the value is decrypted in place with the converter for
                    // this property.
                    propValue = FieldDecrypt.get((ISimpleProperty) prop).convert(propValue);
                }
            }
        }
        return propValue;
    }

    /**
     * 获取子实体基础资料实体
     */
    private DynamicObject getSubBasicDynamicObject(String fieldName,
                                                          Map map, Map<String, Map<Object, DynamicObject>> entityMap) {
        // Only three- and four-part paths are resolved; any other length yields null.
        String[] nameKeys = fieldName.split("\\.");
        if (nameKeys.length == 3) {
            // 根据主实体key取到id 的【Long】 即字段 + id
            String firstProp = fieldName.substring(0, fieldName.lastIndexOf("."));
            Object idObject = map.get(firstProp + ".id");
            if (null == idObject) {
                // 引用字段为空
                return null;
            }
            // 从缓存里中取数据
            Map<Object, DynamicObject> idDynamicMap = entityMap.get(firstProp);
            if (idDynamicMap != null) {
                // The id is parsed with Long.parseLong, so it must be numeric text; otherwise the
                // exception reaches buildDynamicObject, which logs and rethrows it.
                DynamicObject dynamicObject = idDynamicMap.get(Long.parseLong(idObject.toString()));
                if (dynamicObject != null) {
                    return dynamicObject;
                }
            }
            return null;
        } else if (nameKeys.length == 4) {
            StringBuilder builder = new StringBuilder();
            // For "entry.dept.parent.name" the preloaded object is found under "entry.dept".
            builder.append(nameKeys[0]).append(".").append(nameKeys[1]);
            String firstProp = builder.toString();
            Object idObject = map.get(firstProp + ".id");
            if (null == idObject) {
                // 引用字段为空
                return null;
            }
            // 拿到完整的key
            Map<Object, DynamicObject> idDynamicMap = entityMap.get(firstProp);
            if (idDynamicMap == null) {
                return null;
            }
            DynamicObject dynamicObject = idDynamicMap.get(Long.parseLong(idObject.toString()));
            if (dynamicObject != null) {
                String subBDName = nameKeys[2];
                // The third segment is read from the loaded object as a nested reference; it
                // exists only if that property was among the loaded columns.
                return (DynamicObject) dynamicObject.get(subBDName);
            }
            return null;
        }
        return null;
    }

    /**
     * 替换主从实体赋值的方法
     *
     * @param data
     * @param property
     * @param fieldName
     * @param propValue
     */
    private void setValueFastOt(DynamicObject data, IDataEntityProperty property, String fieldName, Object propValue) {
        // With no property the raw value is set; the else branch below then sets the same value
        // again.
        if (property == null) {
            data.set(fieldName, propValue);
        }
        // Date properties expect text in the "yyyy-MM-dd'T'HH:mm:ss" pattern. A null value stores
        // null, and text that does not parse is logged and leaves the field unset.
        if (property != null && Date.class.equals(property.getPropertyType())) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try{
                Date date = null;
                if (null != propValue) {
                    date = format.parse(propValue.toString());
                }
                data.set(fieldName, date);
            } catch (ParseException e) {
                LOGGER.error(e);
            }
        } else {
            // Non-date values, including nested DynamicObjects, are stored as they are.
            data.set(fieldName, propValue);
        }
    }

    /**
     * 给动态实体字段赋值，日期类型字段先做转换
     *
     **/
    private void setValueFast(DynamicObject data, IDataEntityProperty property, String fieldName, Object propValue,Date userDateTime) {
        // A non-null userDateTime skips this conversion and is stored in place of propValue.
        if (userDateTime == null && property != null && Date.class.equals(property.getPropertyType())) {
            // Timestamps are converted through the shared system-zone calendar, and other non-null
            // values are parsed from text. Any exception is logged and leaves the field unset.
            try {
                Date date = null;
                if (propValue instanceof Timestamp){
                    calendar.setTimeInMillis(((Timestamp) propValue).getTime());
                    date = calendar.getTime();
                } else if (propValue != null) {
                    date = parseDate(propValue.toString());
                }
                data.set(fieldName, date);
            }  catch (Exception e) {
                LOGGER.error(e);
            }
        } else {
            // Non-date properties take the raw value, and a date field already converted to user
            // time takes that Date.
            data.set(fieldName, userDateTime != null ? userDateTime : propValue);
        }
    }

    private Date parseDate(String time) throws ParseException {
        // Tries the ISO-style pattern first, then the default parse of HRDateTimeUtils; if both
        // fail, the second ParseException reaches the caller.
        try {
            return HRDateTimeUtils.parseDate(time, "yyyy-MM-dd'T'HH:mm:ss");
        } catch (ParseException e) {
            return HRDateTimeUtils.parseDate(time);
        }
    }

    /**
     * 判断对象是否为数字
     *
     * @param value
     * @return
     */
    private boolean isNumber(Object value) {
        // StringUtils.isNumeric accepts digits only, so "-1", "1.5" and "" are not numbers and
        // keep their original type.
        boolean isNumber = false;
        if (value != null) {
            isNumber = StringUtils.isNumeric(value.toString());
        }
        return isNumber;
    }

    private void addId(Set<Object> idSet, Map.Entry<String, Object> entry) {
        // Null means an empty reference and is skipped silently; empty text is skipped with a
        // warning.
        Object value = entry.getValue();
        if (value == null) {
            // 引用字段为空
            return;
        }
        if (StringUtils.isEmpty(value.toString())) {
            LOGGER.warn("proppk : {}, is empty", entry.getKey());
            return;
        }
        // Digit strings are stored as longs, so "1001" and 1001L collapse into one id in the set.
        if (isNumber(value)) {
            idSet.add(Long.parseLong(value.toString()));
        } else {
            idSet.add(value);
        }
    }

    /**
     * 为多选基础资料字段添加数据行
     *
     * @param data
     * @param map
     * @param propertyName
     */

    private void addMulBaseDataRow(DynamicObject data, Map map, String propertyName,MulBasedataProp  mulBasedataProp,MulBasedataProp originalMulProp) {
        // The id is looked up by walking up the path: for "a.b.c", first "a.b.c.id", then
        // "a.b.id", then "a.id". If none is present, no row is added.
        Object idObject = map.get(propertyName + ".id");
        if (idObject == null) {
            //判断需要向上兼容
            String mulBaseDataString = propertyName.substring(0, propertyName.lastIndexOf("."));
            idObject = map.get(mulBaseDataString + ".id");
            if(idObject == null){
                //在向上兼容一级（查询选择了多个同层级多基础资料被合并的场景）
                if(mulBaseDataString.indexOf(".")>0){
                    mulBaseDataString = mulBaseDataString.substring(0, mulBaseDataString.lastIndexOf("."));
                }
                idObject = map.get(mulBaseDataString + ".id");
                if(idObject == null){
                    return;
                }
            }
        }
        // 将object转化成long
        if (isNumber(idObject)) {
            // Numeric ids become longs so that they match the long ids the mappers were built
            // with.
            idObject = Long.parseLong(idObject.toString());
        }
        for (HRMulBaseDataMapper mulBaseDataMapper : mulBaseDataMappers) {
            // Every mapper sees the row; which mapper takes it depends on the multi-select
            // property passed along.
            mulBaseDataMapper.addMulBaseDataRow(mulBasedataProp,idObject, data,originalMulProp);
        }
    }

    /**
     * 添加子映射点（多基础数据的情况是以多基础字段为主映射的特殊情况，而子映射是以基础资料中的多基础字段)<br>
     * baseMap 是根据主实体字段进行分组后得到的，所以key要去掉末尾的.id<br>
     * 基础资料 entity 下面的多基础资料字段也是需要记录的，因为是子映射点，所以可以1对多-即1行主数据可以有多行多基础子数据
     * @param baseMap
     * @param selectProperties
     * @param type
     */
    private void addMulBaseDataPropOfBaseDataProp(Map.Entry<String, Set<Object>> baseMap, String selectProperties, DynamicObjectType type) {
        // Looks for selected columns whose first segment is a multi-select field of the loaded
        // basedata. For example, "tags.name" on a dept type registers a mapper for dept's "tags".
        String[] props = selectProperties.split(",");
        for (String fullPropName : props) {
            String[] subProp = fullPropName.split("\\.");
            String firstPropName = subProp[0];
            if(type.getProperty(firstPropName) instanceof MulBasedataProp){
                MulBasedataProp  mulBasedataProp = (MulBasedataProp)type.getProperty(firstPropName);
                String mulSelectProperties = firstPropName;
                if(subProp.length>1){
                    //载入多基础的选中字段
                    mulSelectProperties = fullPropName.substring(firstPropName.length()+1);
                }
                if (HRStringUtils.isEmpty(mulSelectProperties)) {
                    continue;
                }
                // type holds only the selected columns, so the owning entity's full metadata is
                // fetched by name through the per-instance cache.
                MainEntityType dataEntityType = (MainEntityType) mulBasedataProp.getParent();
                //这是当前字段的实体
                dataEntityType = getMainEntityType(dataEntityType.getName());
                DynamicProperty firstProperty = dataEntityType.getProperty(firstPropName);
                if(firstProperty instanceof MulBasedataProp){
                    mulBasedataProp = (MulBasedataProp) firstProperty;
                    // The mapper uses the parent field's ids, which are the ids of the basedata
                    // records that own the multi-select values.
                    HRMulBaseDataMapper hrMulBaseDataMapper = new HRMulBaseDataMapper(
                            dataEntityType, Arrays.asList(baseMap.getValue().toArray(new Object[0])), mulBasedataProp);
                    hrMulBaseDataMapper.buildMulBaseDataDataMap(mulBasedataProp);
                    mulBaseDataMappers.add(hrMulBaseDataMapper);
                }
            }
        }
    }
    /**
     * 根据selectFieldProp获取单多基础字段
     * @param selectFieldProp 字段名称
     * @return
     */
    private MulBasedataProp getMulBasePropByPropMap(String selectFieldProp) {
        // Memoizes by field path. A null result is stored but does not count as a hit, so it is
        // resolved again on the next call.
        if(mulBaseDataPropMap.get(selectFieldProp)!=null){
            return mulBaseDataPropMap.get(selectFieldProp);
        }
        MulBasedataProp mulBasedataProp =getMulBasePropByPropString(selectFieldProp);
        mulBaseDataPropMap.put(selectFieldProp,mulBasedataProp);
        return mulBasedataProp;
    }

    /**
     * 根据selectFieldProp获取单多基础字段
     * @param selectFieldProp 字段名
     * @return
     */
    private MulBasedataProp getMulBasePropByPropString(String selectFieldProp) {
        // Resolution order: first segment on the query entity, either a join alias or a complex
        // type, then the second segment, then the third segment inside a basedata's entity.
        // Example: "dept.manager.tags" follows dept to manager's entity and returns "tags" if it
        // is multi-select.
        String[] props = selectFieldProp.split(",");
        DynamicProperty property = null;
        for (String prop : props) {
            String[] oneProps = prop.split("\\.");
            //1.取一级的字段，主实体的字段
            DynamicProperty firstProp = queryEntity.getProperty(oneProps[0]);
            if (firstProp instanceof JoinProperty) {
                JoinProperty joinProperty = (JoinProperty) firstProp;
                DynamicObjectType dynamicComplexPropertyType = joinProperty.getDynamicComplexPropertyType();
                property = dynamicComplexPropertyType.getProperty(oneProps[1]);
            } else if(firstProp instanceof MulBasedataProp){//一级字段的时候已经是多基础字段
                // A multi-select field at the first segment is returned without looking deeper.
                return (MulBasedataProp)firstProp;
            }else if(firstProp instanceof DynamicComplexProperty ){//一级字段还是基础资料
                // For a reference at the first segment, the second segment is looked up on the
                // full metadata of the referenced type.
                String entityName = ((DynamicComplexProperty) firstProp).getComplexType().getName();
                MainEntityType dataEntityTypeNest = getMainEntityType(entityName);
                property = dataEntityTypeNest.getProperty(oneProps[1]);
            }
            if(property instanceof MulBasedataProp){
                return (MulBasedataProp)property;
            }
            //2.取二级的多基础字段
            if(property instanceof BasedataProp){
                // A single basedata at the second segment leads one level deeper, and the third
                // segment is checked in that basedata's entity.
                String baseEntityId = ((BasedataProp)property).getBaseEntityId();
                MainEntityType dataEntityTypeNest = getMainEntityType(baseEntityId);
                DynamicProperty subProperty = dataEntityTypeNest.getProperty(oneProps[2]);
                if(subProperty instanceof MulBasedataProp){
                    return (MulBasedataProp)subProperty;
                }
            }
        }
        // Null means no multi-select field was found on the path; callers then fall back to
        // ordinary basedata handling.
        return null;
    }
    /**
     * 根据实体名称缓存实体
     * @param entityName 实体名称
     * @return
     */
    private MainEntityType getMainEntityType(String entityName) {
        // Caches metadata per instance, so repeated rows do not query EntityMetadataCache for the
        // same name again.
        if(mainEntityTypeMap.get(entityName)!=null){
            return mainEntityTypeMap.get(entityName);
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        mainEntityTypeMap.put(entityName,mainEntityType);
        return mainEntityType;
    }

}
