/*
 * Runs KsqlListDataProvider against the same bills and departments, held both in H2 tables on the
 * hr route and in the entity store, and reads the query entity tst_qbillquery and, in one test,
 * tst_qbillquery7. setUp recreates and fills the tables each time, including a localized
 * department name and two multi-select tables. The tests cover full and key-first modes, paging,
 * counts and key lists, ftlike and custom expression filters, multi-select filters, ordering, the
 * multi-field search, a list-view page, and routing through HRQueryEntityHelper once a KSQL
 * release record exists.
 */
package kd.hr.hbp.business.service.query.ksql;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static kd.hr.hbp.business.service.query.QueryTestData.billnos;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.QueryTestData;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.hr.hbp.common.util.QueryEntityTypeUtil;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KsqlListDataProviderTest {
    /**
     * Route of the H2 database that holds every test table.
     */
    static final DBRoute HR = new DBRoute("hr");

    /**
     * Selected fields, mixing bill fields, the dept base-data field and the joined dp alias.
     */
    static final String FIELDS = "billno,amount,dept.number,dp.number,dp.name,id,dp.id";

    QueryTestData data;

    QueryEntityType qet;

    /** The same bills and departments in H2 (the KSQL path) and in the entity store (base data loads). */
    @BeforeEach
    void setUp() {
        RequestContext.getOrCreate();
        data = QueryTestData.create();
        qet = QueryTestData.queryEntity();
        // Dropping first lets every test start from empty tables even when an earlier test left
        // them behind.
        for (String table : new String[] {"t_tst_qbill", "t_tst_qdept", "t_tst_qdept_L", "t_tst_qbill_tags",
            "t_tst_qdept_dtags"}) {
            DB.execute(HR, "drop table if exists " + table, null);
        }
        DB.execute(HR, "create table t_tst_qbill (fid bigint, fbillno varchar(20), famount decimal(18,2),"
            + " fbizdate timestamp, fdeptid bigint)", null);
        DB.execute(HR, "create table t_tst_qdept (fid bigint, fnumber varchar(20), fname varchar(50))", null);
        DB.execute(HR, "create table t_tst_qdept_L (fid bigint, flocaleid varchar(10), fname varchar(50))", null);
        DB.execute(HR, "create table t_tst_qbill_tags (fpkid bigint, fid bigint, fbasedataid bigint)", null);
        DB.execute(HR, "create table t_tst_qdept_dtags (fpkid bigint, fid bigint, fbasedataid bigint)", null);
        insert("t_tst_qdept", data.dept1, "D1", "Sales");
        insert("t_tst_qdept", data.dept2, "D2", "Finance");
        // Only D1 gets a zh_CN name, so dp.name reads Sales dept for D1 and the plain Finance for
        // D2.
        DB.execute(HR, "insert into t_tst_qdept_L values (?, 'zh_CN', 'Sales dept')", new Object[] {data.dept1});
        DB.execute(HR, "insert into t_tst_qbill values (?, 'B1', 10, timestamp '2024-01-02 03:04:05', ?)",
            new Object[] {data.bill1, data.dept1});
        DB.execute(HR, "insert into t_tst_qbill values (?, 'B2', 20, null, ?)", new Object[] {data.bill2, data.dept2});
        DB.execute(HR, "insert into t_tst_qbill values (?, 'B3', 30, null, ?)", new Object[] {data.bill3, data.dept1});
        // Bill B1 carries the tags D1 and D2.
        DB.execute(HR, "insert into t_tst_qbill_tags values (1, ?, ?), (2, ?, ?)",
            new Object[] {data.bill1, data.dept1, data.bill1, data.dept2});
        // Department D2 lists D1 among its dtags, so a dtags filter on D1 selects the bills of D2.
        DB.execute(HR, "insert into t_tst_qdept_dtags values (1, ?, ?)", new Object[] {data.dept2, data.dept1});
    }

    private static void insert(String table, Object... values) {
        // Fits only the three-column department table.
        DB.execute(HR, "insert into " + table + " values (?, ?, ?)", values);
    }

    /**
     * Builds the row type for the selected fields, which each query needs alongside the field
     * list.
     */
    private DynamicObjectType rowType(String fields) {
        QueryEntityTypeUtil util = new QueryEntityTypeUtil(qet, fields, true);
        return util.genDynamicObjectType();
    }

    @Test
    void queriesAJoinedQueryEntityInFullAndKeyFirstModes() {
        // The custom condition joins the bill's dept to the dp alias.
        QFilter[] filters = {new QFilter("amount", ">", 15), new QFilter("dp.number", "like", "D%"),
            new QFilter(CustomConditionFilterBuilder.MULTI_ENTITY_QUERY_TRANSFORM_EXPRESS_CODE, "=", "dept = dp.id")};
        // amount > 15 leaves B2 and B3, and amount desc from row 0 with size 2 returns both, B3
        // first.
        DynamicObjectCollection rows = new KsqlListDataProvider(new KsqlConfig(), "hbp", "k1", "FULLSQL", false)
            .queryDynamicObjectCollection(qet, rowType(FIELDS), FIELDS, filters, "amount desc", true, 0, 2);
        assertEquals(Arrays.asList("B3", "B2"), billnos(rows));
        assertEquals("D1", rows.get(0).getString("dept.number"));
        // B3's department D1 has a localized name, which is read instead of the base name Sales.
        assertEquals("Sales dept", rows.get(0).getString("dp.name"));
        assertEquals("Finance", rows.get(1).getString("dp.name"));

        // With no filter and ascending amount, starting at row 2 with size 2 leaves only the third
        // bill, B3.
        DynamicObjectCollection page2 = new KsqlListDataProvider(new KsqlConfig(), "hbp", "k2", "PKSQL", false)
            .queryDynamicObjectCollection(qet, rowType(FIELDS), FIELDS, null, "amount", true, 2, 2);
        assertEquals(Arrays.asList("B3"), billnos(page2));

        KsqlListDataProvider provider = new KsqlListDataProvider(new KsqlConfig(), "hbp", "k3", "FULLSQL", false);
        // With no filter, all three bills are counted.
        assertEquals(3, provider.countByIDInc(qet, null, "", 0, -1, null));
        // Keys of the bills with amount > 15, in amount-descending order.
        assertEquals(Arrays.asList(data.bill3, data.bill2),
            new KsqlListDataProvider(new KsqlConfig(), "hbp", "k4", "FULLSQL", false)
                .queryAllPk(qet, new QFilter[] {new QFilter("amount", ">", 15)}, "amount desc", 0, -1));
    }

    /**
     * Rows of the first page of ten in FULLSQL mode, returned as bill numbers.
     */
    private List<String> rows(String orderBy, QFilter... filters) {
        return billnos(new KsqlListDataProvider(new KsqlConfig(), "hbp", "k5", "FULLSQL", false)
            .queryDynamicObjectCollection(qet, rowType(FIELDS), FIELDS, filters, orderBy, true, 0, 10));
    }

    /**
     * Wraps a raw condition expression in a filter under the custom-expression key.
     */
    private static QFilter custom(String expression) {
        return new QFilter(CustomConditionFilterBuilder.MULTI_ENTITY_QUERY_TRANSFORM_EXPRESS_CODE, "=", expression);
    }

    @Test
    void filtersByFtlikeNestsJoinedMultiBasedataAndLiteralConditions() {
        // %B% matches every bill, so amount > 15 alone decides: B2 and B3.
        assertEquals(List.of("B2", "B3"),
            rows("billno", new QFilter("billno", "ftlike", "%B%").and(new QFilter("amount", ">", 15))));
        assertEquals(List.of("B1", "B2"),
            rows("billno", new QFilter("billno", "ftlike", "%B1%").or(new QFilter("billno", "ftlike", "%B2%"))));
        // Only D2 has D1 among its dtags, so only its bill B2 matches.
        assertEquals(List.of("B2"), rows("billno", new QFilter("dp.dtags.fbasedataid.number", "=", "D1")));
        assertEquals(List.of("B2", "B3"), rows("billno", custom("amount > 15")));
        assertEquals(List.of("B1", "B2", "B3"), rows("billno", custom("1 = 1")));
        // dp.number = D2 matches B2, and amount >= 30 matches B3.
        assertEquals(List.of("B2", "B3"), rows("billno", custom("( dp.number = 'D2' or amount >= 30 )")));
        assertEquals(List.of("B2", "B3"), rows("billno", custom("amount > 15 and billno LIKE 'B%'")));
        // The pattern 'B x%' excludes no bill, so the in list decides: B1 and B3.
        assertEquals(List.of("B1", "B3"),
            rows("billno", custom("billno is not null and billno not like 'B x%' and billno in ('B1', 'B3')")));
    }

    @Test
    void ordersByTrimmedResolvedItemsAndQueriesUnionsUnpaged() {
        // Sorted by department number, then by bill number descending: D1 gives B3 and B1, then D2
        // gives B2.
        assertEquals(List.of("B3", "B1", "B2"), rows("dp.number, billno desc"));
        // The unknown item nosuch leaves the amount order unchanged.
        assertEquals(List.of("B3", "B2", "B1"), rows("amount desc,nosuch"));
        // Extra spaces inside an order item are tolerated.
        assertEquals(List.of("B3", "B2", "B1"), rows("amount  desc"));
        assertEquals(List.of(data.bill3, data.bill1, data.bill2),
            new KsqlListDataProvider(new KsqlConfig(), "hbp", "k6", "FULLSQL", false)
                .queryAllPk(qet, null, "dp.number, billno desc", 0, -1));

        // After # come the search values B2 and D1, separated by char 8, matched in billno and
        // dp.number. B2 matches by its number, and B1 and B3 match by D1; amount > 15 then leaves
        // B2 and B3.
        QFilter[] search = {new QFilter("1", "ftlike", "billno,dp.number#B2" + (char) 8 + "D1"),
            new QFilter("amount", ">", 15)};
        // With the last constructor flag set and -1 as the page size, every match comes back in
        // billno desc order.
        assertEquals(List.of("B3", "B2"), billnos(new KsqlListDataProvider(new KsqlConfig(), "hbp", "k7", "FULLSQL", true)
            .queryDynamicObjectCollection(qet, rowType(FIELDS), FIELDS, search, "billno desc", false, 0, -1)));
        assertEquals(List.of(data.bill3, data.bill2), new KsqlListDataProvider(new KsqlConfig(), "hbp", "k8", "FULLSQL", true)
            .queryAllPk(qet, search, "dp.number, billno desc", 0, -1));
    }

    @Test
    void splitJoinGroupsFillTheRowsOfTheOrderedPage() {
        // A second query entity on the bills, with the department aliases d1 and asc7.
        QueryEntityType qet7 = (QueryEntityType) EntityMetadataCache.getDataEntityType("tst_qbillquery7");
        String fields = "billno,d1.number,asc7.number";
        // The first row by amount desc is B3, and its fields from both aliases are filled.
        DynamicObjectCollection rows = new KsqlListDataProvider(new KsqlConfig(), "hbp", "k9", "FULLSQL", false)
            .queryDynamicObjectCollection(qet7, new QueryEntityTypeUtil(qet7, fields, true).genDynamicObjectType(), fields,
                new QFilter[] {new QFilter("id", "in", List.of(data.bill1, data.bill2, data.bill3))}, "amount desc", true, 0, 1);
        assertEquals(List.of("B3"), billnos(rows));
        assertEquals("D1", rows.get(0).getString("d1.number"));
        assertEquals("D1", rows.get(0).getString("asc7.number"));

        QFilter[] search = {new QFilter("1", "ftlike", "billno,d1.number#B2" + (char) 8 + "D1"),
            new QFilter("amount", ">", 15)};
        // Ordered by billno first, B2 comes before B3.
        assertEquals(List.of(data.bill2, data.bill3), new KsqlListDataProvider(new KsqlConfig(), "hbp", "k10", "FULLSQL", true)
            .queryAllPk(qet7, search, "billno, asc7.number desc", 0, -1));
    }

    @Test
    void listPageReadsItsPageAndCount() {
        // A proxy view that answers every method call with the string page1.
        IFormView view = (IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(),
            new Class<?>[] {IFormView.class}, (proxy, method, args) -> "page1");
        KsqlListDataProvider provider = new KsqlListDataProvider(view, new KsqlConfig());
        provider.setEntityType(qet);
        provider.setQFilters(new QFilter[] {new QFilter("dp.number", "=", "D1")});
        provider.setOrderByExpr("amount desc");
        provider.setReturnEntityType(rowType("billno,dp.number"));
        provider.setListFields(List.of(new ListField("billno"), new ListField("dp.number")));
        // dp.number = D1 keeps B1 and B3, and amount desc with page size 1 gives B3.
        DynamicObjectCollection rows = provider.getData(0, 1);
        assertEquals(Arrays.asList("B3"), billnos(rows));
        assertEquals("D1", rows.get(0).getString("dp.number"));
        // The provider keeps the last page as its query result.
        assertSame(rows, provider.getQueryResult().getCollection());
        // The count covers every filtered bill, not just the page.
        assertEquals(2, provider.getBillDataCount());
    }

    @Test
    void releaseRecordRoutesTheHelperToKsqlWithTheSameRows() {
        HRQueryEntityHelper helper = HRQueryEntityHelper.getInstance();
        QFilter[] filters = {new QFilter("amount", ">", 15)};
        // Read before any release record exists, as the baseline.
        List<String> algo = billnos(helper.getQueryDyoColl(qet, "billno,dp.number", filters, "amount desc", 0, 2));
        // The KSQL release record routes the next helper call to the KSQL provider, with IDQUERY
        // and no union.
        save("hbp_entityreleaseinfo", null, "entitynumber", "tst_qbillquery", "datasourcetype", "KSQL",
            "ksqlquerytype", "IDQUERY", "ksqluseunion", false);
        DynamicObjectCollection ksql = helper.getQueryDyoColl(qet, "billno,dp.number", filters, "amount desc", 0, 2);
        assertEquals(algo, billnos(ksql));
        assertEquals("D1", ksql.get(0).getString("dp.number"));
    }
}
