/*
 * Checks that AlgoXFieldTransferMapFunction rewrites an AlgoX row for display. The gender, active
 * and birthday columns each gain an ORIGINAL_ENUM_VALUE_ column, placed just before them, that
 * keeps the raw value; their own column becomes caption, boolean text or date text. e.hired, whose
 * transfer is off, and the plain text e.number pass through unchanged. Column names are the field
 * aliases with "." replaced by "_".
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algox.RowX;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import org.junit.jupiter.api.Test;

class AlgoXFieldTransferMapFunctionTest {

    /**
     * Builds a field whose full path equals its alias, with fieldType and data type as given.
     * CalculateMapFunctionTest reuses it.
     */
    static HRComplexObjFieldInfo field(String alias, String fieldType, DataTypeEnum dataType) {
        HRComplexObjFieldInfo field = new HRComplexObjFieldInfo();
        field.setAlias(alias);
        field.setFullPath(alias);
        field.setFieldType(fieldType);
        field.setDataType(dataType);
        return field;
    }

    @Test
    void showsEnumBooleanAndDateColumnsByDisplayValueKeepingTheRawValue() {
        HRComplexObjFieldInfo birthday = field("e.birthday", "1", DataTypeEnum.DATETIME);
        birthday.setTimeZoneInfo(new TimeZoneInfo("Asia/Shanghai"));
        // Same DATETIME type as birthday, but with fieldType "3" and transfer off, so it keeps its
        // Timestamp.
        HRComplexObjFieldInfo raw = field("e.hired", "3", DataTypeEnum.DATETIME);
        raw.setTransfer(false);
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber("cxtest_employee");
        context.setComplexObjFieldInfoList(List.of(field("e.gender", "1", DataTypeEnum.STRING),
                field("e.active", "1", DataTypeEnum.BOOLEAN), birthday, raw, field("e.number", "1", DataTypeEnum.STRING)));
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{"e_gender", "e_active", "e_birthday", "e_hired", "e_number"},
                new DataType[]{DataType.StringType, DataType.BooleanType, DataType.TimestampType, DataType.TimestampType,
                        DataType.StringType});
        // 20:00 UTC on 2024-03-05 is 04:00 on 2024-03-06 in Shanghai (UTC+8), so the shown
        // birthday moves to the next day.
        Timestamp evening = Timestamp.from(Instant.parse("2024-03-05T20:00:00Z"));
        RowX row = new RowX(5);
        row.set(0, "2");
        row.set(1, Boolean.TRUE);
        row.set(2, evening);
        row.set(3, evening);
        row.set(4, "E001");

        AlgoXFieldTransferMapFunction function = new AlgoXFieldTransferMapFunction(meta, context, new AlgoXParser(context));
        RowX result = function.map(row);

        // Five input columns become eight, because three raw-value columns are inserted before
        // their display columns.
        assertEquals(Arrays.asList("ORIGINAL_ENUM_VALUE_e_gender", "e_gender", "ORIGINAL_ENUM_VALUE_e_active", "e_active",
                        "ORIGINAL_ENUM_VALUE_e_birthday", "e_birthday", "e_hired", "e_number"),
                Arrays.stream(function.getResultRowMeta().getFields()).map(Field::getAlias).toList());
        // The birthday display column at index 5 is typed as String, though the source column was
        // a timestamp.
        assertEquals(DataType.StringType, function.getResultRowMeta().getField(5).getDataType());
        // The raw "2", TRUE and the timestamp sit before "Female", the boolean caption and
        // "2024-03-06". The hired and number columns keep their input values.
        assertEquals(Arrays.asList("2", "Female", Boolean.TRUE, "是", evening, "2024-03-06", evening, "E001"),
                Arrays.asList(result.get(0), result.get(1), result.get(2), result.get(3), result.get(4), result.get(5),
                        result.get(6), result.get(7)));
    }
}
