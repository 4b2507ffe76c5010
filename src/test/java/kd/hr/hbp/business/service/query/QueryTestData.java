package kd.hr.hbp.business.service.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.domain.repository.HisRestTestData;

/**
 * Test data of the query tests: two departments and three bills of the query entity
 * tst_qbillquery (bills joined to their department under the alias "dp").
 */
public final class QueryTestData {
    public long dept1;
    public long dept2;
    public long bill1;
    public long bill2;
    public long bill3;

    public static QueryEntityType queryEntity() {
        return (QueryEntityType) EntityMetadataCache.getDataEntityType("tst_qbillquery");
    }

    /** Empties the entity store and saves B1 (10, D1), B2 (20, D2), B3 (30, D1). */
    public static QueryTestData create() {
        ORM.clear();
        QueryTestData data = new QueryTestData();
        data.dept1 = save("tst_qdept", "number", "D1", "name", "Sales");
        data.dept2 = save("tst_qdept", "number", "D2", "name", "Finance");
        data.bill1 = save("tst_qbill", "billno", "B1", "amount", new BigDecimal("10"), "dept", data.dept1);
        data.bill2 = save("tst_qbill", "billno", "B2", "amount", new BigDecimal("20"), "dept", data.dept2);
        data.bill3 = save("tst_qbill", "billno", "B3", "amount", new BigDecimal("30"), "dept", data.dept1);
        return data;
    }

    /** The bill numbers of the rows, in their order. */
    public static List<String> billnos(DynamicObjectCollection rows) {
        List<String> billnos = new ArrayList<>();
        rows.forEach(row -> billnos.add(row.getString("billno")));
        return billnos;
    }

    private static long save(String entity, Object... values) {
        return HisRestTestData.save(entity, null, values).getLong("id");
    }
}
