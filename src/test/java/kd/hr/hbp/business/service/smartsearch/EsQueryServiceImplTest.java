/*
 * Runs EsQueryServiceImpl against a LoopbackEsServer that is started once for the class. The
 * server's host and port are published through the "es.<region>.ip" and "es.<region>.port" system
 * properties, and the service is built from a region name. One test searches three indexed person
 * documents and checks the highlighted fields. The other checks that two regions pointing at the
 * same server do not grow the client cache.
 */
package kd.hr.hbp.business.service.smartsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.es.LoopbackEsServer;
import kd.hr.hbp.business.service.query.es.storage.SortField;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EsQueryServiceImplTest {
    static LoopbackEsServer server;

    @BeforeAll
    static void startServer() {
        server = LoopbackEsServer.start();
        // The properties must be set before any EsQueryServiceImpl for "smartsearch" is built.
        System.setProperty("es.smartsearch.ip", server.getHost());
        System.setProperty("es.smartsearch.port", String.valueOf(server.getPort()));
        // Two names start with 张 and one does not, so the match query for "张三" is expected to
        // return 2 hits: P001 and P002, not P003.
        server.index("hbp_person", "1", Map.of("number", "P001", "name", "张三丰", "dept", "Sales"));
        server.index("hbp_person", "2", Map.of("number", "P002", "name", "张无忌", "dept", "Finance"));
        server.index("hbp_person", "3", Map.of("number", "P003", "name", "李四", "dept", "Sales"));
    }

    @AfterAll
    static void stopServer() {
        // Cleared so later test classes do not pick up this server's address.
        System.clearProperty("es.smartsearch.ip");
        System.clearProperty("es.smartsearch.port");
        server.close();
    }

    @Test
    void searchesTheIndexAndHighlightsTheMatchedWords() {
        EsQueryService service = new EsQueryServiceImpl("smartsearch");
        String[] fields = {"number", "name"};
        // Asks for number and name, sorts on number with flag true, wraps highlights in "<b>" and
        // "</b>", and pages from 0 with a size of 10.
        SearchResponse response = service.query("hbp_person", null, fields, QueryBuilders.matchQuery("name", "张三"),
            new SortField[] {new SortField("number", true)}, "<b>", "</b>", 0, 10);

        assertEquals(2, response.getHits().getTotalHits().value);
        List<Map<String, Object>> rows = service.getHighLightResult(fields, response);
        // Each matched character is tagged on its own: P001 gets both 张 and 三 tagged, P002 only 张.
        // The expected order P002, P001 is what the sort gives here.
        assertEquals(Arrays.asList(Map.of("number", "P002", "name", "<b>张</b>无忌"),
            Map.of("number", "P001", "name", "<b>张</b><b>三</b>丰")), rows);
    }

    @Test
    void regionsOfOneServerShareOneClient() {
        System.setProperty("es.other.ip", server.getHost());
        System.setProperty("es.other.port", String.valueOf(server.getPort()));
        try {
            // The first construction may add a cache entry, so the count is taken after it. The
            // second region, which has the same host and port, must not add an entry.
            new EsQueryServiceImpl("smartsearch");
            int clients = EsQueryServiceImpl.clientCacheMap.size();
            new EsQueryServiceImpl("other");
            assertEquals(clients, EsQueryServiceImpl.clientCacheMap.size());
        } finally {
            // Cleared in finally so the extra region does not leak even when the assertion fails.
            System.clearProperty("es.other.ip");
            System.clearProperty("es.other.port");
        }
    }
}
