package kd.hr.hbp.business.service.smartsearch;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.storage.SortField;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Searches an index of the search server, with the matched words of the selected fields wrapped in
 * highlight tags.
 */
public interface EsQueryService {

    /**
     * The hits of queryBuilder in indexName (typeName may be null), sorted by sortFields, from start
     * for size hits, with selectFileds fetched and highlighted between preTag and postTag.
     */
    SearchResponse query(String indexName, String typeName, String[] selectFileds, QueryBuilder queryBuilder,
        SortField[] sortFields, String preTag, String postTag, int start, int size);

    /**
     * One map per hit: the selected fields, a highlighted field given as its highlighted text.
     */
    List<Map<String, Object>> getHighLightResult(String[] selectFileds, SearchResponse searchResponse);
}
