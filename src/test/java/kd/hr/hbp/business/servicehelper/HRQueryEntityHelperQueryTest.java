/*
 * Tests HRQueryEntityHelper reads over the QueryTestData query entity: rows as a
 * DynamicObjectCollection, rows as a DataSet, and primary keys by KSQL, each with filtering,
 * ordering and paging. A second test checks the text preview methods of HRQueryEntityHelperTest
 * for rows, errors and an empty store.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.QueryTestData;

import org.junit.jupiter.api.Test;

class HRQueryEntityHelperQueryTest {

    @Test
    void queriesRowsAsObjectsDataSetAndKeysOnTheDefaultPath() {
        QueryTestData data = QueryTestData.create();
        QueryEntityType qet = QueryTestData.queryEntity();
        // Keeps rows with an amount above 15.
        QFilter[] filters = {new QFilter("amount", ">", 15)};
        HRQueryEntityHelper helper = HRQueryEntityHelper.getInstance();

        // Ordered by amount descending, from 0 with a limit of 2. "dp.id" is read from the second
        // row although only "dp.number" was selected.
        DynamicObjectCollection rows = helper.getQueryDyoColl(qet, "billno,dp.number", filters, "amount desc", 0, 2);
        assertEquals(2, rows.size());
        assertEquals("B3", rows.get(0).getString("billno"));
        assertEquals("D1", rows.get(0).getString("dp.number"));
        assertEquals(data.dept2, rows.get(1).getLong("dp.id"));

        List<String> billnos = new ArrayList<>();
        // Ascending order, start 1, limit 1: only the second matching row, B3. try-with-resources
        // closes the DataSet.
        try (DataSet dataSet = helper.getQueryDataSet(qet, "billno,amount", filters, "amount", 1, 1)) {
            for (Row row : dataSet) {
                billnos.add(row.getString("billno"));
            }
        }
        assertEquals(Arrays.asList("B3"), billnos);

        // A null filter returns all three keys in descending amount order, and paging with 1, 1
        // returns only the second of them.
        assertEquals(Arrays.asList(data.bill3, data.bill2, data.bill1),
            helper.queryAllPkByKSql(qet, null, "amount desc"));
        assertEquals(Arrays.asList(data.bill2), helper.queryAllPkByKSql(qet, null, "amount desc", 1, 1));
    }

    @Test
    void previewShowsTwoRowsEmptyOrTheError() {
        QueryTestData.create();
        String preview = HRQueryEntityHelperTest.getQueryDyoColl("tst_qbillquery", "billno");
        // The preview shows two rows, B1 and B2, and not B3.
        assertTrue(preview.contains("B1") && preview.contains("B2") && !preview.contains("B3"), preview);
        assertTrue(HRQueryEntityHelperTest.getQueryDataSet("tst_qbillquery", "billno,dp.number").contains("D2"));
        // An unknown field is reported as text starting with "Error : " instead of a thrown
        // exception.
        assertTrue(HRQueryEntityHelperTest.getQueryDyoColl("tst_qbillquery", "nosuchfield").startsWith("Error : "));
        ORM.clear();
        // After the store is cleared, the preview returns the word "empty".
        assertEquals("empty", HRQueryEntityHelperTest.getQueryDataSet("tst_qbillquery", "billno"));
    }
}
