package kd.hr.hbp.business.service.query.ksql;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.ksql.KSqlUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.service.query.util.ListProviderDynamicObjCollectionUtil;
import kd.hr.hbp.business.service.query.util.QFilterKSQLTransFunction;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityTypeUtil;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A ListDataProvider whose getData override runs the KSQL path below; the public count, key and
 * collection methods can also be called directly with an entity, filters and paging.
 */
public class KsqlListDataProvider extends ListDataProvider {
	/**
	 * Query type that builds the row SQL straight from the caller's filters and paging; any value
	 * other than PKSQL, compared ignoring case, behaves this way.
	 */
	public static final String FULL_SQL = "FULLSQL";
	/**
	 * Query type that first selects a page of primary keys and then loads rows by those keys;
	 * countByRoute also passes the count SQL through KSqlUtil.optimize in this mode.
	 */
	public static final String PKSQL = "PKSQL";
	private static final Log LOGGER = LogFactory.getLog(KsqlListDataProvider.class);
	IHRAppCache appCache;
	/**
	 * Handed to QFilterUtilHR.rebuidFlikeQFilterEx with each filter set and read by
	 * rebuildUnionFilters; only a map with exactly one key can lead to a union of sub-queries.
	 */
	Map<Integer, List<QFilter>> unionFiltersMap = new HashMap<>();
	/**
	 * Temp tables created while constructSqlQuery renders each sub-query's filters;
	 * closePKTempTable closes and empties them at the end of countByIDInc, queryAllPk and
	 * queryDynamicObjectCollection.
	 */
	Map<String, PKTempTable> tmpTableSQLOfSyncMap = new HashMap<>();
	private QueryEntityType queryEntity;
	/**
	 * The form constructor without a query type keeps this default.
	 */
	private String querySQLType = FULL_SQL;
	/**
	 * When true, several filter groups are rendered as a union; rebuildUnionFilters sets it to
	 * false whenever it does not build a union, and no code in this class sets it back to true.
	 */
	private Boolean isUnionSQL = true;
	/**
	 * Passed unchanged to rebuidFlikeQFilterEx; stays false unless the third constructor sets it.
	 */
	private Boolean isFullUnion = false;
	/**
	 * Set by initTmpTableThresh, where a zero becomes 10000; passed to every CriteriaBuilder, and
	 * qFilterOnlyID rejects id lists of five times this value or more.
	 */
	private int tmpTableThresh;
    private final int tmpTableThreshDefVal=10000;
	/**
	 * Passed to rebuidFlikeQFilterEx; initTmpTableThresh falls back to "1" when the parameter is
	 * missing or empty.
	 */
	private String searchType="1";
	private final String searchTypeDefVal = "1";
	private final IKsqlConfig ksqlConfig;
	private final String cacheKey;
	/**
	 * needSeparate splits a query only when the entity has at least this many join entities.
	 */
	private final int separateThreshold = 7;
	/**
	 * needSeparate splits only when fewer than this many join entities are used by the order-by.
	 */
	private final int separateNum = 5;
	/**
	 * Up to this many joins stay in one group; larger counts are divided by
	 * getJoinEntitySplitNumber.
	 */
	private final int maxJoinEntitySplitNum = 4;
	/**
	 * Before KSqlUtil.optimize runs, each #{flocalid} placeholder is replaced with this quoted
	 * literal, and afterwards the literal is turned back into the placeholder.
	 */
	private final String OPTIMIZE_LOCAL_RP_VAL = "'_XXXflocalidXXX_'";
	/**
	 * Regex matching the literal #{flocalid} placeholder; used as the replacement text, the
	 * escaped brace yields #{flocalid} again.
	 */
	private final String OPTIMIZE_LOCAL_REG_STR = "#\\{flocalid}";
	/**
	 * Value of a MultiEntityQueryTransformExpressCode filter, taken out by adaptiveQFilter; when
	 * set, it is parsed by CustomConditionFilterBuilder, appended with "and" to every statement,
	 * and makes needSeparate return false.
	 */
	String customExpressFilterString = null;

	/**
	 * Provider built without a form: appCache is keyed by appId, and the caller gives the query
	 * type and union switch; isFullUnion stays false.
	 */
	public KsqlListDataProvider(KsqlConfig ksqlConfig, String appId, String cacheKey, String queryType,
			Boolean isUnionSQL) {
		this.cacheKey = cacheKey;
		appCache = HRAppCache.get(appId);
		this.ksqlConfig = ksqlConfig;
		querySQLType = queryType;
		this.isUnionSQL = isUnionSQL;
		initTmpTableThresh();
	}

	/**
	 * Form-bound provider: the page id serves as both cacheKey and HRAppCache key, the query type
	 * stays FULL_SQL and union building stays on.
	 */
	public KsqlListDataProvider(IFormView formView, IKsqlConfig ksqlConfig) {
		cacheKey = formView.getPageId();
		appCache = HRAppCache.get(this.cacheKey);
		this.ksqlConfig = ksqlConfig;
		initTmpTableThresh();
	}

