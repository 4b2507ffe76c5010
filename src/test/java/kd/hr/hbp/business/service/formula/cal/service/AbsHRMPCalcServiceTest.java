/*
 * Runs formulas parsed by FormulaParseService through a subclass of AbsHRMPCalcService whose item
 * values come from an in-memory map keyed by id. A CalAllParamVO carries the runnable formula
 * code, the source of dbl and the pay item definition. calc fetches each id's inputs through
 * getCalItemData, runs the formulas and returns per-id results, logs and errors. The tests cover
 * reuse of the compiled calculator, failures that stay with their own id, and a result split
 * across proportioned sections.
 */
package kd.hr.hbp.business.service.formula.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.FormulaParseService;
import kd.hr.hbp.business.service.formula.FormulaTestData;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.ProportionRuleVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

class AbsHRMPCalcServiceTest {

    /** Plays the calculating application: item values come from its own store. */
    static class PayCalcService extends AbsHRMPCalcService {
        private final Map<String, Map<String, Object>> store;

        PayCalcService(Map<String, Map<String, Object>> store) {
            this.store = store;
        }

        /**
         * Left empty; the sections test fills the VO's proportion maps itself.
         */
        @Override
        public void handleCalProportion(CalAllParamVO paramVO) {
        }

        @Override
        public void getCalItemData(CalAllParamVO paramVO) {
            paramVO.getParamIdToParamMap().putAll(store);
        }
    }

    /**
     * Runnable code of PAY_FORMULA parsed as formula 21, set once before the tests.
     */
    private static String payCode;

    @BeforeAll
    static void parse() {
        FormulaTestData.saveFunction();
        DynamicObject formula = FormulaTestData.formula("pay formula", FormulaTestData.PAY_FORMULA, "pay", "num", false);
        new FormulaParseService().parseFormulaDy(formula, 21L, FormulaTestData.APP, FormulaTestData.treeNodes(),
                Collections.singletonList(FormulaTestData.resultItem()), null, false);
        payCode = formula.getString("executeexp");
    }

    private static CalAllParamVO paramVO() {
        CalAllParamVO paramVO = new CalAllParamVO();
        // The id 21 matches the id the code was parsed with, and the result log is keyed by it.
        paramVO.setFormulaVOList(Collections.singletonList(new FormulaVO("21", "pay formula", payCode)));
        // The runnable code calls dbl, so its source travels with the formulas.
        paramVO.setFunctionVOList(Collections.singletonList(new FunctionVO("dbl",
                "public BigDecimal dbl(BigDecimal v) { return v.multiply(new BigDecimal(\"2\")); }", null)));
        CalItemVO pay = new CalItemVO();
        pay.setId(1L);
        pay.setName("pay");
        pay.setUniqueCode("pay");
        pay.setDataType(DataTypeEnum.NUM);
        // The 20-digit data length is the limit the p4 case exceeds.
        pay.setDataLength(20);
        paramVO.getUniqueCodeCalItemMap().put("pay", pay);
        return paramVO;
    }

    private static Map<String, Object> inputs(int days, String base) {
        Map<String, Object> map = new HashMap<>();
        map.put("days", days);
        map.put("base", new BigDecimal(base));
        return map;
    }

    @Test
    void formulasCompileIntoOneCachedCalculator() throws Exception {
        PayCalcService service = new PayCalcService(new HashMap<>());
        CalAllParamVO paramVO = paramVO();
        // The first call builds the calculator, a second call with the same VO returns that
        // instance, and after clear drops it by its class name key a new one is built.
        FormulaParse first = service.createBizClassImpl(null, paramVO);
        assertSame(first, service.createBizClassImpl(null, paramVO));
        service.clear(first.getClassNameKey());
        assertNotSame(first, service.createBizClassImpl(null, paramVO));
    }

