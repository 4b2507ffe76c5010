/*
 * Exercises QFilterUtilHR in four areas: rendering filters as SQL text, rewriting ftlike filters
 * into like filters and union filters, resolving filters on an attribute of a base-data field into
 * id-list filters, and rewriting a privacy-attribute filter before a query.
 */
package kd.hr.hbp.business.service.query.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.QueryTestData;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;

import org.junit.jupiter.api.Test;

class QFilterUtilHRTest {

    @Test
    void rendersFilterAsSqlText() {
        QFilter filter = new QFilter("s_0.fbillno", "=", "O'Neil");
        // The or and then the and nest the filters, so the rendering wraps the or pair inside the
        // and.
        filter.or(new QFilter("s_0.famount", ">", 3));
        filter.and(new QFilter("s_0.fbizdate", "<", new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime()));
        // The quote in O'Neil is doubled, and the date is written as a ts literal; month 0 of
        // GregorianCalendar is January.
        assertEquals("((s_0.fbillno = 'O''Neil' or s_0.famount > 3) and s_0.fbizdate < {ts'2024-01-02 03:04:05'})",
            QFilterUtilHR.toQFilterString(filter, true, false, null, new DBRoute("hr"), 10000));
        // The repeated 1 appears only once in the in list.
        assertEquals("s_0.fid in (1,2)", QFilterUtilHR.toQFilterString(new QFilter("s_0.fid", "in", new Object[] {1L, 2L, 1L}),
            true, false, null, new DBRoute("hr"), 10000));
        assertEquals("", QFilterUtilHR.parametertoString(null));
    }

    @Test
    void rewritesFtlikeToLike() {
        RequestContext.getOrCreate();
        QFilter[] filters = {new QFilter("billno", "ftlike", "%B%"), new QFilter("amount", ">", 1)};
        Map<Integer, List<QFilter>> unionFilters = new HashMap<>();
        // The single-field ftlike becomes a like filter with the same value, and its slot in the
        // input array is set to null.
        QFilter[] likes = QFilterUtilHR.rebuidFlikeQFilterEx(unionFilters, filters, false, QueryTestData.queryEntity());
        assertEquals(1, likes.length);
        assertEquals("like", likes[0].getCP());
        assertEquals("%B%", likes[0].getValue());
        assertNull(filters[0]);

        // A multi-field search: the fields come before #, then the values, separated by char 8.
        QFilter[] multi = {new QFilter("1", "ftlike", "billno,dp.number#ab" + (char) 8 + "cd")};
        QFilter[] parent = QFilterUtilHR.rebuidFlikeQFilterEx(unionFilters, multi, false, QueryTestData.queryEntity());
        // The returned filter carries the first value ab wrapped in %, and two union filters are
        // collected under key 0.
        assertEquals("%ab%", parent[0].getValue());
        assertEquals(2, unionFilters.get(0).size());

        // A nested ftlike leaves the union filters collected before it.
        QFilter[] both = {new QFilter("1", "ftlike", "billno,dp.number#ab"),
            new QFilter("billno", "ftlike", "%B%").and(new QFilter("amount", ">", 25))};
        QFilterUtilHR.rebuidFlikeQFilterEx(unionFilters, both, false, QueryTestData.queryEntity());
        assertEquals(2, unionFilters.get(0).size());
    }

    @Test
    void rewritesBasedataAttributeFilterToIdList() {
        QueryTestData data = QueryTestData.create();
        QFilter filter = new QFilter("dept.number", "=", "D2");
        NestedBasicDataPropertyVO vo =
            QFilterUtilHR.changeSecondLvBDToFirstLvBDByFilterEx(filter.getProperty(), filter, QueryTestData.queryEntity());
        // dept.number = D2 becomes dept.id in the ids of the departments numbered D2, which is
        // dept2 only.
        assertEquals("dept.id", vo.filter.getProperty());
        assertEquals("in", vo.filter.getCP());
        assertEquals(Collections.singleton(data.dept2), new java.util.HashSet<>((Collection<?>) vo.filter.getValue()));
        assertEquals("dept", vo.dataEntityProperty.getName());

        QFilter mul = new QFilter("dp.dtags.fbasedataid.number", "=", "D1");
        // A filter through dp's multi-select dtags resolves to dp.id.
        assertEquals("dp.id", QFilterUtilHR.changeSecondLvBDToFirstLvBDByFilterEx(mul.getProperty(), mul,
            QueryTestData.queryEntity()).filter.getProperty());

        // A multi-select path may start with the main entity name.
        DBRoute hr = new DBRoute("hr");
        DB.execute(hr, "drop table if exists t_tst_qdept_dtags", null);
        DB.execute(hr, "create table t_tst_qdept_dtags (fpkid bigint, fid bigint, fbasedataid bigint)", null);
        // Department D2 lists D1 among its dtags.
        DB.execute(hr, "insert into t_tst_qdept_dtags values (1, ?, ?)", new Object[] {data.dept2, data.dept1});
        QFilter mainMul = new QFilter("tst_qbill.dept.dtags.fbasedataid.number", "=", "D1");
        NestedBasicDataPropertyVO mainVo = QFilterUtilHR.changeSecondLvBDToFirstLvBDByFilterEx(mainMul.getProperty(),
            mainMul, QueryTestData.queryEntity());
        assertEquals("dept", mainVo.dataEntityProperty.getName());
        // With the tst_qbill prefix, the filter lands on the dept field and holds the ids of the
        // departments whose dtags contain D1, which is only dept2.
        assertEquals(List.of(data.dept2), ((HRMulBaseDataQueryFilterInfo) mainVo.filter.getValue()).getIdList());

        QFilter plain = new QFilter("dp.number", "=", "D1");
        // dp.number is not rewritten, so the result is null.
        assertNull(QFilterUtilHR.changeSecondLvBDToFirstLvBDByFilterEx("dp.number", plain, QueryTestData.queryEntity()));

        // A privacy attribute filtered with != keeps the bills whose department differs.
        QFilter privacy = new QFilter("dept.number", "!=", "D1");
        QFilterUtilHR.handlePrivacyProperty(EntityMetadataCache.getDataEntityType("tst_qdept").getProperty("number"),
            privacy, QueryTestData.queryEntity(), "number");
        assertEquals(List.of("B2"), QueryTestData.billnos(HRQueryEntityHelper.getInstance()
            .getQueryDyoColl(QueryTestData.queryEntity(), "billno", new QFilter[] {privacy}, "billno")));
    }
}