	/**
	 * Form-bound provider with an explicit query type, union switch and full-union flag; the page
	 * id keys the cache as in the two-argument form constructor.
	 */
	public KsqlListDataProvider(IFormView formView, IKsqlConfig ksqlConfig, String queryType, Boolean isUnionSQL, Boolean isFullUnion) {
		cacheKey = formView.getPageId();
		appCache = HRAppCache.get(this.cacheKey);
		querySQLType = queryType;
		this.isUnionSQL = isUnionSQL;
		this.isFullUnion = isFullUnion;
		this.ksqlConfig = ksqlConfig;
		initTmpTableThresh();
	}

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		// The builder carries the entity type, filters, order-by and limit for this page;
		// queryCollection reads all four from it and gets start separately.
		QueryBuilder thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, start, limit, false);
		long startTime = System.currentTimeMillis();
		DynamicObjectCollection result = queryCollection(thisQueryBuilder, start);
		optEndLog("queryCollection", startTime);
		return result;
	}

	/**
	 * Logs the milliseconds elapsed since startTime under the operation name at info level.
	 */
	protected void optEndLog(String opt, long startTime) {
		long ms = System.currentTimeMillis() - startTime;
		String msg = "----optEndLog----" + opt + "------" + ms + "ms----\r\n";
		LOGGER.info(msg);
	}

	// 使用“.”分割 尝试找到这个属性
	private IDataEntityProperty findProperty(MainEntityType relationEntityType, String propertyName) {
		IDataEntityProperty dataEntityProperty = null;
		// 嵌套字段
		String[] nameKeys = propertyName.split("\\.");
		// Returns the first segment that names a property, not the last: for "org.name" it returns
		// org's property when the entity has one and tries "name" only when it does not; no match
		// gives null.
		for (String nameKey : nameKeys) {
			dataEntityProperty = relationEntityType.findProperty(nameKey);
			if (null != dataEntityProperty) {
				break;
			}
		}
		return dataEntityProperty;
	}

	@ExcludeFromJacocoGeneratedReport
	public int getBillDataCount() {
		// Same count as getRealCount; both go through countByRoute and differ only in their log
		// label.
		long startTime = System.currentTimeMillis();
		int billDataCount = countByRoute();
		long ms = System.currentTimeMillis() - startTime;
		LOGGER.info("----optEndLog----getBillDataCount:{}------{} ms----", billDataCount, ms);
		return billDataCount;
	}

	@ExcludeFromJacocoGeneratedReport
	public int getRealCount() {
		long startTime = System.currentTimeMillis();
		int realDataCount = countByRoute();
		long ms = System.currentTimeMillis() - startTime;
		LOGGER.info("----optEndLog----getRealCount:{}------{} ms----", realDataCount, ms);
		return realDataCount;
	}

	@ExcludeFromJacocoGeneratedReport
	private int queryDataCount() {
		long startTime = System.currentTimeMillis();
		int realDataCount = countByRoute();
		long ms = System.currentTimeMillis() - startTime;
		LOGGER.info("----optEndLog----queryDataCount:{}------{} ms----", realDataCount, ms);
		return realDataCount;
	}

	private int countByRoute() {
		// Always counts through count4SqlQuery; the query type only decides whether the count SQL
		// is passed through KSqlUtil.optimize.
		return count4SqlQuery(PKSQL.equalsIgnoreCase(querySQLType));
	}

	private int count4IdQuery() {
		QueryBuilder thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, 0, 10, false);
		queryEntity = (QueryEntityType) thisQueryBuilder.getEntityType();
		QFilter[] filters = thisQueryBuilder.getFilters();
		return countByIDInc(queryEntity, filters, "", 0, -1, ksqlConfig.getJoinOnRelationMap());
	}

	private int count4SqlQuery(boolean optimize) {
		// A 10-row builder is made only to get the entity type and filters; the count SQL has no
		// paging.
		QueryBuilder thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, 0, 10, false);
		queryEntity = (QueryEntityType) thisQueryBuilder.getEntityType();
		QFilter[] filters = thisQueryBuilder.getFilters();
		// Same preparation as the row queries: the custom expression is taken out, the fuzzy
		// rebuild works on copies rather than the builder's own filters, and the fuzzy filters are
		// placed before the copies with nulls removed.
		filters = this.adaptiveQFilter(filters);
		QFilter[] qFiltersCopy = copyQFilters(filters);
		QFilter[] flikeQFilters = QFilterUtilHR.rebuidFlikeQFilterEx(unionFiltersMap, qFiltersCopy, isFullUnion,queryEntity,searchType);
		QFilter[] newOriginFilters = Arrays.stream(ArrayUtils.addAll(flikeQFilters, qFiltersCopy)).filter(Objects::nonNull).toArray(QFilter[]::new);
		try {
			// Counting ANDs the fuzzy filters and the other filters in one statement; no union is
			// built here.
			QFilter[] transQFilters = transQFilter(newOriginFilters);
			String countSql = genCountSql(queryEntity, ksqlConfig.getJoinOnRelationMap());
			// The criteria builder uses the entity's DB route and the configured temp-table
			// threshold.
			CriteriaBuilder criteriaBuilder = new CriteriaBuilder(transQFilters, ksqlConfig.getDBRoute(queryEntity.getName()));
			criteriaBuilder.setTmpTableThresh(this.tmpTableThresh);
			return countByKsql(criteriaBuilder, countSql, optimize);
		} catch (Exception e) {
			LOGGER.error("queryDataCount error ", e);
		}
		// Any failure while building or running the count is logged, and the count falls back to
		// 0.
		return 0;
	}

	/**
	 * Copies ksqlConfig's bean properties into a new KsqlConfig, re-adds each un-ignored table to
	 * the copy, sets join relations built from relationMap on the copy's QueryEntityInfo, and then
	 * asks the copy for the count SQL.
	 */
	private String genCountSql(QueryEntityType queryEntityType, Map<String, List<QFilter>> relationMap) throws IllegalAccessException, InvocationTargetException {
		IKsqlConfig ksqlConfigCopy = new KsqlConfig();
		BeanUtils.copyProperties(ksqlConfigCopy, this.ksqlConfig);
		Set<String> unIgnoreTableSet = this.ksqlConfig.getUnIgnoreTable();
		for (String unIgnoreTable : unIgnoreTableSet) {
			ksqlConfigCopy.addUnIgnoreTable(unIgnoreTable);
		}
		QueryEntityInfo queryEntityInfo = ksqlConfigCopy.getQueryEntityInfo(queryEntityType.getName());
		List<JoinEntity> joinEntities = new ArrayList<>(queryEntityInfo.getQueryEntityType().getJoinEntitys());
		List<QuerySourceJoinRelation> joinRelations = new ArrayList<>(10);
		for (JoinEntity joinEntity : joinEntities) {
			// 处理relationMap来设置自身的joinrelation
			handleJoinRelations(queryEntityInfo, joinEntity, joinRelations, relationMap);
		}
		queryEntityInfo.setJoinRelations(joinRelations);
		return ksqlConfigCopy.getSqlCount(queryEntity.getName());
	}

	private int countByKsql(CriteriaBuilder criteriaBuilder, String countByPkSql, boolean optimize) {
		DataSet dataSet = null;
		Map<String, PKTempTable> tmpTableMap = null;
		try {
			// Temp tables are enabled with a fresh map, so filters can be rendered through temp
			// tables; the map is read back after rendering and closed in finally.
			criteriaBuilder.setbTmpTable(true);
			criteriaBuilder.setTmpTableMap(new HashMap<>(16));
			String whereSql = criteriaBuilder.qFilterToString();
			tmpTableMap = criteriaBuilder.getTmpTableMap();
			// "where 1 = 1" gives a valid where clause even with no filters, and the custom
			// expression is joined to it with " and ".
			String orignSql = countByPkSql + " where 1 = 1 " + whereSql;
			String filterConditionStr = parseExpressFilterString(queryEntity, this.ksqlConfig);
			if(!HRStringUtils.isEmpty(filterConditionStr)){
				orignSql += " and " + filterConditionStr;
			}
			if (optimize) {
				LOGGER.info("KSQL countByKsql optimize sql:{}", orignSql);
				// For example "... = #{flocalid}" becomes "... = '_XXXflocalidXXX_'" for optimize
				// and is turned back into "... = #{flocalid}" afterwards.
				orignSql = orignSql.replaceAll(OPTIMIZE_LOCAL_REG_STR, OPTIMIZE_LOCAL_RP_VAL);
				LOGGER.info("KSQL countByKsql, orignSql:{}", orignSql);
				String optimizeSql = KSqlUtil.optimize(orignSql);
				orignSql = optimizeSql.replaceAll(OPTIMIZE_LOCAL_RP_VAL, OPTIMIZE_LOCAL_REG_STR);
				LOGGER.info("KSQL countByKsql, optimizeSql:{}", orignSql);
			}
			// Parameters are read from the SQL before localTransPlaceholder rewrites its
			// placeholders, and the rewritten text runs with that array.
			Object[] params = KsqlMultiLangUtil.getSQLParams(orignSql);
			orignSql = KsqlMultiLangUtil.localTransPlaceholder(orignSql);
			LOGGER.info("KSQL countByKsql exec sql:{}, param:{}", orignSql, params);
			DBRoute dbRoute = ksqlConfig.getDBRoute(queryEntity.getName());
			dataSet = DB.queryDataSet(this.getClass().getName(), dbRoute, orignSql, params);
			// The count is the first column of the first row; an empty data set gives 0, as does
			// any exception.
			return dataSet.isEmpty() ? 0 : dataSet.iterator().next().getInteger(0);
		} catch (Exception e) {
			LOGGER.error("countByKsql Exception: ", e);
			return 0;
		} finally {
			// The data set and temp tables are released after both success and failure;
			// tmpTableMap is still null if rendering failed first, and closePKTempTable ignores
			// null.
			if (dataSet != null) {
				dataSet.close();
			}
			closePKTempTable(tmpTableMap);
		}
	}

	/**
	 * Order-by translation that does not record which join entities the terms touch.
	 */
	private void transforOrderBy(String orderByQuery, StringBuilder orderBys, Boolean bUnion) {
		transforOrderBy(orderByQuery, orderBys, bUnion, null);
	}

	/**
	 * 从orderByQuery中解析出sortJoinEntities
	 */
	private void transforOrderBy(String orderByQuery, StringBuilder orderBys, Boolean bUnion, List<JoinEntity> sortJoinEntities) {
		if (StringUtils.isBlank(orderByQuery)) {
			return;
		}
		// Terms are split on commas, and each term on runs of whitespace, so " name  desc " gives
		// the key "name" and the direction "desc".
		String[] orderByArr = orderByQuery.split(",");
		String entityNumber = queryEntity.getName();
		for (int i = 0; i < orderByArr.length; i++) {
			// 1.按照空格分割,兼容 [ order by id desc ]
			String[] orderByArrSub = orderByArr[i].trim().split("\\s+");
			// 2.取排序字段名
			String orderByKey = orderByArrSub[0];
			// Set once a join alias prefix matches, even when the property is not found there,
			// which keeps the main entity from being searched for that term.
			boolean nestProperty = Boolean.FALSE;
			// 优先使用ksqlConfig中QueryEntityInfo上的JoinEntity
			List<JoinEntity> joinEntities = null != ksqlConfig.getQueryEntityInfo(entityNumber)
					? ksqlConfig.getQueryEntityInfo(entityNumber).getQueryJoinEntitys() : new ArrayList<>(queryEntity.getJoinEntitys());
			// 3.优先关联处理
			for (JoinEntity joinEntity : joinEntities) {
				// Matched by the first segment, as the select lists do, so "xdp.name" is not taken for "dp".
				if (!orderByKey.startsWith(joinEntity.getAlias() + ".")) {
					// A key matches a join only through "alias." at its start, so a key with no
					// dot never matches any join.
					continue;
				}
				// 记录排序涉及的关联实体
				if (null != sortJoinEntities && !sortJoinEntities.contains(joinEntity)) {
					// The join is recorded before its property is looked up, so a term naming a
					// missing field still counts toward needSeparate and the split order.
					sortJoinEntities.add(joinEntity);
				}
				MainEntityType relationEntityType = EntityMetadataCache.getDataEntityType(joinEntity.getEntityName());
				IDataEntityProperty relationDataEntityProperty = findProperty(relationEntityType, orderByKey);
				// When the property is not on this join, the loop goes on to the remaining joins,
				// and the main entity is not tried for this term.
				if (null == relationDataEntityProperty) {
					nestProperty = Boolean.TRUE;
					continue;
				}
				buildOrderByProperty(relationEntityType, relationDataEntityProperty, orderByArrSub, orderBys, bUnion, joinEntity.getAlias());
				// 找到一个就跳出寻找
				nestProperty = Boolean.TRUE;
				break;
			}
			// 主实体上找属性名
			if (!nestProperty) {
				// Only keys that matched no join alias are looked up on the main entity, with its
				// edit-entity alias as the table-alias key; unknown names add no term.
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(queryEntity.getEntityName());
				IDataEntityProperty mainDataEntityProperty = findProperty(mainEntityType, orderByKey);
				if (null != mainDataEntityProperty) {
					buildOrderByProperty(mainEntityType, mainDataEntityProperty, orderByArrSub, orderBys, bUnion, queryEntity.getEditEntityAliasName());
				}
			}
		}
	}

	/**
	 * Appends one ORDER BY term. In union mode it writes the column alias: "org.name" becomes
	 * "org$name$". A complex property writes its id column instead: found at "dept.org.name", it
	 * writes "dept$org$id$". Otherwise it writes tableAlias.columnAlias. A term follows earlier
	 * terms after a comma. A collection property appends nothing but still returns true.
	 */
	private boolean buildOrderByProperty(MainEntityType mainEntityType, IDataEntityProperty dataEntityProperty, String[] orderByArrSub, StringBuilder orderBys,
			Boolean isUnion, String entityAlias) {

		// 实体别名下没有对应的表别名时不处理
		if (StringUtils.isBlank(ksqlConfig.getTableAliasMap(queryEntity.getName()).get(entityAlias).get(mainEntityType.getAlias()))) {
			return Boolean.FALSE;
		}

		// Localized properties use the base table alias plus "_L"; other properties add "_" and
		// their table group when they have one, so base T with group g gives T_g.
		boolean mutileLang = false;
		if (dataEntityProperty instanceof ILocaleProperty) {
			mutileLang = true;
		}
		String tableName = mainEntityType.getAlias();
		if (mutileLang) {
			tableName += "_L";
		} else {
			String tableGroup = dataEntityProperty.getTableGroup();
			if (HRStringUtils.isNotEmpty(tableGroup)) {
				tableName += ("_" + tableGroup);
			}
		}
		String aliasName = ksqlConfig.getTableAliasMap(queryEntity.getName()).get(entityAlias).get(tableName);
		// The table is registered through ksqlConfig.addUnIgnoreTable even in union mode, where
		// aliasName itself is not written.
		ksqlConfig.addUnIgnoreTable(tableName);
		// A collection property writes no term, so no comma is added for it either.
		if (orderBys.length() > 0 && !(dataEntityProperty instanceof ICollectionProperty)) {
			orderBys.append(",");
		}
		if (dataEntityProperty instanceof IComplexProperty) {
			if (isUnion) {
				String fullPropertyName = orderByArrSub[0];

				String firstProp = fullPropertyName.substring(0, fullPropertyName.lastIndexOf('.'));
				final StringBuilder idPropertyBuilder = new StringBuilder();
				//如果是复杂类型查询出来的属性值为xxID
				idPropertyBuilder.append(firstProp).append(".id");
				orderBys.append(idPropertyBuilder.toString().replace(".", "$"));
				orderBys.append("$");
			} else {
				orderBys.append(aliasName).append(".");
				orderBys.append(dataEntityProperty.getAlias());
			}
		} else if (dataEntityProperty instanceof ICollectionProperty) {
			return Boolean.TRUE;
		} else {
			if (isUnion) {
				String fullPropertyName = orderByArrSub[0];
				orderBys.append(fullPropertyName.replace(".", "$"));
				orderBys.append("$");
			} else {
				orderBys.append(aliasName).append(".");
				orderBys.append(dataEntityProperty.getAlias());
			}
		}

		// Only a term of exactly two tokens carries its direction, so "name desc" adds " desc",
		// while a bare key leaves the order to the database default.
		if (orderByArrSub.length == 2) {
			orderBys.append(" ");
			orderBys.append(orderByArrSub[1]);
		}
		return Boolean.TRUE;
	}
   /** 当筛选器的所有字段 都被SQLKSQL白名单命中，筛选器控件结果集可以直接人肉返回空*/
   Boolean isWhiteSQLFilter(QFilter[] flikeQFilters, QFilter[] qFiltersCopy){
		// True only when there are no fuzzy filters, the entity has a non-empty white filter map,
		// and the set of non-null filter properties equals its key set; for keys {a,b}, filters on
		// a and b match, but filters on a alone or on a, b and c do not.
		boolean isHitWhite = false;
		if (flikeQFilters.length == 0) {
			Set<String>filterPropertyes = new HashSet<>();
			for (QFilter qFilter : qFiltersCopy) {
				if (qFilter != null) {
					filterPropertyes.add(qFilter.getProperty());
				}
			}
			Set whiteFilterKeySet = null;if(null != ksqlConfig.getWhiteSQLFilter(queryEntity.getName())) { whiteFilterKeySet = ksqlConfig.getWhiteSQLFilter(queryEntity.getName()).keySet(); }
			if (whiteFilterKeySet!=null&&whiteFilterKeySet.size()>0) {
				Set<String> whiteFilterSet = Sets.newHashSetWithExpectedSize(16);
				for(Object whiteFilterKey:whiteFilterKeySet){whiteFilterSet.add((String)whiteFilterKey);}
				isHitWhite = true;
				if(whiteFilterSet.size() == filterPropertyes.size()){
					for (String filterPropertye : filterPropertyes) {
						if(!whiteFilterSet.contains(filterPropertye)){
							isHitWhite = false;break;
						}
					}
				}else{isHitWhite = false;}
			}
		}
		return isHitWhite;
	}
	private StringBuilder buildSQL(String selectSQL, QFilter[] flikeQFilters, QFilter[] qFiltersCopy, String orderByStr) {
		// Checked before the filter groups are rebuilt; the result only decides, at the end,
		// whether the built SQL is replaced.
		Boolean isHitWhite = this.isWhiteSQLFilter(flikeQFilters,qFiltersCopy);
		QFilter[] newFilters = ArrayUtils.addAll(flikeQFilters, qFiltersCopy);
		List<QFilter[]> unionFiltersArray = new ArrayList<>();
		// Produces several groups only when rebuildUnionFilters builds a union; otherwise there is
		// one group of fuzzy filters plus the other filters.
		rebuildUnionFilters(unionFiltersArray, flikeQFilters, qFiltersCopy);

		StringBuilder orderBy = new StringBuilder();
		// isUnionSQL is read after rebuildUnionFilters may have cleared it, so order-by terms use
		// column aliases such as org$name$ only when a union is really built.
		transforOrderBy(orderByStr, orderBy, unionFiltersArray.size() > 1 && isUnionSQL);
		//解析select的具体形式,判断是否带有TOP(xx),并获取正确的select开始位置
		int characterPos = QFilterUtilHR.getCharacterPosition(selectSQL,
				selectSQL.toLowerCase(Locale.ROOT).startsWith("select top ") ? 3 : 1);
		//select之后的部分
		String basicSQL = selectSQL.substring(characterPos);
		StringBuilder sql;
		QFilter[] filterArray;
		// Each group becomes "( select ... where ... ) " joined by " union ", with no paging or
		// order inside. The outer query keeps selectSQL's head, including any TOP, lists only the
		// column aliases, reads from the union as uniTbAlias and orders there.
		if (unionFiltersArray.size() > 1 && isUnionSQL) {
			sql = new StringBuilder();
			StringBuilder subSqlBuilder = new StringBuilder();

			// Sub-queries always start with a plain "select", so any TOP applies only to the outer
			// query.
			String sqlWithOutTop ="select " + basicSQL;
			for (int i = 0; i < unionFiltersArray.size(); i++) {
				filterArray = unionFiltersArray.get(i);
				subSqlBuilder.append("( ").append(constructSqlQuery(filterArray, sqlWithOutTop, null)).append(") ");
				if (i < unionFiltersArray.size() - 1) {
					subSqlBuilder.append(" union ");
				}
			}
			//执行union语句时,列的显示需要去别名
			String selectAliasesSql = buildSelectAliasesSql(basicSQL);
			LOGGER.info("buildSelectAliasesSql:{}", selectAliasesSql);

			//按正确的起始位置截取出select的部分,后续拼接起来
			String selectTopSql = selectSQL.substring(0,characterPos);
			sql.append(selectTopSql).append(' ')
					.append(selectAliasesSql)
					.append(" from (").append(subSqlBuilder).append(") as uniTbAlias ");

			if (orderBy.toString().length() > 0) {
				sql.append(" order by ").append(orderBy);
			}

		} else {
			// Without a union there is exactly one group, the last element; its SQL keeps
			// selectSQL's TOP and carries the order-by inline.
			filterArray = unionFiltersArray.get(unionFiltersArray.size() - 1);
			sql = new StringBuilder(constructSqlQuery(filterArray, selectSQL, orderBy));
		}
		// 如果命中白名单 筛选器控件结果集可以直接人肉返回空
		if (isHitWhite) {
			StringBuilder emptySql = new StringBuilder();
			emptySql.append(selectSQL).append(" where 1 != 1 ");
			return emptySql;
		}
		return sql;
	}

	private String buildSelectAliasesSql(String basicSQL) {
		// Works on lower-cased text, so the returned list is lower case. Only the part before the
		// first " from " is used, and each comma item keeps its text after " as ": "a.fid as id$,
		// b.fname as name$ from t" gives "id$,name$".
		String lowerCase = basicSQL.toLowerCase(Locale.ROOT);
		String[] selectListFrom = lowerCase.split(" from ");

		String[] fieldArr = selectListFrom[0].split(",");
		StringBuilder aliasSqlBuilder = new StringBuilder();
		for (int i = 0; i < fieldArr.length; i++) {
			String field = fieldArr[i];
			String[] split = field.split(" as ");
			if(split.length == 2) {
				aliasSqlBuilder.append(split[1]);
			}else{
				aliasSqlBuilder.append(field);
			}
			if (i < fieldArr.length - 1) {
				aliasSqlBuilder.append(",");
			}
		}
		return aliasSqlBuilder.toString();
	}

	private String constructSqlQuery(QFilter[] filterArray, String selectSQL, StringBuilder orderBy) {
		StringBuilder sql = new StringBuilder();
		// Each group's filters are copied before rendering; union groups share the same
		// qFiltersCopy objects.
		QFilter[] filterArrayCopy = copyQFilters(filterArray);
		// Rendered with temp tables enabled; any temp tables created go into tmpTableSQLOfSyncMap
		// and stay open until the calling entry method's finally block.
		String whereSql = transferQFilter(filterArrayCopy, true, tmpTableSQLOfSyncMap);
		sql.append(selectSQL).append(" where 1 = 1 ").append(whereSql);
		// The custom expression is appended to every sub-query, so each part of a union carries
		// it.
		String filterConditionStr = parseExpressFilterString(queryEntity, this.ksqlConfig);
		if (!HRStringUtils.isEmpty(filterConditionStr)) {
			sql.append(" and ").append(filterConditionStr);
		}

		if (orderBy != null && orderBy.toString().length() > 0) {
			sql.append(" order by ").append(orderBy);
		}
		return sql.toString();
	}

	/**
	 * Element-wise copy through QFilter.copy; null slots stay null and the length is kept, so [f,
	 * null] gives [copy of f, null].
	 */
	private QFilter[] copyQFilters(QFilter[] filterArray) {
		QFilter[] filterArrayCopy = new QFilter[filterArray.length];
		for (int j = 0; j < filterArray.length; j++) {
			if (filterArray[j] != null) {
				filterArrayCopy[j] = filterArray[j].copy();
			}
		}
		return filterArrayCopy;
	}

	private void rebuildUnionFilters(List<QFilter[]> unionFiltersArray, QFilter[] flikeQFilters,
			QFilter[] qFiltersCopy) {
		// A union is considered only when unionFiltersMap holds exactly one key; any other size
		// falls through to a single group.
		if (unionFiltersMap.size() == 1) {
			boolean bMatchLenShort = false;
			for (List<QFilter> unionFilters : unionFiltersMap.values()) {
				for(QFilter qfilter:unionFilters){
					Object value = qfilter.getValue();
					// Any String value of three characters or fewer cancels the union: "ab"
					// cancels it, "abcd" does not.
					if(value instanceof String && (value.toString().length()<=3)){
							bMatchLenShort =true;
							break;
						}
				}
				if(bMatchLenShort == true){
					break;
				}
			}
			// Each filter in the map becomes its own group together with all the other filters,
			// and the fuzzy filter array is left out; two mapped filters give two groups and a
			// two-part union.
			if (bMatchLenShort==false && isUnionSQL) {
				for (List<QFilter> unionFilters : unionFiltersMap.values()) {
					for(QFilter qfilter:unionFilters){
						QFilter[] temp = new QFilter[1];
						temp[0] = qfilter;
						unionFiltersArray.add(ArrayUtils.addAll(temp, qFiltersCopy));
					}
				}
			} else {
				// Fallback: one group made of the fuzzy filters plus the rest, and isUnionSQL is
				// switched off for this instance's later queries as well.
				unionFiltersArray.add(ArrayUtils.addAll(flikeQFilters, qFiltersCopy));
				isUnionSQL = false;
			}
		} else {
			unionFiltersArray.add(ArrayUtils.addAll(flikeQFilters, qFiltersCopy));
			isUnionSQL = false;
		}
	}

	/**
	 * 处理JoinRelation， 优先使用 queryEntityType上的joinRelation
	 */
	private void handleJoinRelations(QueryEntityInfo queryEntityInfo, JoinEntity joinEntity, List<QuerySourceJoinRelation> joinRelations, Map<String, List<QFilter>> relationMap) {
		// Every relation whose relEntityNumber equals the join alias is added, so one join can
		// contribute zero, one or several relations. When relationMap has filters for the alias,
		// the relation is copied before they are added, which leaves the entity type's own
		// relation unchanged.
		queryEntityInfo.getQueryEntityType().getJoinRelations().forEach(joinRelation -> {
			if (joinEntity.getAlias().equals(joinRelation.getRelEntityNumber())) {
				if (null != relationMap && relationMap.containsKey(joinEntity.getAlias())) {
					// 从relationMap中获取自定义部分
					QuerySourceJoinRelation relation = copyJoinRelation(joinRelation);
					List<QFilter> qFilterList = relationMap.get(joinEntity.getAlias());
					// qfilter转QsConditionRow
					qFilter2QSConditionRow(qFilterList).forEach(relation::addCondition);
					joinRelations.add(relation);
				} else {
					joinRelations.add(joinRelation);
				}
			}
		});
	}

	/**
	 * 统计主键查询结果的行数
	 */
	public int countByIDInc(QueryEntityType queryEntityType, QFilter[] qFilters, String orderBys, int start, int limit, Map<String, List<QFilter>> relationMap) {
		// Counts by walking every row of the key query; a limit of 0 or less adds no TOP, so every
		// matching key is read.
		queryEntity = queryEntityType;
		int count = 0;
		try {
			String optimizeSql = genQueryAllPkSql(queryEntityType, qFilters, orderBys, start, limit, relationMap);
			Object[] params = KsqlMultiLangUtil.getSQLParams(optimizeSql);
			optimizeSql = KsqlMultiLangUtil.localTransPlaceholder(optimizeSql);
			LOGGER.info("KSQL countByIDInc exec sql:{}, param:{}", optimizeSql, params);
			count = HRDBUtil.query(ksqlConfig.getDBRoute(queryEntityType.getName()), optimizeSql, params, rs -> {
						int rsRowCount = 0;
						while (rs.next()) {
							rsRowCount++;
						}
						return rsRowCount;
					}
			);
			// Errors are logged and give 0, and the temp tables of the key query are closed in
			// both cases.
			return count;
		} catch (Exception exception) {
			LOGGER.error("KSQL countByIDInc error ", exception);
		} finally {
			closePKTempTable(tmpTableSQLOfSyncMap);
		}
		return 0;
	}

	public List<Object> queryAllPk(QueryEntityType queryEntityType, QFilter[] qFilters, String orderBys, int start, int limit, Map<String, List<QFilter>> relationMap) {
		queryEntity = queryEntityType;
		try {
			String optimizeSql = genQueryAllPkSql(queryEntityType, qFilters, orderBys, start, limit, relationMap);
			Object[] params = KsqlMultiLangUtil.getSQLParams(optimizeSql);
			optimizeSql = KsqlMultiLangUtil.localTransPlaceholder(optimizeSql);
			LOGGER.info("KSQL queryAllPk exec sql:{}, param:{}", optimizeSql, params);
			// A LinkedHashSet keeps the SQL order of keys and drops repeats, so rows 5, 3, 5 give
			// [5, 3].
			Set<Object> allPkSet = Sets.newLinkedHashSetWithExpectedSize(16);
			// String keys are read as strings and all others as long, both from the id$ column
			// alias.
			boolean isVarchar = queryEntityType.getPrimaryKey().getPropertyType() == String.class;
			// 先查询主键,在判断
			HRDBUtil.query(ksqlConfig.getDBRoute(queryEntityType.getName()), optimizeSql, params, rs -> {
						while (rs.next()) {
							if (isVarchar) {
								allPkSet.add(rs.getString("id$"));
							} else {
								allPkSet.add(rs.getLong("id$"));
							}
						}
						return null;
					}
			);
			return new ArrayList<>(allPkSet);
		} catch (Exception exception) {
			LOGGER.error("KSQL queryAllPk error ", exception);
		} finally {
			closePKTempTable(tmpTableSQLOfSyncMap);
		}
		// On error the result is null rather than an empty list; queryDynamicObjectCollection
		// treats both as no keys.
		return null;
	}

	public String genQueryAllPkSql(QueryEntityType queryEntityType, QFilter[] qFilters, String orderBys, int start, int limit, Map<String, List<QFilter>> relationMap) throws SqlTranslateException {
		// Join relations are rebuilt on the QueryEntityInfo held by ksqlConfig from relationMap
		// before any SQL is generated.
		QueryEntityInfo queryEntityInfo = ksqlConfig.getQueryEntityInfo(queryEntityType.getName());
		List<JoinEntity> joinEntities = new ArrayList<>(queryEntityInfo.getQueryEntityType().getJoinEntitys());
		List<QuerySourceJoinRelation> joinRelations = new ArrayList<>(10);
		for (JoinEntity joinEntity : joinEntities) {
			// 处理relationMap来设置自身的joinrelation
			handleJoinRelations(queryEntityInfo, joinEntity, joinRelations, relationMap);
		}
		queryEntityInfo.setJoinRelations(joinRelations);
		// Runs adaptiveQFilter again, which resets the custom expression and then takes it from
		// these filters.
		qFilters = adaptiveQFilter(qFilters);
		QFilter[] qFiltersCopy = copyQFilters(qFilters);
		QFilter[] flikeQFilters = QFilterUtilHR.rebuidFlikeQFilterEx(unionFiltersMap, qFiltersCopy, isFullUnion, queryEntityType,searchType);
		QFilter[] newOriginFilters = ArrayUtils.addAll(flikeQFilters, qFiltersCopy);
		newOriginFilters = Arrays.stream(newOriginFilters).filter(Objects::nonNull).toArray(QFilter[]::new);

		StringBuilder orderBy = new StringBuilder();
		transforOrderBy(orderBys, orderBy, isUnionSQL);

		String queryEntityName = queryEntityType.getName();
		QFilter[] ignoreTableFilter = copyQFilters(newOriginFilters);
		transferQFilter(ignoreTableFilter, false, null);
		// The variant that also selects the order columns; its TOP is dropped, as paging is added below.
		String selectSQL = ksqlConfig.getOnlyMainPKSqlStr(queryEntityName, limit, start, orderBys);
		// The head up to the third position, that is select, TOP and its count, is replaced by a
		// bare "select".
		selectSQL = "select" + selectSQL.substring(QFilterUtilHR.getCharacterPosition(selectSQL, 3));
		StringBuilder sql = buildSQL(selectSQL, flikeQFilters, qFiltersCopy, orderBys);
		String orignSql = sql.toString();
		// #{flocalid} is replaced with the quoted literal during optimize and restored at the end,
		// as in countByKsql.
		orignSql = orignSql.replaceAll(OPTIMIZE_LOCAL_REG_STR, OPTIMIZE_LOCAL_RP_VAL);
		LOGGER.info("KSQL queryAllPk, orignSql:{}", orignSql);
		String optimizeSql = KSqlUtil.optimize(orignSql);
		// With start >= 0 and limit > 0 the first "select", matched ignoring case, becomes "SELECT
		// TOP limit,start ", so limit 20 and start 40 give "SELECT TOP 20,40 ".
		if (start >= 0 && limit > 0) {
			String regex = "(?i)select";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(sql);
			optimizeSql = matcher.replaceFirst("SELECT TOP " + limit + ',' + start + ' ');
		}

		optimizeSql = optimizeSql.replaceAll(OPTIMIZE_LOCAL_RP_VAL, OPTIMIZE_LOCAL_REG_STR);
		LOGGER.info("KSQL queryAllPk, optimizeSql:{}", optimizeSql);
		return optimizeSql;
	}

	/**
	 * Key query with no extra join conditions.
	 */
	public List<Object> queryAllPk(QueryEntityType queryEntityType, QFilter[] qFilters, String orderBys, int start, int limit) {
		return queryAllPk(queryEntityType, qFilters, orderBys, start, limit, null);
	}

	/**
	 * Uses the join-condition map from ksqlConfig as relationMap.
	 */
	public DynamicObjectCollection queryDynamicObjectCollection(QueryEntityType queryEntityType, DynamicObjectType returnEntityType, String queryFields,
			QFilter[] qFilters, String orderBys, boolean isLimitCount, int start, int limit) {
		return queryDynamicObjectCollection(queryEntityType, returnEntityType, queryFields, qFilters, orderBys, isLimitCount, start, limit,
				ksqlConfig.getJoinOnRelationMap());
	}

	/**
	 * Moves the sort joins to the front and keeps the rest in their order: joins [a,b,c,d] with
	 * sort joins [c,a] become [c,a,b,d].
	 */
	private void sortJoinEntity(List<JoinEntity> joinEntities, List<JoinEntity> sortJoinEntities) {
		// 这里有两个需求:
		// 1、保持没有被构造到查询语句中供排序判断用的join的顺序
		// 2、要保证排序用到的join先构造出来

		// 先把排序用的join干掉
		joinEntities.removeAll(sortJoinEntities);
		// 然后放到list前面
		joinEntities.addAll(0, sortJoinEntities);

	}

	/**
	 * Runs one query per group of join entities and merges the later groups into the first group's
	 * rows by String.valueOf(id). Only the first group selects the main-entity fields and keeps
	 * orderBys and paging; every later group has orderBys blanked and is not paged. needSeparate
	 * ensures every filter is on id only, so the later groups select every id of the first group's
	 * page. The returned list's element 0 holds the merged rows. Rows with no match in a later
	 * group keep only their own columns. When a later group has duplicate ids, the first row wins.
	 */
	private List<List<Map<String, Object>>> getSplitResult(QueryEntityType queryEntityType, QueryEntityInfo queryEntityInfo, List<JoinEntity> sortJoinEntities,
			Map<String, List<QFilter>> relationMap, String orderBys, boolean isLimitCount, boolean limitRst, int start, int tmpLimit, String queryEntityName,
			QFilter[] newOriginFilters, QFilter[] flikeQFilters, QFilter[] qFiltersCopy) {
		// The group size comes from the total join count; 9 joins give groups of 3 at indices 0-2,
		// 3-5 and 6-8.
		int joinEntitySplitNumber = getJoinEntitySplitNumber(queryEntityType.getJoinEntitys().size());
		int startIdx = -1;
		List<String> editEntitySelectField = queryEntityInfo.getEditEntitySelectField().getQueryFields().stream().map(QueryField::getAlias)
				.collect(Collectors.toList());
		List<QuerySelectField> mainEntitySelectField = queryEntityInfo.getQueryEntityType().getSelectFields().stream()
				.filter(item -> editEntitySelectField.contains(item.getAlias())).collect(Collectors.toList());
		List<List<Map<String, Object>>> resultList = new ArrayList<>(8);
		// 在join分组过程中，让排序的join先构造sql生成出别名
		List<JoinEntity> joinEntities = new ArrayList<JoinEntity>(queryEntityInfo.getQueryEntityType().getJoinEntitys());
		sortJoinEntity(joinEntities, sortJoinEntities);
		// 关联了多个排序用的实体时,split的数量至少为sortJoinEntities.size()
		if (CollectionUtils.isNotEmpty(sortJoinEntities) && joinEntitySplitNumber < sortJoinEntities.size()) {
			// The first group has to hold every sort join, so the group size grows to their count
			// when that is larger.
			joinEntitySplitNumber = sortJoinEntities.size();
		}
		int joinEntitySize = joinEntities.size();
		for (int i = 0; i < joinEntitySize; i++) {
			// A group closes every joinEntitySplitNumber entries and at the last entry, so 7 joins
			// with size 4 close at i=3 and i=6.
			if ((i + 1) % joinEntitySplitNumber == 0 || i == joinEntitySize - 1) {
				// 每组join拆分成一个查询
				List<JoinEntity> joinEntitys = new ArrayList<>(joinEntities.subList(startIdx + 1, i + 1));
				List<QuerySourceJoinRelation> joinRelations = new ArrayList<>();
				List<QuerySelectField> selectFields = new ArrayList<>();
				// 只有第一个才追加主实体上的字段
				if (i + 1 == joinEntitySplitNumber) {
					selectFields.addAll(mainEntitySelectField);
				} else {
					orderBys = "";
					// Unordered, a paged later group would read other ids than the first group's page.
					limitRst = false;
				}
				for (JoinEntity joinEntity : joinEntitys) {
					handleJoinRelations(queryEntityInfo, joinEntity, joinRelations, relationMap);
					// Each join adds the select fields whose alias starts with its alias and a
					// dot; a join with no such field still selects alias.id.
					boolean hasSelectFields = false;
					for (QuerySelectField selectField : queryEntityInfo.getQueryEntityType().getSelectFields()) {
						if (selectField.getAlias().startsWith(joinEntity.getAlias() + ".")) {
							selectFields.add(selectField);
							hasSelectFields = true;
						}
					}
					if (!hasSelectFields) {
						QuerySelectField selectField = new QuerySelectField();
						selectField.setAlias(joinEntity.getAlias() + ".id");
						selectField.setDisplayName(joinEntity.getDisplayName());
						selectFields.add(selectField);
					}
				}

				// The QueryEntityInfo is pointed at this group's joins, relations and fields
				// before getResult builds the SQL from ksqlConfig.
				queryEntityInfo.setJoinEntitys(joinEntitys);
				queryEntityInfo.setJoinRelations(joinRelations);
				queryEntityInfo.setSelectFields(selectFields);
				resultList.add(getResult(orderBys, isLimitCount, limitRst, start, tmpLimit, queryEntityName, newOriginFilters, flikeQFilters, qFiltersCopy));
				// After each group the lists are cleared, the cached select fields are set to null
				// and ksqlConfig.clearJoinConfig runs, all before the next group is set up.
				queryEntityInfo.getJoinEntitys().clear();
				queryEntityInfo.getJoinRelations().clear();
				queryEntityInfo.getSelectFields().clear();
				queryEntityInfo.setJoinEntitySelectField(null);
				queryEntityInfo.setEditEntitySelectField(null);
				ksqlConfig.clearJoinConfig();

				startIdx = i;
			}
		}

		// Rows are merged only into the first group's rows, so the page size and order are the
		// first group's.
		int resultSize = resultList.get(0).size();
		Map<Integer, Map<String, Map<String, Object>>> allMap = new HashMap<>();
		for (int j = 0; j < resultSize; j++) {
			Map<String, Object> firstGroupRow = resultList.get(0).get(j);
			for (int i = 1; i < resultList.size(); i++) {
				Map<String, Map<String, Object>> resultMap;
				// A later group's id map is built on first use and reused for every following
				// first-group row.
				if (allMap.containsKey(i)) {
					resultMap = allMap.get(i);
				} else {
					resultMap = resultList.get(i).stream().collect(Collectors.toMap(map -> String.valueOf(map.get("id")), map -> map, (x, y) -> x));
					allMap.put(i, resultMap);
				}
				if (resultMap.containsKey(String.valueOf(firstGroupRow.get("id")))) {
					firstGroupRow.putAll(resultMap.get(String.valueOf(firstGroupRow.get("id"))));
				}
			}
		}
		return resultList;
	}

	/**
	 * Null input gives an empty array, and null entries are dropped. A filter on
	 * MultiEntityQueryTransformExpressCode is not a real condition. Its value is kept as a custom
	 * expression, which is later appended with "and" and which disables splitting. The field is
	 * cleared first, so an expression does not carry over to later calls on this instance.
	 */
	private QFilter[] adaptiveQFilter(QFilter[] qFilters) {
		customExpressFilterString = null;
		if (qFilters == null) {
			return new QFilter[0];
		} else {
			List<QFilter> qFilterList = new ArrayList<>(qFilters.length);
			for (QFilter qFilter : qFilters) {
				if (qFilter != null) {
					if ("MultiEntityQueryTransformExpressCode".equals(qFilter.getProperty())) {
						// 自定义条件表达式，需要特殊处理
						customExpressFilterString = (String) qFilter.getValue();
					} else {
						qFilterList.add(qFilter);
					}
				}
			}
			return qFilterList.toArray(new QFilter[0]);
		}
	}

	public DynamicObjectCollection queryDynamicObjectCollection(QueryEntityType queryEntityType, DynamicObjectType returnEntityType, String queryFields,
			QFilter[] qFilters, String orderBys, boolean isLimitCount, int start, int limit, Map<String, List<QFilter>> relationMap) {
		queryEntity = queryEntityType;
		// The key query adapts the given filters again, so it keeps their custom expression.
		QFilter[] givenQFilters = qFilters;
		// 处理特殊的筛选器, 象MultiEntityQueryTransformExpressCode 自定义条件表达式
		qFilters = this.adaptiveQFilter(qFilters);
		// This empty collection is returned when anything below fails.
		DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(returnEntityType, null);
		try {
			// Tells getResult whether to page the row SQL; the key-first path pages the keys
			// instead and turns this off.
			boolean limitRst = true;
			// In PKSQL mode the key query runs when there are no filters or any filter is not on
			// id alone; filters that are all on id go straight to the row query.
			if (querySQLType.equalsIgnoreCase(PKSQL)
					&& ((qFilters.length == 0) || !Arrays.stream(qFilters).allMatch(this::qFilterOnlyID))) {
				// With start 40 and limit 20, up to 20 keys are fetched, and rows are then loaded
				// with "primary key in (those keys)" and no TOP.
				List<Object> pkIds = queryAllPk(queryEntityType, givenQFilters, orderBys, start, limit, relationMap);
				if (CollectionUtils.isEmpty(pkIds)) {
					// With no keys the row query matches nothing through "1!=1"; this also covers
					// a failed queryAllPk that returned null.
					qFilters = new QFilter[] { QFilter.of("1!=1") };
				} else {
					qFilters = new QFilter[] { new QFilter(queryEntityType.getPrimaryKey().getName(), "in", pkIds) };
				}
				limitRst = false;
			}
			QFilter[] qFiltersCopy = copyQFilters(qFilters);
			// The fuzzy rebuild runs on the filters left after the key step, which are the id
			// filter when the key query ran.
			QFilter[] flikeQFilters = QFilterUtilHR.rebuidFlikeQFilterEx(unionFiltersMap, qFiltersCopy, isFullUnion, queryEntityType, searchType);
			QFilter[] newOriginFilters = Arrays.stream(ArrayUtils.addAll(flikeQFilters, qFiltersCopy)).filter(Objects::nonNull).toArray(QFilter[]::new);
			// 先把排序涉及到的实体找出来
			List<JoinEntity> sortJoinEntities = new ArrayList<JoinEntity>(5);
			// 构造排序字段的同时构造出需要先构造的join实体
			transforOrderBy(orderBys, new StringBuilder(), isUnionSQL, sortJoinEntities);
			String queryEntityName = queryEntityType.getName();
			QueryEntityInfo queryEntityInfo = ksqlConfig.getQueryEntityInfo(queryEntityName);
			List<Map<String, Object>> result;
			// transforOrderBy above runs only to collect sortJoinEntities (and to register order
			// tables through addUnIgnoreTable); its order text is not kept. Those joins then
			// decide whether the query is split.
			if (needSeparate(queryEntityType, qFiltersCopy, sortJoinEntities)) {
				List<List<Map<String, Object>>> resultList = getSplitResult(queryEntityType, queryEntityInfo, sortJoinEntities, relationMap, orderBys, isLimitCount,
						limitRst, start, limit, queryEntityName, newOriginFilters, flikeQFilters, qFiltersCopy);
				// Element 0 of the split result holds the merged rows.
				result = resultList.get(0);
			} else {
				// Single query: relations for every join are rebuilt from relationMap on the
				// QueryEntityInfo before the SQL is built.
				List<QuerySourceJoinRelation> joinRelations = new ArrayList<>();
				List<JoinEntity> joinEntityList = queryEntityInfo.getQueryEntityType().getJoinEntitys();
				// 2.处理关联关系
				for (JoinEntity joinEntity : joinEntityList) {
					handleJoinRelations(queryEntityInfo, joinEntity, joinRelations, relationMap);
				}
				queryEntityInfo.setJoinRelations(joinRelations);
				result = getResult(orderBys, isLimitCount, limitRst, start, limit, queryEntityName, newOriginFilters, flikeQFilters, qFiltersCopy);
			}
			// Rows keyed by property become DynamicObjects of returnEntityType, with the
			// multi-language reload flag on.
			ListProviderDynamicObjCollectionUtil collectionUtil = new ListProviderDynamicObjCollectionUtil(queryFields, queryEntityType);
			collectionUtil.setReloadMultiLangField(true);
			return collectionUtil.createDynamicObjectCollection(result, start, dynamicObjectCollection, returnEntityType);
		} catch (Exception exception) {
			LOGGER.error("KSQL queryDynamicObjectCollection error ", exception);
		} finally {
			// Temp tables from both the key query and the row query are closed here, whether the
			// query succeeded or failed.
			closePKTempTable(tmpTableSQLOfSyncMap);
		}
		return dynamicObjectCollection;
	}

	/**
	 * Copies the id, join type, both entity numbers and every existing condition into a new
	 * relation, so conditions added later go to the copy only.
	 */
	private QuerySourceJoinRelation copyJoinRelation(QuerySourceJoinRelation joinRelation) {
		QuerySourceJoinRelation relation = new QuerySourceJoinRelation();
		relation.setId(joinRelation.getId());
		relation.setJoinType(joinRelation.getJoinType());
		relation.setEntityNumber(joinRelation.getEntityNumber());
		relation.setRelEntityNumber(joinRelation.getRelEntityNumber());
		joinRelation.getCondition().forEach(relation::addCondition);
		return relation;
	}

	/**
	 * Each filter becomes a row of property, compare op and value rendered by
	 * QFilterUtilHR.parametertoString, linked with AND; nested filters are flattened right after
	 * their parent as AND rows, so a filter on x with a nest on y gives rows [x, y].
	 */
	private List<QSConditionRow> qFilter2QSConditionRow(List<QFilter> qFilterList) {

		List<QSConditionRow> rowList = new ArrayList<>(qFilterList.size());
		for (QFilter qFilter : qFilterList) {
			QSConditionRow row = new QSConditionRow();
			QSIdentifierExpr left = new QSIdentifierExpr();
			left.setExpr(qFilter.getProperty());
			row.setLeftItem(left);
			row.setCompareOp(qFilter.getCP());
			QSIdentifierExpr right = new QSIdentifierExpr();
			right.setExpr(QFilterUtilHR.parametertoString(qFilter.getValue()));
			row.setRightItem(right);
			row.setLogicOp("AND");
			rowList.add(row);
			List<QFilter.QFilterNest> nests = qFilter.getNests(false);
			if (CollectionUtils.isNotEmpty(nests)) {
				for (QFilter.QFilterNest nest : nests) {
					rowList.addAll(qFilter2QSConditionRow(Collections.singletonList(nest.getFilter())));
				}
			}
		}
		return rowList;
	}

	/**
	 * Up to 4 joins stay together; 5 to 8 are halved and rounded up, so 6 gives 3. Above 8 the
	 * size is 3 when groups of 3 need no more groups than groups of 4, else 4: 9 gives 3, 10 gives
	 * 4.
	 */
	private int getJoinEntitySplitNumber(int size) {
		if (size <= this.maxJoinEntitySplitNum) {
			return size;
		} else if (size <= maxJoinEntitySplitNum * 2) {
			return ceil(size, 2);
		} else {
			return ceil(size, 4) == ceil(size, 3) ? 3 : 4;
		}
	}

	/**
	 * Integer ceiling through double division, so ceil(7, 2) is 4.
	 */
	private int ceil(int value, int divisor) {
		return (int) Math.ceil(value * 1.0 / divisor);
	}

	private List<Map<String, Object>> getResult(String orderBys, boolean isLimitCount, int start, int tmpLimit, String queryEntityName, QFilter[] newOriginFilters,
			QFilter[] flikeQFilters, QFilter[] qFiltersCopy) {
		return getResult(orderBys, isLimitCount, true, start, tmpLimit, queryEntityName, newOriginFilters, flikeQFilters, qFiltersCopy);
	}

	private List<Map<String, Object>> getResult(String orderBys, boolean isLimitCount, boolean limitRst, int start, int tmpLimit, String queryEntityName,
			QFilter[] newOriginFilters, QFilter[] flikeQFilters, QFilter[] qFiltersCopy) {
		transferQFilter(newOriginFilters, false, null);
		// The select is paged only when limitRst and isLimitCount are both true; the row query
		// that follows a key query is never paged.
		String selectSQL = limitRst && isLimitCount ? ksqlConfig.getSqlStr(tmpLimit, start) : ksqlConfig.getSqlStr();

		StringBuilder sql = buildSQL(selectSQL, flikeQFilters, qFiltersCopy, orderBys);

		// Parameters are taken from the SQL before its placeholders are rewritten.
		Object[] params = KsqlMultiLangUtil.getSQLParams(sql.toString());
		sql = new StringBuilder(KsqlMultiLangUtil.localTransPlaceholder(sql.toString()));
		return queryDB(queryEntityName, sql, params);
	}

	private DynamicObjectCollection queryCollection(QueryBuilder queryBuilder, int start) {
		queryEntity = (QueryEntityType) queryBuilder.getEntityType();
		QFilter[] qFilters = queryBuilder.getFilters();
		// The list's field names are joined with commas, and custom fields from ksqlConfig not
		// already listed are appended to them.
		String listSelectFields = this.getListSelectFields();
		DynamicObjectType returnEntityType = queryBuilder.getReturnEntityType();
		String customSelectedFields = this.getSubCustomFieldsString(listSelectFields, ksqlConfig.getCustomSelectedFields());
		// 加入一些未在ListFields中的定义的临时字段
		listSelectFields = this.appendCustomSelectedFields(listSelectFields, customSelectedFields);
		QueryEntityTypeUtil queryEntityUtil = new QueryEntityTypeUtil(queryEntity, listSelectFields);
		// The join keys and custom properties are registered on the return type before the query,
		// so the built collection can hold them.
		queryEntityUtil.tryRegisterJoinPk(returnEntityType);
		// 加入一些未在ListFields中的定义的临时属性及其相关的joinentity,及查询的字段
		this.registerCustomSelectedProperty(returnEntityType, queryEntityUtil, customSelectedFields);
		// isLimitCount is true here, so the row SQL is paged unless the key-first path ran.
		DynamicObjectCollection collection = queryDynamicObjectCollection(queryEntity, returnEntityType, listSelectFields, qFilters, queryBuilder.getOrderBys(), true,
				start, queryBuilder.getLimit());
		// 查询结果缓存到listdataprovider中
		getQueryResult().setCollection(collection);
		return collection;
	}

	private String getListSelectFields() {
		List<ListField> listFields = this.getListFields();
		return listFields.stream().map(ListField::getFieldName).collect(Collectors.joining(","));
	}

	/**
	 * Closes each temp table and clears the map, so a second call on the same map closes nothing;
	 * a null map is ignored.
	 */
	private void closePKTempTable(Map<String, PKTempTable> tmpTableMap) {
		if (tmpTableMap != null) {
			for (Map.Entry<String, PKTempTable> entry : tmpTableMap.entrySet()) {
				LOGGER.info("HR queryentity query close tmptable:{}", entry.getKey());
				entry.getValue().close();
			}
			tmpTableMap.clear();
		}
	}

	private List<Map<String, Object>> queryDB(String entityName, StringBuilder sql, Object[] params) {
		List<Map<String, Object>> listDB = Lists.newArrayListWithCapacity(16);
		HRDBUtil.query(ksqlConfig.getDBRoute(entityName), sql.toString(), params, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				// Column types are keyed by lower-cased label, to match the lower-cased aliases
				// looked up below.
				Map<String, Integer> columnDataTypeMap = new HashMap<>(16);
				int columnCount = rs.getMetaData().getColumnCount();
				for (int i = 1; i <= columnCount; i++) {
					int columnType = rs.getMetaData().getColumnType(i);
					String columnName = rs.getMetaData().getColumnLabel(i);
					if (!HRStringUtils.equals(rs.getMetaData().getColumnLabel(i), rs.getMetaData().getColumnName(i))) {
					}
					columnDataTypeMap.put(columnName.toLowerCase(), columnType);
				}
				StringBuilder stringBuilder = new StringBuilder(System.lineSeparator());
				for (Map.Entry<String, Integer> entry : columnDataTypeMap.entrySet()) {
					stringBuilder.append("key = ").append(entry.getKey() == null ? "'null'" : entry.getKey()).append(", value = ")
							.append(entry.getValue() == null ? "'null'" : entry.getValue().toString()).append(System.lineSeparator());
				}

				Map<String, String> columnNameMappingMap = new HashMap<>(16);
				// Maps each value of ksqlConfig.getPropMap to the column alias built from its key,
				// so the key "org.name" gives "org$name$"; each row is then keyed by the map
				// value.
				for (Map.Entry<String, Object> baseMap : ksqlConfig.getPropMap(entityName).entrySet()) {
					columnNameMappingMap.put((String) (baseMap.getValue()), baseMap.getKey().replace('.', '$') + "$");
				}

				stringBuilder = new StringBuilder(System.lineSeparator());
				for (Map.Entry<String, String> entry : columnNameMappingMap.entrySet()) {
					stringBuilder.append("key = ").append(entry.getKey() == null ? "'null'" : entry.getKey()).append(", value = ")
							.append(entry.getValue() == null ? "'null'" : entry.getValue()).append(System.lineSeparator());
				}

				while (rs.next()) {
					Map<String, Object> row = Maps.newHashMapWithExpectedSize(16);
					for (Map.Entry<String, String> baseMap : columnNameMappingMap.entrySet()) {
						String columnName = baseMap.getValue().toLowerCase();
						if (columnDataTypeMap.get(columnName) != null) {
							// TIMESTAMP columns are read as Timestamp; every other column,
							// including any alias missing from the metadata, is read as a String.
							if (columnDataTypeMap.get(columnName) == Types.TIMESTAMP) {
								row.put(baseMap.getKey(), rs.getTimestamp(columnName));
							} else {
								row.put(baseMap.getKey(), rs.getString(columnName));
							}
						} else {
							row.put(baseMap.getKey(), rs.getString(columnName));
						}
					}
					listDB.add(row);
				}
				return null;
			}
		});
		return listDB;
	}

	/**
	 * Translates copies of the filters to KSQL form and then renders them with CriteriaBuilder;
	 * bTmpTable and tmpTableMap decide whether temp tables are used and where they are kept.
	 */
	protected String transferQFilter(QFilter[] oriFilters, boolean bTmpTable, Map<String, PKTempTable> tmpTableMap) {
		QFilter[] filters = transQFilter(oriFilters);
		return qFilterToString(filters,bTmpTable,tmpTableMap);
	}

	private String qFilterToString(QFilter[] filters, boolean bTmpTable, Map<String, PKTempTable> tmpTableMap){
    	CriteriaBuilder criteriaBuilder = new CriteriaBuilder(filters, ksqlConfig.getDBRoute(queryEntity.getName()),bTmpTable, tmpTableMap );
		criteriaBuilder.setTmpTableThresh(this.tmpTableThresh);
		return criteriaBuilder.qFilterToString();
	}
	/**
	 * Works on copies, so the caller's array and filters are unchanged; null entries pass through.
	 */
	private QFilter[] transQFilter(QFilter[] oriFilters){
		QFilter[] filters = copyQFilters(oriFilters);
		QFilterKSQLTransFunction sqltf = new QFilterKSQLTransFunction(queryEntity, ksqlConfig);
		int n = filters.length;
		for (int i = 0; i < n; i++) {
			if (filters[i] != null) {
				filters[i] = filters[i].trans(sqltf);
			}
		}
		return filters;
	}

	private boolean qFilterOnlyID(QFilter qFilter) {
		// A null filter or one with empty text is not id-only.
		if (qFilter == null || HRStringUtils.isEmpty(qFilter.toString())) {LOGGER.info("query exists null");return false;}
		// "1 = 1" is a wrapper: it counts as id-only only when it has nests and all of them are
		// id-only.
		if (qFilter.toString().equals("1 = 1")) {
			List<QFilter.QFilterNest> nests = qFilter.getNests(true);
			if (CollectionUtils.isEmpty(nests)) {LOGGER.info("query separate qFilterOnlyID false only 1 = 1");return false;}
			return nests.stream().allMatch(nest -> qFilterOnlyID(nest.getFilter()));
		} else {
			// The property is compared with "id" ignoring case.
			if(qFilter.getProperty().equalsIgnoreCase("id")) {
				Object qFilterValue = qFilter.getValue();
				if (qFilterValue instanceof Collection) {
					Collection qFilterColl = (Collection) qFilterValue;
					// An id collection of tmpTableThresh * 5 values or more disqualifies the
					// filter, for example 50000 ids with the default 10000.
					if (qFilterColl.size() >= tmpTableThresh * 5) {
						LOGGER.info("query separate qFilterOnlyID false id too big");
						return false;
					}
				}
				List<QFilter.QFilterNest> nests = qFilter.getNests(true);
				// An id filter with nests counts only when every nested filter is also id-only.
				if (CollectionUtils.isEmpty(nests)) {return true;}
				return nests.stream().allMatch(nest -> qFilterOnlyID(nest.getFilter()));
			}
			else{LOGGER.info("query separate qFilterOnlyID false");return false;}
		}
	}

	private boolean needSeparate(QueryEntityType queryEntityType, QFilter[] qFilters, List<JoinEntity> sortJoinEntities) {
		//如果包含自定义的过滤表达式不开启separate
		if(!HRStringUtils.isEmpty(customExpressFilterString)){return false;}
		// Splits only when there is no custom expression, the entity has at least 7 joins, there
		// is at least one filter, every filter is id-only and fewer than 5 joins are used by the
		// order-by.
		boolean separate = queryEntityType.getJoinEntitys().size() >= this.separateThreshold;
		return  separate && qFilters.length > 0 && Arrays.stream(qFilters).allMatch(this::qFilterOnlyID) && sortJoinEntities.size() < this.separateNum;
	}

	/**
	 * Null or empty custom fields leave the list unchanged.
	 */
	private String appendCustomSelectedFields(String listSelectFields, String customSelectedFields) {
		if (!HRStringUtils.isEmpty(customSelectedFields)) {
			listSelectFields = listSelectFields + "," + customSelectedFields;
		}
		return listSelectFields;
	}

	/**
	 * 过滤出不存在与原始列表字段配置中的列表
	 */
	@ExcludeFromJacocoGeneratedReport
	private String getSubCustomFieldsString(String listSelectFields, String customSelectedFields) {
		// Names match exactly and case-sensitively; the result is null when there are no custom
		// fields and an empty string when all of them are already listed.
		if (HRStringUtils.isEmpty(customSelectedFields)) {
			return null;
		}
		Set<String> fieldSet = new HashSet<String>(16);
		List<String> queryFieldList = Arrays.asList(listSelectFields.split(","));
		fieldSet.addAll(queryFieldList);
		List<String> customFieldList = Arrays.stream(customSelectedFields.split(",")).filter(field -> !fieldSet.contains(field)).collect(Collectors.toList());
		return String.join(",", customFieldList);
	}

	/**
	 * 加入一些未在ListFields中的定义的临时属性及其相关的joinentity,及查询的字段
	 */
	@ExcludeFromJacocoGeneratedReport
	private void registerCustomSelectedProperty(DynamicObjectType dynamicOjbType, QueryEntityTypeUtil queryEntityUtil, String customSelectedFields) {
		// Each comma-separated custom field is registered as a property on the return type; null
		// or blank input registers nothing.
		if (customSelectedFields != null && customSelectedFields.trim().length() > 0) {
			String[] fields = customSelectedFields.split(",");
			for (String field : fields) {
				queryEntityUtil.registerProperty(dynamicOjbType, field);
			}
		}
	}

	private void initTmpTableThresh() {
		try {
			// 优先使用当前组织的参数,如果读不到,再取根组织的参数
			long orgId = RequestContext.get().getOrgId();
			Map<String,Object>sysConfigMap =null;
			// An orgId of 0 or less skips the lookup for the current organization.
			if(orgId > 0L){ LOGGER.info("loadAppParameterFromCache from org:{}", orgId);
				AppParam appParam = new AppParam("15NPDX/GJFOO", orgId);
				sysConfigMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
			}
			// The root organization is read when the current one gave nothing, unless the current
			// organization is the root itself.
			if((null==sysConfigMap||sysConfigMap.isEmpty())&&orgId!=OrgServiceUtil.getHRRootOrgId()){
				LOGGER.info("loadAppParameterFromCache from root org");
				AppParam appParam = new AppParam("15NPDX/GJFOO", OrgServiceUtil.getHRRootOrgId());
				sysConfigMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
			}
			if (sysConfigMap == null || sysConfigMap.isEmpty()) {
				// Having no parameters at all throws, and the catch then sets both defaults.
				throw new KDBizException("sysConfig is Empty");
			}
			Object tmpTbThreshObj = sysConfigMap.get("tmptablethresh");
			if(Objects.isNull(tmpTbThreshObj)){
				//默认值
				tmpTableThresh = tmpTableThreshDefVal;
			}else{
				// The stored value is cast straight to int; a value that is not an Integer throws
				// ClassCastException and lands in the catch, which sets both defaults.
				tmpTableThresh = (int)tmpTbThreshObj;
			}
			Object searchTypeObj = sysConfigMap.get("searchtype");
			if(Objects.isNull(searchTypeObj)){
				searchType = searchTypeDefVal;
			}else{
				searchType = (String)searchTypeObj;
			}
			LOGGER.info("initTmpTableThresh: tmpTableThresh:{}, searchType:{}", tmpTableThresh, searchType);
			// A configured 0 becomes 10000, and an empty search type becomes "1".
			if(tmpTableThresh == 0){
				tmpTableThresh = tmpTableThreshDefVal;
			}
			if(HRStringUtils.isEmpty(searchType)){
				searchType=searchTypeDefVal;
			}
		} catch (Exception exception) {
			tmpTableThresh = tmpTableThreshDefVal;
			searchType = searchTypeDefVal;
			LOGGER.info("initTmpTableThresh: tmpTableThresh:{}, searchType:{}", tmpTableThresh, searchType);
			LOGGER.warn("loadAppParameterFromCache exception:", exception);
		}
	}
	private String parseExpressFilterString(QueryEntityType queryEntity, IKsqlConfig ksqlConfig) {
		//不存在自定义的过滤表达式时返回null
		if(HRStringUtils.isEmpty(customExpressFilterString)) {return null;}
		// Without an expression the method returns null, so callers add nothing; otherwise
		// CustomConditionFilterBuilder turns the stored expression into a condition string for the
		// given entity and config.
		CustomConditionFilterBuilder queryConditionFilterBuilder = new CustomConditionFilterBuilder();
		return queryConditionFilterBuilder.parseFilterString(queryEntity, ksqlConfig, this.customExpressFilterString);

	}
}