    @Test
    void calcGivesEachIdItsResultAndAFailingIdItsError() throws Exception {
        Map<String, Map<String, Object>> store = new HashMap<>();
        // 22 days takes the IF branch: 1000 doubled plus 100 gives 2100.
        store.put("p1", inputs(22, "1000"));
        // 10 days takes the ELSE branch: 1000 / 10 = 100.
        store.put("p2", inputs(10, "1000"));
        // 0 days takes the ELSE branch and divides by zero, so p3's record fails.
        store.put("p3", inputs(0, "1000"));
        // A 20-digit base doubled plus 100 gives 200000000000000000098, which has 21 digits.
        store.put("p4", inputs(22, "99999999999999999999"));
        List<String> ids = Arrays.asList("p1", "p2", "p3", "p4");
        CalAllParamVO paramVO = paramVO();
        paramVO.setOpenLog(true);
        // Each id gets its own CalResultDetailVO, so the failures of p3 and p4 leave p1 and p2
        // with results.
        Map<String, CalResultDetailVO> result = new PayCalcService(store).calc(paramVO, ids);

        assertEquals(0, new BigDecimal("2100").compareTo((BigDecimal) result.get("p1").getSumResultMap().get("pay").getCalResultValue()));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) result.get("p2").getSumResultMap().get("pay").getCalResultValue()));
        assertTrue(result.get("p1").getCalRecord().isSuccess());
        assertTrue(result.get("p1").getCalRecord().getResultLog().get("21").getResultJson().contains("2100"));
        assertFalse(result.get("p3").getCalRecord().isSuccess());
        assertTrue(result.get("p3").getCalRecord().getErrorMsg().contains("除数不能为零"));
        // The result is longer than the item's data length of 20.
        assertTrue(result.get("p4").getCalRecord().getErrorMsg().contains("超出了项目设置的数据长度“20”"),
                result.get("p4").getCalRecord().getErrorMsg());
    }

    /**
     * Parses exp under the given id and returns its runnable code; a prorating formula gets the
     * subsection result item part, others get pay.
     */
    private static String parse(long id, String exp, boolean prorate) {
        DynamicObject formula = FormulaTestData.formula("f" + id, exp, prorate ? "part" : "pay", "num", prorate);
        new FormulaParseService().parseFormulaDy(formula, id, FormulaTestData.APP, FormulaTestData.treeNodes(),
                Collections.singletonList(FormulaTestData.resultItem()), null, false);
        return formula.getString("executeexp");
    }

    @Test
    void sectionsTakeTheirProportionOfTheInput() throws Exception {
        CalAllParamVO paramVO = paramVO();
        // Formula 33 yields base, 1000 for p1, and the proportion formulas give days and the
        // constant 30 for each section.
        paramVO.setFormulaVOList(Collections.singletonList(new FormulaVO("33", "base pay", parse(33, "RESULT = #salary.base#", false))));
        paramVO.setProportionFormulaVOList(Arrays.asList(new FormulaVO("31", "days", parse(31, "RESULT = #salary.days#", true)),
                new FormulaVO("32", "month", parse(32, "RESULT = 30", true))));
        List<String> sections = Arrays.asList("s1", "s2");
        Map<String, List<String>> prorateSections = new HashMap<>();
        prorateSections.put("31", sections);
        prorateSections.put("32", sections);
        paramVO.getParamIdToConvertSectionMap().put("p1", prorateSections);
        Map<String, Map<String, Object>> sectionInputs = new HashMap<>();
        sectionInputs.put("s1", Collections.singletonMap("days", 12));
        sectionInputs.put("s2", Collections.singletonMap("days", 18));
        paramVO.getParamIdToSectionParamMap().put("p1", sectionInputs);
        Map<String, ProportionRuleVO> rules = new HashMap<>();
        // Each rule names formulas 31 and 32 at scale 2, half-up, and the expected results equal
        // 31's value over 32's: s1 12/30 = 0.40, s2 18/30 = 0.60.
        rules.put("s1", new ProportionRuleVO(31L, 32L, 2, RoundingMode.HALF_UP));
        rules.put("s2", new ProportionRuleVO(31L, 32L, 2, RoundingMode.HALF_UP));
        paramVO.getItemSectionProportionRuleMap().put("p1", Collections.singletonMap("pay", rules));
        paramVO.getItemSectionMap().put("p1", Collections.singletonMap("pay", sections));

        CalResultVO pay = new PayCalcService(Collections.singletonMap("p1", inputs(30, "1000")))
                .calc(paramVO, Collections.singletonList("p1")).get("p1").getSumResultMap().get("pay");

        // The whole stays 1000, split as 1000 x 0.40 = 400 for s1 and 1000 x 0.60 = 600 for s2.
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) pay.getCalResultValue()));
        assertEquals(2, pay.getItemSubResults().size());
        assertEquals(0, new BigDecimal("400").compareTo((BigDecimal) pay.getItemSubResults().get(0).getCalResultValue()));
        assertEquals(0, new BigDecimal("0.60").compareTo(pay.getItemSubResults().get(1).getProportion()));
    }
}
