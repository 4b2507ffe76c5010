/*
 * Runs queries against a query entity and returns the rows as either a DynamicObjectCollection or
 * a DataSet, choosing the engine from the entity's release configuration. Each query path first
 * reads that configuration through queryEntityReleaseInfo. A datasourcetype of ES goes to an
 * EsListDataProvider, and KSQL goes to a KsqlListDataProvider built with the configured query type
 * and union flag. Any other value, or no configuration at all, goes to the entity's own
 * getQueryDataSet. The shorter overloads fill in defaults (no paging, null relation map) and pass
 * through to the widest signatures. The DataSet and primary-key methods reuse the same routing.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.EsListDataProvider;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.hr.hbp.business.service.query.util.DataSetUtil;
import kd.hr.hbp.business.service.query.util.ListProviderDynamicObjCollectionUtil;
import kd.hr.hbp.common.enums.query.EnumQueryEntityDatasourceType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityTypeUtil;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询元数据执行sql
 */
@SdkPublic
public class HRQueryEntityHelper {
    /**
     * Log entries from this helper are written under the ListProviderDynamicObjCollectionUtil
     * logger name, not under HRQueryEntityHelper.
     */
    private static final Log LOGGER = LogFactory.getLog(ListProviderDynamicObjCollectionUtil.class);

    /**
     * Single shared instance handed out by getInstance; the constructor is private and the class
     * holds no instance fields, so one object serves every caller.
     */
    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    /**
     * These three names are used both to read properties from the release-info DynamicObject and
     * as keys in the configuration map that queryEntityReleaseInfo returns.
     */
    private static final String FIELD_DATASOURCETYPE = "datasourcetype";

    private static final String FIELD_KSQLQUERYTYPE = "ksqlquerytype";

    private static final String FIELD_KSQLUSEUNION = "ksqluseunion";
    /**
     * Per-thread request parameters; a value set on one thread is seen only by that thread and
     * stays until it is set again there.
     */
    static ThreadLocal<QueryEntityParamInfo> currentRequestParam = new ThreadLocal<QueryEntityParamInfo>();

