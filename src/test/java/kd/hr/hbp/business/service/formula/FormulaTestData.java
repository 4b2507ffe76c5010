/*
 * Builds the fixtures the formula tests share: the stored function dbl, the salary calculation
 * items base and days, the result item pay, and unsaved formula objects whose result item is a
 * separate dynamic object. Parsing resolves PAY_FORMULA's references against these items. Their
 * names, category and unique codes must therefore stay in step with the formula text.
 */
package kd.hr.hbp.business.service.formula;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.domain.repository.HisRestTestData;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * Items, a stored function and formula objects shared by the formula tests, as the host
 * application would supply them.
 */
public final class FormulaTestData {

    /**
     * The business app passed to the parser, and the bizapp stored on dbl.
     */
    public static final String APP = "testapp";

    /** Pays double base plus 100 for more than 20 days, else base per day. */
    public static final String PAY_FORMULA = "// monthly pay\n"
            + "IF #salary.days# > 20 THEN\n"
            + "    RESULT = #func.double#(#salary.base#) + 100\n"
            + "ELSE\n"
            + "    RESULT = #salary.base# / #salary.days#\n"
            + "ENDIF";

    private FormulaTestData() {
    }

    /** Saves (or saves again, under the same id) the function dbl of the app. */
    public static void saveFunction() {
        // number dbl and unique code FN_DBL are what parsed code and dependency lists show, and
        // funcexp holds the method source itself.
        HisRestTestData.save("hbp_formulafunc", 1L, "number", "dbl", "name", "double", "itemcategory", "func",
                "uniquecode", "FN_DBL",
                "funcexp", "public BigDecimal dbl(BigDecimal v) { return v.multiply(new BigDecimal(\"2\")); }",
                "returntype", "num", "paramtypes", "num", "bizapp", APP);
    }

    /**
     * The category is always salary, so each item is referenced as #salary.<name>#; callers change
     * the item type afterwards when they need base data or enum items.
     */
    public static CalItem calItem(String name, String uniqueCode, DataTypeEnum type) {
        CalItem item = new CalItem();
        item.setName(name);
        item.setItemCategory("salary");
        item.setUniqueCode(uniqueCode);
        item.setDataType(type);
        item.setItemType(CalItemTypeEnum.COMMON);
        return item;
    }

    /**
     * A new list on each call, holding NUM base and INT days, the two items PAY_FORMULA reads.
     */
    public static List<TreeNodeItem> treeNodes() {
        List<TreeNodeItem> items = new ArrayList<>();
        items.add(calItem("base", "base", DataTypeEnum.NUM));
        items.add(calItem("days", "days", DataTypeEnum.INT));
        return items;
    }

    public static ResultItem resultItem() {
        ResultItem item = new ResultItem();
        item.setName("pay");
        item.setItemCategory("salary");
        item.setUniqueCode("pay");
        item.setDataType(DataTypeEnum.NUM);
        return item;
    }

    /**
     * dataType is stored as given, for example num, and subsection becomes the string 1 or 0; data
     * length 20 and scale 2 are fixed. Neither object is saved, and parsing writes its results
     * into the returned formula.
     */
    public static DynamicObject formula(String name, String originalExp, String resultCode, String dataType,
                                        boolean subsection) {
        DynamicObject resultItem = BusinessDataServiceHelper.newDynamicObject("hbp_testresultitem");
        resultItem.set("name", resultCode);
        resultItem.set("itemcategory", "salary");
        resultItem.set("uniquecode", resultCode);
        resultItem.set("datatype", dataType);
        resultItem.set("issubsectionitem", subsection ? "1" : "0");
        resultItem.set("datalength", 20);
        resultItem.set("scale", 2);
        DynamicObject formula = BusinessDataServiceHelper.newDynamicObject("hbp_testformula");
        formula.set("name", name);
        formula.set("originalexp", originalExp);
        formula.set("resultitem", resultItem);
        return formula;
    }
}
