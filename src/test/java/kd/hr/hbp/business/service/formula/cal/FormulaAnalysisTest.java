/*
 * Checks that FormulaAnalysis turns a FunctionItem's method source, key, parameters and imports
 * into a runnable UDFunction named by the key.
 */
package kd.hr.hbp.business.service.formula.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.formula.excel.UDFunction;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

class FormulaAnalysisTest {

    @Test
    void buildsAUserDefinedFunctionFromItsSource() throws Exception {
        FunctionItem item = new FunctionItem();
        item.setId("7");
        item.setFunkey("scaled");
        item.setDefine("Scaled");
        item.setFuncexp("public BigDecimal scaled(BigDecimal v, Integer times) {"
                + " return v.multiply(new BigDecimal(times.intValue())); }");
        item.setParams(java.util.Arrays.asList(new ParamItem("v", DataTypeEnum.NUM), new ParamItem("times", DataTypeEnum.INT)));
        item.setImportPackages(Collections.singletonList("java.math"));

        UDFunction function = FormulaAnalysis.getFunctionExecuteInstance(item);

        assertEquals("scaled", function.getName());
        // The arguments arrive as strings and come back as a BigDecimal result, so 2.5 times 3
        // gives 7.5; compareTo ignores the scale that BigDecimal equals would also compare.
        assertEquals(0, new BigDecimal("7.5").compareTo((BigDecimal) function.exec(new Object[] {"2.5", "3"})));
    }
}