    private HRQueryEntityHelper() {
    }

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 使用当前元数据的sql条件查询
     *
     * @param queryEntityType
     *            元数据
     * @param queryFileds
     *            待查询的字段，多个字段使用逗号分隔
     * @param qFilters
     *            过滤条件
     * @param orderBys
     *            排序条件
     * @return 返回DynamicObjectCollection
     */
    public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, String queryFileds, QFilter[] qFilters, String orderBys) {
        // Paging is off here, so the zero start and limit are passed along only to fill the
        // signature.
        return this.getQueryDyoColl(queryEntityType, queryFileds, qFilters, orderBys, false, 0, 0);
    }

    /**
     *
     * 使用当前元数据的sql条件查询
     *
     * @param queryEntityType
     *            元数据
     * @param queryFileds
     *            待查询的字段，多个字段使用逗号分隔
     * @param qFilters
     *            过滤条件
     * @param orderBys
     *            排序条件
     * @param start
     *            起始行
     * @param limit
     *            页大小
     * @return 返回DynamicObjectCollection
     */
    public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, String queryFileds, QFilter[] qFilters, String orderBys, int start, int limit) {
        // Same query as the four-argument form, but with paging switched on for the given start
        // row and page size.
        return this.getQueryDyoColl(queryEntityType, queryFileds, qFilters, orderBys, true, start, limit);
    }

    /**
     *
     * 使用当前元数据的sql条件查询，查询字段中会补充主实体及关联实体的主键
     *
     * @param queryEntityType
     *            元数据
     * @param queryFileds
     *            待查询的字段，多个字段使用逗号分隔
     * @param qFilters
     *            过滤条件
     * @param orderBys
     *            排序条件
     * @param isLimitCount
     *            是否分页
     * @param start
     *            起始行
     * @param limit
     *            页大小
     * @return 返回DynamicObjectCollection
     */
    @SdkInternal
    public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, String queryFileds, QFilter[] qFilters, String orderBys, boolean isLimitCount, int start, int limit, Map<String, List<QFilter>> relationMap) {
        // Primary keys are appended before the return type is built, so the objects returned
        // always carry the main entity's key and the key of each joined entity.
        queryFileds = this.addQueryPkFileds(queryEntityType, queryFileds);
        QueryEntityTypeUtil queryEntityUtil = new QueryEntityTypeUtil(queryEntityType, queryFileds, true);
        // The return type is generated from the augmented field list, which is the same string
        // passed on below.
        DynamicObjectType returnType = queryEntityUtil.genDynamicObjectType();
        return getQueryDyoColl(queryEntityType, returnType, queryFileds, qFilters, orderBys, isLimitCount, start, limit, relationMap);
    }

    /**
     *
     * 使用当前元数据的sql条件查询
     *
     * @param queryEntityType
     *            元数据
     * @param queryFileds
     *            待查询的字段，多个字段使用逗号分隔
     * @param qFilters
     *            过滤条件
     * @param orderBys
     *            排序条件
     * @param isLimitCount
     *            是否分页
     * @param start
     *            起始行
     * @param limit
     *            页大小
     * @return 返回DynamicObjectCollection
     */
    @SdkInternal
    public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, String queryFileds, QFilter[] qFilters, String orderBys, boolean isLimitCount, int start, int limit) {
        // A null relation map means no extra relation filters are passed to the KSQL provider.
        return this.getQueryDyoColl(queryEntityType, queryFileds, qFilters, orderBys, isLimitCount, start, limit, null);
    }

    /**
     *
     * 使用当前元数据的sql条件查询
     *
     * @param queryEntityType
     *            元数据
     * @param returnType
     *            返回的动态对象类型
     * @param queryFileds
     *            待查询的字段，多个字段使用逗号分隔
     * @param qFilters
     *            过滤条件
     * @param orderBys
     *            排序条件
     * @param isLimitCount
     *            是否分页
     * @param start
     *            起始行
     * @param limit
     *            页大小
     * @return 返回DynamicObjectCollection
     */
    @SdkInternal
    public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, DynamicObjectType returnType, String queryFileds, QFilter[] qFilters, String orderBys, boolean isLimitCount, int start, int limit) {
        return this.getQueryDyoColl(queryEntityType, returnType, queryFileds, qFilters, orderBys, isLimitCount, start, limit, null);
    }

    /**
     * 使用当前元数据的sql条件查询，按查询实体发布配置的数据源类型（es、ksql或算法）分别处理
     */
    @SdkInternal
    public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, DynamicObjectType returnType, String queryFileds, QFilter[] qFilters, String orderBys, boolean isLimitCount, int start, int limit, Map<String, List<QFilter>> relationMap) {
        // The field list is split on commas without trimming. A field that has no property in
        // returnType is only logged, and the query still runs.
        String[] listFields = queryFileds.split(",");
        for (String listField : listFields) {
            if (returnType.getProperty(listField) == null) {
                LOGGER.error("queryEntityType:{} returnType not exists {}", queryEntityType.getName(), listField);
            }
        }

        //判断是否自定义元数据， 根据entitynumber查询引用的元数据配置信息，根据不同配置走不同逻辑
        LOGGER.info("queryentitynumber: {} queryFileds:{}", queryEntityType.getName(), queryFileds);
        // queryEntityReleaseInfo returns an empty map when the entity has no release info. In that
        // case datasourcetype is null and the default below applies.
        Map<String, Object> confMap = this.queryEntityReleaseInfo(queryEntityType.getName());
        // ALGO is used whenever the configured type is null or empty, so unconfigured entities are
        // queried through the entity's own getQueryDataSet.
        String dataSourceTypeStr = "ALGO";
        String datasourcetype = (String) confMap.get(FIELD_DATASOURCETYPE);
        if (HRStringUtils.isNotEmpty(datasourcetype)) {
            dataSourceTypeStr = datasourcetype;
        }
        DynamicObjectCollection dyoColl;
        //若为es 通过es查询
        if (HRStringUtils.equals(EnumQueryEntityDatasourceType.ES.getType(), dataSourceTypeStr)) {
            // The ES provider takes no relation map, so relationMap has no effect on this branch.
            dyoColl = this.getESQueryDynamicObjectCollection(queryEntityType, returnType, queryFileds, qFilters, orderBys, isLimitCount, start, limit);
            // ksql查询
        } else if (HRStringUtils.equals(EnumQueryEntityDatasourceType.KSQL.getType(), dataSourceTypeStr)) {
            String ksqlQueryType = (String) confMap.get(FIELD_KSQLQUERYTYPE);
            // This branch is reached only when release info exists, since datasourcetype came from
            // it. The union flag is therefore present in confMap when it is unboxed here.
            boolean ksqlUseUnion = (boolean) confMap.get(FIELD_KSQLUSEUNION);
            dyoColl = getKSqlQueryDynamicObjectCollection(queryEntityType, returnType, queryFileds, qFilters, orderBys, isLimitCount, start, limit, ksqlQueryType, ksqlUseUnion, relationMap);
            // 算法查询返回dataset, 再转化为dyocollection
        } else {
            // On the algorithm path relationMap is not used; the entity builds the DataSet itself
            // from fields, filters, ordering and paging.
            DataSet dataSet = queryEntityType.getQueryDataSet(queryFileds, qFilters, orderBys, isLimitCount, start, limit);
            try {
                RowMeta rowMeta = dataSet.getRowMeta();
                Iterator iter = dataSet.iterator();
                // All rows are copied into the collection before the finally block closes the
                // DataSet, so the result no longer depends on the open DataSet.
                dyoColl = ORMUtil.toDynamicObjectCollection(iter, rowMeta, queryEntityType.getEntityName());
            }finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        return dyoColl;
    }

    /**
     * 使用当前元数据的sql查询，带relation map
     */
    @SdkInternal
    public DataSet getQueryDataSet(QueryEntityType queryEntityType,String queryFileds, QFilter[] qFilters, String orderBys, Map<String, List<QFilter>> relationMap){
        // Paging is off, so every matching row is returned, with the relation map passed through
        // to the KSQL path.
        return this.getQueryDataSet(queryEntityType, queryFileds, qFilters, orderBys, false, 0, 0, relationMap);
    }

    /**
     * 使用当前元数据的sql条件查询
     *
     * @param queryEntityType
     *            元数据
     * @param queryFileds
     *            待查询的字段，多个字段使用逗号分隔
     * @param qFilters
     *            过滤条件
     * @param orderBys
     *            排序条件
     * @return 返回DataSet
     */
    public DataSet getQueryDataSet(QueryEntityType queryEntityType, String queryFileds, QFilter[] qFilters, String orderBys) {
        return this.getQueryDataSet(queryEntityType, queryFileds, qFilters, orderBys, false, 0, 0, null);
    }

    /**
     * 使用当前元数据的sql条件查询
     *
     * @param queryEntityType
     *            元数据
     * @param queryFileds
     *            待查询的字段，多个字段使用逗号分隔
     * @param qFilters
     *            过滤条件
     * @param orderBys
     *            排序条件
     * @param start
     *            起始行
     * @param limit
     *            页大小
     * @return 返回DataSet
     */
    public DataSet getQueryDataSet(QueryEntityType queryEntityType, String queryFileds, QFilter[] qFilters, String orderBys, int start, int limit) {
        // Paging is on here, with the given start row and page size.
        return this.getQueryDataSet(queryEntityType, queryFileds, qFilters, orderBys, true, start, limit);
    }

    /**
     * 使用当前元数据的sql条件查询
     *
     * @param queryEntityType
     *            元数据
     * @param queryFileds
     *            待查询的字段，多个字段使用逗号分隔
     * @param qFilters
     *            过滤条件
     * @param orderBys
     *            排序条件
     * @param isLimitCount
     *            是否分页
     * @param start
     *            起始行
     * @param limit
     *            页大小
     * @return 返回DataSet
     */
    @SdkInternal
    public DataSet getQueryDataSet(QueryEntityType queryEntityType, String queryFileds, QFilter[] qFilters, String orderBys, boolean isLimitCount, int start, int limit) {
        return getQueryDataSet(queryEntityType, queryFileds, qFilters, orderBys, isLimitCount, start, limit, null);
    }


    /**
     * 使用当前元数据的sql条件查询
     */
    @SdkInternal
    public DataSet getQueryDataSet(QueryEntityType queryEntityType, String queryFileds,
                                   QFilter[] qFilters, String orderBys, boolean isLimitCount,
                                   int start, int limit, Map<String, List<QFilter>> relationMap) {
        //判断是否自定义查询实体， 根据查询实体配置信息决定查询方式
        Map<String, Object> confMap = queryEntityReleaseInfo(queryEntityType.getName());
        String dataSourceTypeStr = "ALGO";
        String datasourcetype = (String) confMap.get(FIELD_DATASOURCETYPE);
        if (HRStringUtils.isNotEmpty(datasourcetype)) {
            dataSourceTypeStr = datasourcetype;
        }
        DataSet dataSet;
        // ES and KSQL providers only return collections. The rows are fetched through the
        // eight-argument getQueryDyoColl, which adds primary-key fields to the query, and then
        // converted using the caller's original field list.
        if (HRStringUtils.equals(EnumQueryEntityDatasourceType.ES.getType(), dataSourceTypeStr)
                || HRStringUtils.equals(EnumQueryEntityDatasourceType.KSQL.getType(), dataSourceTypeStr)) {
            // 底层接口暂支持dyo， 转为dataset
            DynamicObjectCollection dyoColl = getQueryDyoColl(queryEntityType, queryFileds, qFilters, orderBys, isLimitCount, start, limit, relationMap);
            dataSet = DataSetUtil.convertToDataSet(queryEntityType, queryFileds, dyoColl);
            // 算法查询
        } else {
            // On this path the DataSet is returned open. The caller must close it, as
            // HRQueryEntityHelperTest does in its finally block.
            dataSet = queryEntityType.getQueryDataSet(queryFileds, qFilters, orderBys, isLimitCount, start, limit);
        }

        return dataSet;
    }

    /**
     * 根据查询实体的配置查询主键id数据，并返回
     */
    public List<Object> queryAllPkByKSql(QueryEntityType queryEntityType, QFilter[] qFilters, String orderBys, int start, int limit) {
        // Passes a null relation map, so no relation filters reach the KSQL provider.
        return this.queryAllPkByKSql(queryEntityType, qFilters, orderBys, start, limit, null);
    }

    /**
     * 根据查询实体的配置查询主键id数据，ksql数据源走ksql查询，否则走算法查询
     */
    @SdkInternal
    public List<Object> queryAllPkByKSql(QueryEntityType queryEntityType, QFilter[] qFilters, String orderBys, int start, int limit, Map<String, List<QFilter>> relationMap) {
        // Same routing rule as the collection query: KSQL only when the release info says so, and
        // the algorithm path for everything else, including ES and no configuration.
        Map<String, Object> confMap = queryEntityReleaseInfo(queryEntityType.getName());
        String dataSourceTypeStr = "ALGO";
        String datasourcetype = (String) confMap.get(FIELD_DATASOURCETYPE);
        if (HRStringUtils.isNotEmpty(datasourcetype)) {
            dataSourceTypeStr = datasourcetype;
        }
        // Stays null when the algorithm query returns no DataSet; otherwise it holds the ids in
        // read order.
        List<Object> pkIds = null;
        if (HRStringUtils.equals(EnumQueryEntityDatasourceType.KSQL.getType(), dataSourceTypeStr)) {
            String ksqlQueryType = (String) confMap.get(FIELD_KSQLQUERYTYPE);
            boolean ksqlUseUnion = (boolean) confMap.get(FIELD_KSQLUSEUNION);
            // 查询ids
            String cacheKey = queryEntityType.getName() + UUID.randomUUID().toString().substring(1, 26);
            String queryType = "FULLSQL";
            // Only IDQUERY maps to PKSQL. Any other value, null included, keeps FULLSQL, the same
            // mapping used in getKSqlQueryDynamicObjectCollection.
            if (HRStringUtils.equals(ksqlQueryType, "IDQUERY")) {
                queryType = "PKSQL";
            }
            KsqlListDataProvider ksqlListDataProvider = new KsqlListDataProvider(new KsqlConfig(), "hbp", cacheKey, queryType, ksqlUseUnion);
            pkIds = ksqlListDataProvider.queryAllPk(queryEntityType, qFilters, orderBys, start, limit, relationMap);
        } else {
            // Every non-KSQL source, ES included, reads ids through the algorithm query. As on the
            // KSQL path, start and limit page the ids when start >= 0 and limit > 0; relationMap is
            // not applied on this path.
            DataSet dataSet = null;
            try {
                dataSet = queryEntityType
                        .getQueryDataSet("id", qFilters, orderBys, start >= 0 && limit > 0, start, limit);
                if (dataSet != null) {
                    pkIds = Lists.newArrayListWithExpectedSize(16);
                    while (dataSet.hasNext()) {
                        Row next = dataSet.next();
                        // Each id is read with getLong, so the list holds Long values from the
                        // "id" column.
                        pkIds.add(next.getLong("id"));
                    }
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        return pkIds;
    }

    /**
     * 根据查询实体的配置查询主键id数据，并返回
     */
    @SdkInternal
    public List<Object> queryAllPkByKSql(QueryEntityType queryEntityType, QFilter[] qFilters, String orderBys, Map<String, List<QFilter>> relationMap) {
        // A limit of -1 turns paging off on the algorithm path, because limit > 0 fails. The same
        // start and limit are handed unchanged to the KSQL provider.
        return this.queryAllPkByKSql(queryEntityType, qFilters, orderBys, 0, -1, relationMap);
    }

    /**
     * 根据查询实体的配置查询主键id数据，并返回
     */
    public List<Object> queryAllPkByKSql(QueryEntityType queryEntityType, QFilter[] qFilters, String orderBys) {
        return this.queryAllPkByKSql(queryEntityType,qFilters,orderBys,null);
    }

    /**
     * Builds the field list with the main primary key and each joined entity's alias-qualified key
     * appended when missing. For example, "name,number" with key id and a join aliased org whose
     * key is id becomes "name,number,id,org.id".
     */
    private String addQueryPkFileds(QueryEntityType queryEntityType, String queryFileds) {
        String[] listFields = queryFileds.split(",");
        // 将queryFileds内的字段拼成ArrayList<String>
        ArrayList<String> listFileds = new ArrayList(Arrays.asList(listFields));
        // 添加当前实体主键
        String mainEntityPk = queryEntityType.getPrimaryKey().getName();
        // contains is an exact string match, so a field already listed in the same spelling is not
        // added twice.
        if (!listFileds.contains(mainEntityPk)) {
            listFileds.add(mainEntityPk);
        }
        // 添加关联实体主键
        for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
            String joinEntityNum = joinEntity.getEntityName();
            // The joined entity's key name comes from that entity's own metadata, looked up by its
            // entity name, not from the query entity.
            ISimpleProperty primaryKey = EntityMetadataCache.getDataEntityType(joinEntityNum).getPrimaryKey();
            // The key is prefixed with the join alias so it names the joined entity's column
            // within the query entity.
            String joinPkField = joinEntity.getAlias() + '.' + primaryKey.getName();
            if (!listFileds.contains(joinPkField)) {
                listFileds.add(joinPkField);
            }
        }
        // Returns the same comma-separated form the callers split and pass on, with the original
        // fields first in their original order.
        return StringUtils.join(listFileds, ",");
    }

    /**
     * 查询元数据的发布配置信息
     */
    @SdkInternal
    public Map<String, Object> queryEntityReleaseInfo(String queryEntityName) {
        // The map stays empty when no release info is found. Callers read the missing
        // datasourcetype as null and fall back to ALGO.
        Map<String, Object> confMap = Maps.newHashMapWithExpectedSize(3);
        DynamicObject entityReleaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName(queryEntityName);
        if (Objects.isNull(entityReleaseInfo)) {
            return confMap;
        }
        confMap.put(FIELD_DATASOURCETYPE, entityReleaseInfo.getString(FIELD_DATASOURCETYPE));
        confMap.put(FIELD_KSQLQUERYTYPE, entityReleaseInfo.getString(FIELD_KSQLQUERYTYPE));
        confMap.put(FIELD_KSQLUSEUNION, entityReleaseInfo.getBoolean(FIELD_KSQLUSEUNION));
        return confMap;
    }

    /**
     * Builds a KSQL provider with a fresh per-call cache key and the query type derived from
     * ksqlQueryType, then delegates the full query, including paging and the relation map.
     */
    private DynamicObjectCollection getKSqlQueryDynamicObjectCollection(QueryEntityType queryEntityType, DynamicObjectType returnType, String queryFileds, QFilter[] qFilters, String orderBys, boolean isLimitCount, int start, int limit, String ksqlQueryType, boolean ksqlUseUnion, Map<String, List<QFilter>> relationMap) {
        String cacheKey = queryEntityType.getName() + UUID.randomUUID().toString().substring(1, 26);
        String queryType = "FULLSQL";
        if (HRStringUtils.equals(ksqlQueryType, "IDQUERY")) {
            queryType = "PKSQL";
        }
        KsqlListDataProvider ksqlListDataProvider = new KsqlListDataProvider(new KsqlConfig(), "hbp", cacheKey, queryType, ksqlUseUnion);
        LOGGER.info("query param:[queryFileds:{},orderBys:{},isLimitCount:{},start:{},limit:{},queryType:{}]", queryFileds, orderBys, isLimitCount, start, limit, queryType);
        return ksqlListDataProvider.queryDynamicObjectCollection(queryEntityType, returnType, queryFileds, qFilters, orderBys, isLimitCount, start, limit, relationMap);
    }

    /**
     * Builds an ES provider keyed like the KSQL one. This provider takes no relation map, so
     * relation filters never reach ES queries.
     */
    private DynamicObjectCollection getESQueryDynamicObjectCollection(QueryEntityType queryEntityType, DynamicObjectType returnType, String queryFileds, QFilter[] qFilters, String orderBys, boolean isLimitCount, int start, int limit) {
        String cacheKey = queryEntityType.getName() + UUID.randomUUID().toString().substring(1, 26);
        EsListDataProvider esListDataProvider = new EsListDataProvider(cacheKey);
        return esListDataProvider.queryDynamicObjectCollection(queryEntityType, returnType, queryFileds, qFilters, orderBys, isLimitCount, start, limit);
    }


    /**
     * Replaces the value for the calling thread only.
     */
    public static void setCurrentRequestParam(QueryEntityParamInfo queryEntityParamInfo) {
        currentRequestParam.set(queryEntityParamInfo);
    }

    public static QueryEntityParamInfo getCurrentRequestParam() {
        // The first read on a thread with no value creates and stores a default instance, so this
        // method never returns null.
        if (currentRequestParam.get() == null) {
            QueryEntityParamInfo queryEntityParamInfo = new QueryEntityParamInfo();
            currentRequestParam.set(queryEntityParamInfo);
        }
        return currentRequestParam.get();
    }

    /**
     * Per-thread request options. mulBaseDataCollectionToString starts as false until a caller
     * sets it.
     */
    public static class QueryEntityParamInfo {
        boolean mulBaseDataCollectionToString;


        public boolean isMulBaseDataCollectionToString() {
            return mulBaseDataCollectionToString;
        }

        public void setMulBaseDataCollectionToString(boolean mulBaseDataCollectionToString) {
            this.mulBaseDataCollectionToString = mulBaseDataCollectionToString;
        }
    }

}
