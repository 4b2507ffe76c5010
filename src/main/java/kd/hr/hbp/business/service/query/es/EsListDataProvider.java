package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.business.service.query.util.ListProviderDynamicObjCollectionUtil;
import kd.hr.hbp.business.service.smartsearch.EsQueryServiceImpl;
import kd.hr.hbp.common.util.HRStringUtils;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

/**
 * Reads the rows of a query entity whose data source is the search index. The index is named by
 * the query entity's number; each document is one row of the query entity, keyed like the rows of
 * the KSQL path: the field aliases ("billno", "dp.number") and "&lt;basedata&gt;.id" for a base data
 * field. The rows become objects the same way as on the KSQL path.
 */
public class EsListDataProvider {
    /** The region whose search server holds the query entities' indexes. */
    private static final String REGION = "hbp";

    /** The most hits read when the query is not paged (the server's default index.max_result_window). */
    private static final int MAX_WINDOW = 10000;

    private final String cacheKey;

    public EsListDataProvider(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * The rows that match every filter, sorted by orderBys ("f1 desc,f2"), the page from start of
     * limit rows when isLimitCount, typed by returnEntityType.
     */
    public DynamicObjectCollection queryDynamicObjectCollection(QueryEntityType queryEntityType,
        DynamicObjectType returnEntityType, String queryFields, QFilter[] qFilters, String orderBys,
        boolean isLimitCount, int start, int limit) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        if (qFilters != null) {
            for (QFilter qFilter : qFilters) {
                if (qFilter != null) {
                    query.filter(toQuery(qFilter));
                }
            }
        }
        int from = isLimitCount ? start : 0;
        int size = isLimitCount ? limit : MAX_WINDOW;
        SearchResponse response = new EsQueryServiceImpl(REGION).query(queryEntityType.getName(), null, null,
            query, toSortFields(orderBys), null, null, from, size);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (SearchHit hit : response.getHits().getHits()) {
            Map<String, Object> row = new LinkedHashMap<>();
            flatten("", hit.getSourceAsMap(), row);
            rows.add(row);
        }
        ListProviderDynamicObjCollectionUtil collectionUtil = new ListProviderDynamicObjCollectionUtil(queryFields,
            queryEntityType);
        return collectionUtil.createDynamicObjectCollection(rows, from,
            new DynamicObjectCollection(returnEntityType, null), returnEntityType);
    }

    /** The filter and its nests; AND binds tighter than OR, so each OR starts a new group. */
    private QueryBuilder toQuery(QFilter qFilter) {
        BoolQueryBuilder groups = QueryBuilders.boolQuery();
        BoolQueryBuilder group = QueryBuilders.boolQuery().filter(toLeafQuery(qFilter));
        for (QFilter.QFilterNest nest : qFilter.getNests(false)) {
            if (!nest.isAnd()) {
                groups.should(group);
                group = QueryBuilders.boolQuery();
            }
            group.filter(toQuery(nest.getFilter()));
        }
        if (groups.should().isEmpty()) {
            return group;
        }
        return groups.should(group);
    }

    private QueryBuilder toLeafQuery(QFilter qFilter) {
        String property = qFilter.getProperty();
        Object value = qFilter.getValue();
        String cp = qFilter.getCP() == null ? "" : qFilter.getCP().trim().toLowerCase(Locale.ROOT);
        switch (cp) {
            case "=":
                return QueryBuilders.termQuery(property, value);
            case "!=":
            case "<>":
                return QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery(property, value));
            case ">":
                return QueryBuilders.rangeQuery(property).gt(value);
            case ">=":
                return QueryBuilders.rangeQuery(property).gte(value);
            case "<":
                return QueryBuilders.rangeQuery(property).lt(value);
            case "<=":
                return QueryBuilders.rangeQuery(property).lte(value);
            case "in":
                return QueryBuilders.termsQuery(property, toCollection(value));
            case "not in":
                return QueryBuilders.boolQuery().mustNot(QueryBuilders.termsQuery(property, toCollection(value)));
            case "like":
                return QueryBuilders.wildcardQuery(property, toWildcard(value));
            case "not like":
                return QueryBuilders.boolQuery().mustNot(QueryBuilders.wildcardQuery(property, toWildcard(value)));
            case "is null":
                return QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(property));
            case "is not null":
                return QueryBuilders.existsQuery(property);
            default:
                String format = ResManager.loadKDString("ES查询不支持的比较符：%s。", "EsListDataProvider_0",
                    "hrmp-hbp-business", new Object[0]);
                throw new KDBizException(String.format(Locale.ROOT, format, qFilter.getCP()));
        }
    }

    private static Collection<?> toCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Arrays.asList(value);
    }

    /** A like pattern as a wildcard: % is *, _ is ?. */
    private static String toWildcard(Object value) {
        return String.valueOf(value).replace('%', '*').replace('_', '?');
    }

    private static SortField[] toSortFields(String orderBys) {
        List<SortField> sortFields = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(orderBys)) {
            for (String orderBy : orderBys.split(",")) {
                String[] parts = orderBy.trim().split("\\s+");
                if (HRStringUtils.isNotEmpty(parts[0])) {
                    sortFields.add(new SortField(parts[0], parts.length > 1 && "desc".equalsIgnoreCase(parts[1])));
                }
            }
        }
        return sortFields.toArray(new SortField[0]);
    }

    /** Object values of the document become dotted keys, as the rows are keyed. */
    @SuppressWarnings("unchecked")
    private static void flatten(String prefix, Map<String, Object> source, Map<String, Object> row) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            if (entry.getValue() instanceof Map) {
                flatten(prefix + entry.getKey() + ".", (Map<String, Object>) entry.getValue(), row);
            } else {
                row.put(prefix + entry.getKey(), entry.getValue());
            }
        }
    }
}
