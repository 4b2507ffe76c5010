/*
 * Drives FormulaParseService on PAY_FORMULA and on broken variants of it. parseFormulaDy writes
 * the runnable code, unique-code text and dependency lists into the formula object. parseFormula
 * resolves the same references from maps held in a form view's page cache. Syntax faults surface
 * as KDBizException whose message starts with the row and column of the fault in the formula text.
 * The stored function dbl is saved once for the class, before any parse, and two static helpers
 * that resolve quoted literals are called directly.
 */
package kd.hr.hbp.business.service.formula;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.SelectItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.StrExpression;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

class FormulaParseServiceTest {

    @BeforeAll
    static void setUp() {
        FormulaTestData.saveFunction();
    }

    /**
     * Parses exp under formula id 11 with the shared tree items and the pay result item and
     * returns the filled formula; a parse fault is thrown, not returned.
     */
    private DynamicObject parseDy(String exp) {
        DynamicObject formula = FormulaTestData.formula("pay formula", exp, "pay", "num", false);
        return new FormulaParseService().parseFormulaDy(formula, 11L, FormulaTestData.APP, FormulaTestData.treeNodes(),
                Collections.singletonList(FormulaTestData.resultItem()), null, false);
    }

    @Test
    void parseFormulaDyFillsCodeAndDependencies() {
        DynamicObject formula = parseDy(FormulaTestData.PAY_FORMULA);
        // The #func.double# call becomes the function key dbl, and #salary.base# becomes its
        // unique code base in the runnable code.
        assertTrue(formula.getString("executeexp").contains("dbl(base)"));
        // Only base is listed here because it is the one item passed as a function argument; the
        // full dependency list also holds days.
        assertEquals("base", formula.getString("dependentcalitemforfunc"));
        assertEquals("days,base", formula.getString("dependentcalitem"));
        assertEquals("FN_DBL", formula.getString("dependentfunc"));
        // The unique-code text puts each reference's unique code between hash marks, with spaces
        // around the parentheses.
        assertTrue(formula.getString("uniquecodeexp").contains("#FN_DBL# ( #base# )"));
        // The result item's lower-case data type num comes back as NUM.
        assertEquals("NUM", formula.getString("resultitemdatatype"));
        assertFalse(formula.getBoolean("isdraft"));
    }

    @Test
    void syntaxErrorNamesLineAndColumn() {
        KDBizException ex = assertThrows(KDBizException.class,
                () -> parseDy("IF #salary.days# > 20 THEN\n    RESULT = #salary.base# + + 1\nENDIF"));
        assertTrue(ex.getMessage().startsWith("第2行，第30列"), ex.getMessage());
        // EXIT with an expression inside the IF is reported at its keyword, column 5, right after
        // the four-space indent.
        ex = assertThrows(KDBizException.class,
                () -> parseDy("IF #salary.days# > 20 THEN\n    EXIT 1 + 2\nENDIF\nRESULT = #salary.base#"));
        assertTrue(ex.getMessage().startsWith("第2行，第5列，“EXIT”表达式"), ex.getMessage());
    }

