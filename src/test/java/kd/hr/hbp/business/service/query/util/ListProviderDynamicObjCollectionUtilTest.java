/*
 * Turns one SQL-style row map into typed row objects through ListProviderDynamicObjCollectionUtil
 * for the query entity tst_qbillquery, checking plain, date, base-data, multi-select and
 * joined-alias fields. It then switches the bizdate property to user time-zone conversion and
 * checks that the date comes back converted.
 */
package kd.hr.hbp.business.service.query.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.service.query.QueryTestData;
import kd.hr.hbp.common.util.QueryEntityTypeUtil;
import kd.hr.hbp.common.util.UserDateTimeUtil;

import org.junit.jupiter.api.Test;

class ListProviderDynamicObjCollectionUtilTest {

    @Test
    void turnsSqlRowsIntoTypedObjects() throws ParseException {
        QueryTestData data = QueryTestData.create();
        QueryEntityType qet = QueryTestData.queryEntity();
        DBRoute hr = new DBRoute("hr");
        DB.execute(hr, "drop table if exists t_tst_qbill_tags", null);
        DB.execute(hr, "create table t_tst_qbill_tags (fpkid bigint, fid bigint, fbasedataid bigint)", null);
        // Bill B1 carries the tags D1 and D2, and the multi-select field tags is loaded from them.
        DB.execute(hr, "insert into t_tst_qbill_tags values (1, ?, ?), (2, ?, ?)",
            new Object[] {data.bill1, data.dept1, data.bill1, data.dept2});
        String fields = "billno,bizdate,dept.number,tags.number,dp.name";
        DynamicObjectType type = new QueryEntityTypeUtil(qet, fields, true).genDynamicObjectType();
        Map<String, Object> row = new HashMap<>();
        row.put("billno", "B1");
        row.put("bizdate", Timestamp.valueOf("2024-01-02 03:04:05"));
        // Base-data fields arrive as id strings; the util resolves them to objects, so dept.number
        // reads D1.
        row.put("dept.id", String.valueOf(data.dept1));
        // tags.id holds the bill id, under which the tag rows are stored.
        row.put("tags.id", String.valueOf(data.bill1));
        row.put("dp.id", String.valueOf(data.dept1));
        row.put("dp.name", "Sales");

        ListProviderDynamicObjCollectionUtil util = new ListProviderDynamicObjCollectionUtil(fields, qet);
        // Start index 0, and an empty collection of the row type to collect the rows.
        DynamicObjectCollection rows =
            util.createDynamicObjectCollection(List.of(row), 0, new DynamicObjectCollection(type, null), type);

        DynamicObject bill = rows.get(0);
        assertEquals("B1", bill.getString("billno"));
        // Compared as epoch milliseconds, because no time-zone conversion is set yet.
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05").getTime(), bill.getDate("bizdate").getTime());
        assertEquals("D1", bill.getString("dept.number"));
        assertEquals("Sales", bill.getString("dp.name"));
        DynamicObjectCollection tags = bill.getDynamicObjectCollection("tags");
        assertEquals(Arrays.asList("D1", "D2"),
            Arrays.asList(tags.get(0).getString("fbasedataid.number"), tags.get(1).getString("fbasedataid.number")));

        // A date shown in the user's time zone keeps the converted time.
        DateTimeProp bizdate = (DateTimeProp) qet.getProperty("bizdate");
        // With the transfer type set to 1 and a user zone of GMT+14:00, the date must come back as
        // transferUserDateTimeFormat converts it.
        bizdate.setTimeZoneTransType(1);
        KDDateUtils.setUserTimeZone(TimeZone.getTimeZone("GMT+14:00"));
        try {
            DynamicObjectCollection userRows = new ListProviderDynamicObjCollectionUtil(fields, qet)
                .createDynamicObjectCollection(List.of(row), 0, new DynamicObjectCollection(type, null), type);
            assertEquals(new UserDateTimeUtil().transferUserDateTimeFormat(Timestamp.valueOf("2024-01-02 03:04:05")),
                userRows.get(0).getDate("bizdate"));
        } finally {
            // Restores type 0 and the empty user zone even when the assertion fails, because the
            // property metadata and the zone are shared with later tests.
            bizdate.setTimeZoneTransType(0);
            KDDateUtils.setUserTimeZone(null);
        }
    }
}
