/*
 * Checks CalculateFieldMap, a DataSet row mapper that appends one computed column per calculated
 * field after the source columns. Fields built by calcField carry the formula as their full path
 * and list the aliases it reads. Each row's formula result is computed from the source values,
 * with referenced enum values shown by caption and referenced date-times shown in the referenced
 * field's time zone.
 */
package kd.hr.hbp.business.service.complexobj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import org.junit.jupiter.api.Test;

public class CalculateFieldMapTest {

    /**
     * Builds a calculated field of type "2" whose full path is the formula and whose reference set
     * holds the aliases the formula reads. CalculateMapFunctionTest reuses it.
     */
    public static HRComplexObjFieldInfo calcField(String alias, String formula, DataTypeEnum dataType, String... refs) {
        HRComplexObjFieldInfo field = new HRComplexObjFieldInfo();
        field.setAlias(alias);
        field.setFullPath(formula);
        field.setFieldType("2");
        field.setDataType(dataType);
        field.setRefFieldAliasSet(new HashSet<>(Arrays.asList(refs)));
        return field;
    }

    @Test
    void addsOneComputedColumnPerCalculatedFieldWithEnumReferencesShownByCaption() {
        // The source rows are (1, 2.5, "2") and (3, 1, "1").
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{"a", "b", "gender"},
                new DataType[]{DataType.IntegerType, DataType.BigDecimalType, DataType.StringType});
        DataSet source = Algo.create("calc").createDataSetBuilder(meta)
                .append(new Object[]{1, new BigDecimal("2.5"), "2"})
                .append(new Object[]{3, BigDecimal.ONE, "1"}).build();
        HRComplexObjFieldInfo total = calcField("total", "a + b * 2", DataTypeEnum.BIGDECIMAL, "a", "b");
        HRComplexObjFieldInfo label = calcField("label", "gender & \"/\" & a", DataTypeEnum.STRING, "gender", "a");
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber("cxtest_employee");

        // The first list holds the columns to add. The second is the field list where referenced
        // fields are looked up; in the next test it also holds hiretime, which supplies the time
        // zone.
        DataSet result = source.map(new CalculateFieldMap(List.of(total, label), meta, "cxtest_employee", Map.of(),
                List.of(total, label), context));

        // Three source columns plus total and label give five columns.
        assertEquals(5, result.getRowMeta().getFieldCount());
        Row first = result.next();
        // Row one gives 1 + 2.5 * 2 = 6, checked with compareTo so scale does not matter. Gender
        // "2" shows as Female and is joined with "/" and a into "Female/1".
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) first.get("total")));
        assertEquals("Female/1", first.get("label"));
        Row second = result.next();
        // Row two gives 3 + 1 * 2 = 5, and gender "1" shows as Male.
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) second.get("total")));
        assertEquals("Male/3", second.get("label"));
    }

    @Test
    void showsReferencedDateTimesInTheFieldsTimeZone() {
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{"hiretime"}, new DataType[]{DataType.TimestampType});
        DataSet source = Algo.create("calc").createDataSetBuilder(meta)
                .append(new Object[]{Timestamp.from(Instant.parse("2024-03-01T00:00:00Z"))}).build();
        HRComplexObjFieldInfo at = calcField("at", "\"at \" & hiretime", DataTypeEnum.STRING, "hiretime");
        HRComplexObjFieldInfo hiretime = new HRComplexObjFieldInfo();
        hiretime.setAlias("hiretime");
        // Only the referenced field has a time zone; the calculated field "at" has none.
        hiretime.setTimeZoneInfo(new TimeZoneInfo("America/New_York"));

        DataSet result = source.map(new CalculateFieldMap(List.of(at), meta, "cxtest_employee", Map.of(),
                List.of(at, hiretime), new HRComplexObjContext()));

        // Midnight UTC on 2024-03-01 is 19:00 the day before in New York (UTC-5 in winter),
        // written as yyyy-MM-dd HH:mm:ss inside the string result.
        assertEquals("at 2024-02-29 19:00:00", result.next().get("at"));
    }
}
