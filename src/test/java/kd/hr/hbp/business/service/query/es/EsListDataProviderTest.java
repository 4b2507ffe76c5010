/*
 * Runs HRQueryEntityHelper queries on the query entity tst_qbillquery once a release record marks
 * it as stored on ES, against a loopback ES server filled with the three bills. Setup builds the
 * store data, starts the server, points the es.ip and es.port properties at it and indexes each
 * bill, and teardown undoes these steps. The tests check filtering, ordering, paging and joined
 * fields, as well as how filter nesting and an unsupported operator are handled.
 */
package kd.hr.hbp.business.service.query.es;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static kd.hr.hbp.business.service.query.QueryTestData.billnos;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.es.LoopbackEsServer;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.hr.hbp.business.service.query.QueryTestData;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EsListDataProviderTest {
    LoopbackEsServer server;

    QueryTestData data;

    /** The bills in the store (base data loads) and as rows in the index of tst_qbillquery, released on ES. */
    @BeforeEach
    void setUp() {
        data = QueryTestData.create();
        server = LoopbackEsServer.start();
        // The address travels through system properties, so tearDown clears them for the tests
        // that follow.
        System.setProperty("es.ip", server.getHost());
        System.setProperty("es.port", String.valueOf(server.getPort()));
        index(data.bill1, "B1", 10, data.dept1, "D1");
        index(data.bill2, "B2", 20, data.dept2, "D2");
        index(data.bill3, "B3", 30, data.dept1, "D1");
        // tearDown deletes this record again, so later tests on this query entity see no ES
        // release.
        save("hbp_entityreleaseinfo", null, "entitynumber", "tst_qbillquery", "datasourcetype", "ES");
    }

    private void index(long id, String billno, int amount, long dept, String deptNumber) {
        // A document holds the bill fields and both department paths: dept.id from the bill, and
        // dp.id and dp.number from the joined alias.
        server.index("tst_qbillquery", String.valueOf(id), Map.of("id", id, "billno", billno, "amount", amount,
            "dept.id", dept, "dp.id", dept, "dp.number", deptNumber));
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("es.ip");
        System.clearProperty("es.port");
        server.close();
        DeleteServiceHelper.delete("hbp_entityreleaseinfo",
            new QFilter[] {new QFilter("entitynumber", "=", "tst_qbillquery")});
    }

    @Test
    void aQueryEntityReleasedOnEsReadsTheMatchingRowsFromTheIndex() {
        // amount > 15 keeps B2 (20) and B3 (30), and both departments match D%; amount desc from
        // row 0 with size 2 gives B3 then B2.
        QFilter[] filters = {new QFilter("amount", ">", 15), new QFilter("dp.number", "like", "D%")};
        DynamicObjectCollection rows = HRQueryEntityHelper.getInstance().getQueryDyoColl(QueryTestData.queryEntity(),
            "billno,dept.number,dp.number", filters, "amount desc", 0, 2);

        assertEquals(Arrays.asList("B3", "B2"), billnos(rows));
        // The index holds no dept.number, so this value is resolved from the department saved in
        // the store.
        assertEquals("D1", rows.get(0).getString("dept.number"));
        assertEquals("D2", rows.get(1).getString("dp.number"));
        assertEquals(data.bill2, rows.get(1).getLong("id"));
    }

    @Test
    void nestedFiltersBindAndBeforeOrAndUnknownOperatorsFail() {
        // This reads as (billno = B1 and amount > 15) or dp.number in D2; B1 fails the amount
        // test, which leaves only B2.
        QFilter filter = new QFilter("billno", "=", "B1").and("amount", ">", 15).or("dp.number", "in",
            new String[] {"D2"});
        DynamicObjectCollection rows = HRQueryEntityHelper.getInstance().getQueryDyoColl(QueryTestData.queryEntity(),
            "billno", new QFilter[] {filter}, "billno");
        assertEquals(Arrays.asList("B2"), billnos(rows));

        // An ftlike filter makes the query fail with KDBizException.
        assertThrows(KDBizException.class, () -> HRQueryEntityHelper.getInstance().getQueryDyoColl(
            QueryTestData.queryEntity(), "billno", new QFilter[] {new QFilter("billno", "ftlike", "B")}, null));
    }
}
