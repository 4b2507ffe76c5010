package kd.hr.hbp.business.service.query.es.storage.highlevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.http.HttpHost;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Searches through the high-level REST client of the search server.
 */
public class EsAccess {

    private static final Log LOGGER = LogFactory.getLog(EsAccess.class);

    private EsAccess() {
    }

    /**
     * A client of the server at configMap's "ip" and "port" (plain HTTP). Building it opens no
     * connection.
     */
    public static RestHighLevelClient createRestHighLevelClient(Map<String, String> configMap) {
        HttpHost host = new HttpHost(configMap.get("ip"), Integer.parseInt(configMap.get("port")), "http");
        return new RestHighLevelClient(RestClient.builder(host));
    }

    /**
     * Runs queryBuilder on indexName (typeName when given), sorted by sortFields, from start for size
     * hits. With selectFileds only those fields are fetched, and when both tags are given their
     * matched words are wrapped in preTag and postTag. trackTotalHits counts every hit instead of
     * stopping at the server's default.
     */
    public static SearchResponse queryWithHighLight(RestHighLevelClient client, String indexName, String typeName,
        String[] selectFileds, QueryBuilder queryBuilder, SortField[] sortFields, boolean trackTotalHits,
        String preTag, String postTag, int start, int size) {
        SearchSourceBuilder source = new SearchSourceBuilder().query(queryBuilder).from(start).size(size);
        if (trackTotalHits) {
            source.trackTotalHits(true);
        }
        if (selectFileds != null) {
            source.fetchSource(selectFileds, null);
        }
        if (sortFields != null) {
            for (SortField sortField : sortFields) {
                source.sort(sortField.getFieldName(), sortField.isDesc() ? SortOrder.DESC : SortOrder.ASC);
            }
        }
        if (selectFileds != null && HRStringUtils.isNotEmpty(preTag) && HRStringUtils.isNotEmpty(postTag)) {
            HighlightBuilder highlight = new HighlightBuilder().preTags(preTag).postTags(postTag);
            for (String field : selectFileds) {
                highlight.field(field);
            }
            source.highlighter(highlight);
        }
        SearchRequest request = new SearchRequest(indexName).source(source);
        if (HRStringUtils.isNotEmpty(typeName)) {
            request.types(typeName);
        }
        try {
            return client.search(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            LOGGER.error("es query error, index:{}", indexName, e);
            throw new KDException(e, BosErrorCode.bOS, e.getMessage());
        }
    }

    /**
     * One map per hit, in hit order: each selected field's value, or for a highlighted field its
     * fragments joined.
     */
    public static List<Map<String, Object>> getHighLightResult(String[] selectFileds, SearchResponse searchResponse) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            Map<String, Object> source = hit.getSourceAsMap();
            Map<String, HighlightField> highlights = hit.getHighlightFields();
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : selectFileds) {
                HighlightField highlight = highlights.get(field);
                if (highlight != null) {
                    StringBuilder text = new StringBuilder();
                    for (Text fragment : highlight.getFragments()) {
                        text.append(fragment.string());
                    }
                    row.put(field, text.toString());
                } else {
                    row.put(field, source == null ? null : source.get(field));
                }
            }
            result.add(row);
        }
        return result;
    }
}