    @Test
    void surplusEndKeywordAfterAPlainStatementIsReported() {
        // The preemptive 10 second timeout makes a parse that never returns on the stray keyword
        // fail this test instead of stalling the run.
        KDBizException ex = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(KDBizException.class,
                () -> parseDy("IF #salary.days# > 20 THEN\n    RESULT = #salary.base#\nENDIF\nRESULT = #salary.days#\nENDIF")));
        // The IF closes on row 3 and row 4 is a plain statement, so the ENDIF at row 5, column 1
        // has no open block.
        assertTrue(ex.getMessage().startsWith("第5行，第1列，出现多余的关键词“ENDIF”"), ex.getMessage());
    }

    @Test
    void parseFormulaReadsItemsFromThePageCache() {
        DynamicObject formula = FormulaTestData.formula("pay formula", FormulaTestData.PAY_FORMULA, "pay", "num", false);
        // The page cache holds JSON under four keys: calculation items keyed #salary.<name>#,
        // functions keyed #func.<name>#, result items keyed the same way, and the list of item
        // categories.
        Map<String, String> cache = new HashMap<>();
        Map<String, Object> calItems = new HashMap<>();
        FormulaTestData.treeNodes().forEach(item -> calItems.put("#salary." + item.getName() + "#", item));
        cache.put("formula_cal_item_map_cache_key", JSON.toJSONString(calItems));
        FunctionItem dbl = new FunctionItem();
        dbl.setName("double");
        dbl.setItemCategory("func");
        dbl.setUniqueCode("FN_DBL");
        dbl.setFunkey("dbl");
        dbl.setReturnDataType(DataTypeEnum.NUM);
        // dbl takes one NUM parameter, matching the single #salary.base# argument in PAY_FORMULA.
        dbl.setParams(Collections.singletonList(new ParamItem("p0", DataTypeEnum.NUM)));
        cache.put("formula_fuc_map_cache_key", JSON.toJSONString(Collections.singletonMap("#func.double#", dbl)));
        cache.put("formula_result_item_map_cache_key",
                JSON.toJSONString(Collections.singletonMap("#salary.pay#", FormulaTestData.resultItem())));
        cache.put("formula_item_category_set_cache_key", JSON.toJSONString(Arrays.asList("salary", "func")));
        // The result item control carries the formula's resultitem property; the proxied view
        // returns it for getControl("resultitem").
        BasedataEdit control = new BasedataEdit();
        control.setProperty(formula.getDataEntityType().getProperties().get("resultitem"));

        FormulaInfo info = new FormulaParseService().parseFormula(formula, 12L, view(control, cache));

        assertTrue(info.getExecuteCode().contains("dbl(base)"), info.getExecuteCode());
        assertTrue(info.getUniqueKeyCode().contains("RESULT = #FN_DBL# ( #base# ) + 100"), info.getUniqueKeyCode());
        assertEquals(Collections.singleton("FN_DBL"), info.getFcUniqueCodeSet());
        assertEquals(Collections.singleton("base"), info.getCalForFuncUniqueCodeKeyMap().keySet());
        assertTrue(info.getCalUniqueCodeKeyMap().keySet().containsAll(Arrays.asList("base", "days")));
    }

    @Test
    void quotedLiteralsResolveToBaseDataEnumItemsOrStrings() {
        // Saving the grade gives it a primary key, and the base data literal is expected to
        // resolve to that key as text.
        DynamicObject grade = save("hbp_testgrade", null, "number", "G1", "name", "Grade one");
        CalItem gradeItem = FormulaTestData.calItem("grade", "grade", DataTypeEnum.BASE);
        gradeItem.setItemType(CalItemTypeEnum.BASE_DATA);
        gradeItem.setEntityNumber("hbp_testgrade");
        // With number,name as property fields, a literal written as number_name, here G1_Grade
        // one, picks the grade with number G1 and name Grade one.
        gradeItem.setPropertyField("number,name");
        // The enum item is expected to accept both a display name, Senior for value A, and a raw
        // value such as B.
        CalItem levelItem = FormulaTestData.calItem("level", "level", DataTypeEnum.TEXT);
        levelItem.setItemType(CalItemTypeEnum.ENUM);
        levelItem.setEntityNumber("hbp_testgrade");
        levelItem.setPropertyField("level");

        Expression baseData = FormulaParseService.getBaseDataOrStrExpression(node("\"G1_Grade one\""), gradeItem);
        Expression byName = FormulaParseService.getEnumOrStrExpression(node("\"Senior\""), levelItem);
        Expression byValue = FormulaParseService.getEnumOrStrExpression(node("\"B\""), levelItem);

        assertEquals(String.valueOf(grade.getPkValue()), ((SelectItemExpression) baseData).getSelectItem().getValue());
        assertEquals("A", ((SelectItemExpression) byName).getSelectItem().getValue());
        assertEquals("B", ((SelectItemExpression) byValue).getSelectItem().getValue());
        // An unmatched base data literal falls back to a plain string expression, whereas an
        // unmatched enum literal such as C throws KDBizException.
        assertTrue(FormulaParseService.getBaseDataOrStrExpression(node("\"G9_None\""), gradeItem) instanceof StrExpression);
        assertThrows(KDBizException.class, () -> FormulaParseService.getEnumOrStrExpression(node("\"C\""), levelItem));
    }

    /**
     * Wraps the literal text, quotes included, as a parse node for the two literal resolvers.
     */
    private static OriginalNode node(String text) {
        return new OriginalNode(text, 0, 0, false);
    }

    /**
     * Any other method, and getControl with any other key, answers null; a proxied method
     * returning a primitive would throw on that null.
     */
    private static IFormView view(Control control, Map<String, String> cache) {
        // get and put go to the given map, so anything the parser stores is seen by its later
        // reads.
        IPageCache pageCache = new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
        // Only the two calls the parser makes are answered; the view is a proxy of the platform interface.
        return (IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(), new Class<?>[] {IFormView.class},
                (proxy, method, args) -> "getControl".equals(method.getName()) && "resultitem".equals(args[0]) ? control
                        : "getPageCache".equals(method.getName()) ? pageCache : null);
    }
}
