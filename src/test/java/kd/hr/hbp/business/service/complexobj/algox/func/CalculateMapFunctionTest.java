/*
 * Checks that CalculateMapFunction writes each calculated field's formula result into that field's
 * existing column, converted to the column's declared type, rather than appending columns. The
 * context's field list supplies both the source fields and the calculated fields.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algox.RowX;
import kd.hr.hbp.business.service.complexobj.CalculateFieldMapTest;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import org.junit.jupiter.api.Test;

class CalculateMapFunctionTest {

    /**
     * A source field of type "1" holding BigDecimal data, with alias and path equal.
     */
    private static HRComplexObjFieldInfo field(String alias) {
        return AlgoXFieldTransferMapFunctionTest.field(alias, "1", DataTypeEnum.BIGDECIMAL);
    }

    @Test
    void overwritesCalculatedColumnsWithResultsOfTheColumnType() {
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber("cxtest_employee");
        context.setComplexObjFieldInfoList(List.of(field("e.a"), field("e.b"),
                CalculateFieldMapTest.calcField("product", "e.a * e.b", DataTypeEnum.LONG, "e.a", "e.b"),
                CalculateFieldMapTest.calcField("half", "e.a / 4", DataTypeEnum.INTEGER, "e.a")));
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{"e_a", "e_b", "product", "half"},
                new DataType[]{DataType.BigDecimalType, DataType.BigDecimalType, DataType.LongType, DataType.IntegerType});
        // Columns 2 and 3 start empty and are filled by map.
        RowX row = new RowX(4);
        row.set(0, new BigDecimal("2"));
        row.set(1, new BigDecimal("3.7"));

        RowX result = new CalculateMapFunction(meta, new AlgoXParser(context), context).map(row);

        // 2 * 3.7 = 7.4 becomes 7L in the LongType product column, and 2 / 4 = 0.5 becomes 0 in
        // the IntegerType half column, so the fraction is dropped in both.
        assertEquals(7L, result.get(2));
        assertEquals(0, result.get(3));
    }
}
