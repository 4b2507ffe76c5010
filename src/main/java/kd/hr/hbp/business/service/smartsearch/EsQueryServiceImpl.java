/*
 * Runs highlighted Elasticsearch searches against the server configured for a region. The
 * constructor resolves that region's ip and port and takes the client from a static cache keyed by
 * "ip:port", so regions that point at the same server share one client. query passes its arguments
 * to EsAccess with a fixed false flag, and getHighLightResult turns a response into maps for the
 * selected fields.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsAccess;
import kd.hr.hbp.common.util.EsCommonUtils;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * @Description es查询相关操作实现
 */
public class EsQueryServiceImpl implements EsQueryService{
    // 按服务器地址缓存客户端
    static Map<String,RestHighLevelClient> clientCacheMap = new ConcurrentHashMap<>(8);
    private RestHighLevelClient client  = null;


    public  EsQueryServiceImpl(String region) {
        client=getClient(region);
    }

    private RestHighLevelClient getClient(String region){
        Map<String, String> configMap = EsCommonUtils.getServerConfig(region);
        String port = configMap.get("port");
        String ip = configMap.get("ip");
        // computeIfAbsent creates a client only when no client is cached for this address, so
        // concurrent constructors for the same address reuse one client.
        return  clientCacheMap.computeIfAbsent(ip+":"+port, i -> EsAccess.createRestHighLevelClient(configMap));
    }

    @Override
    public SearchResponse query(String indexName, String typeName, String[] selectFileds, QueryBuilder queryBuilder,
        SortField[] sortFields, String preTag, String postTag, int start, int size) {
        return EsAccess.queryWithHighLight(client, indexName, typeName,selectFileds,queryBuilder,sortFields,false,preTag, postTag,start, size);
    }


    @Override
    public List<Map<String, Object>> getHighLightResult(String[] selectFileds, SearchResponse searchResponse) {
        return EsAccess.getHighLightResult(selectFileds,searchResponse);
    }
}
