/*
 * Queries the hbp_formulafunc entity with equality filters built from the non-empty arguments and
 * maps each row to a FunctionItem. The number column serves as both function key and define, and a
 * missing return type becomes OBJECT. Parameters come from a comma-separated list of type names
 * and are named p0, p1 and so on by position. The items come back as TreeNodeItems inside an
 * Optional.
 */
package kd.hr.hbp.business.service.formula.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Reads the stored user-defined functions (entity hbp_formulafunc) a formula may call.
 */
public class FormulaDataServiceHelper {

    private static final String FUNCTION_ENTITY = "hbp_formulafunc";
    /**
     * Exactly the columns that toFunctionItem reads, plus id and bizapp.
     */
    private static final String FUNCTION_FIELDS =
            "id,number,name,itemcategory,uniquecode,funcexp,returntype,paramtypes,importpackages,bizapp";

    private FormulaDataServiceHelper() {
    }

    /**
     * The functions of the application (all when bizAppNumber is empty), optionally narrowed by
     * category and by name; empty when none are stored.
     */
    public static Optional<List<TreeNodeItem>> getFuncList(String bizAppNumber, String itemCategory, String name) {
        // A filter is added only for a non-empty argument, so with all three empty every stored
        // function is returned.
        List<QFilter> filters = new ArrayList<>(3);
        if (HRStringUtils.isNotEmpty(bizAppNumber)) {
            filters.add(new QFilter("bizapp", "=", bizAppNumber));
        }
        if (HRStringUtils.isNotEmpty(itemCategory)) {
            filters.add(new QFilter("itemcategory", "=", itemCategory));
        }
        if (HRStringUtils.isNotEmpty(name)) {
            filters.add(new QFilter("name", "=", name));
        }
        DynamicObject[] rows = new HRBaseServiceHelper(FUNCTION_ENTITY)
                .queryOriginalArray(FUNCTION_FIELDS, filters.toArray(new QFilter[0]));
        // A null or empty result gives Optional.empty, so a present Optional never holds an empty
        // list.
        if (rows == null || rows.length == 0) {
            return Optional.empty();
        }
        List<TreeNodeItem> items = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            items.add(toFunctionItem(row));
        }
        return Optional.of(items);
    }

    private static FunctionItem toFunctionItem(DynamicObject row) {
        FunctionItem item = new FunctionItem();
        item.setId(String.valueOf(row.getPkValue()));
        item.setFunkey(row.getString("number"));
        item.setDefine(row.getString("number"));
        item.setName(row.getString("name"));
        item.setItemCategory(row.getString("itemcategory"));
        item.setUniqueCode(row.getString("uniquecode"));
        item.setFuncexp(row.getString("funcexp"));
        DataTypeEnum returnType = DataTypeEnum.getDataType(row.getString("returntype"));
        // An empty or unknown return type name falls back to OBJECT.
        item.setReturnDataType(returnType == null ? DataTypeEnum.OBJECT : returnType);
        List<ParamItem> params = new ArrayList<>(4);
        String paramTypes = row.getString("paramtypes");
        if (HRStringUtils.isNotEmpty(paramTypes)) {
            int index = 0;
            // Parameter names follow position, for example "num,text" gives p0 and p1. Pieces are
            // not trimmed, so a space after a comma stays part of the type name passed to
            // getDataType.
            for (String type : paramTypes.split(",")) {
                params.add(new ParamItem("p" + index++, DataTypeEnum.getDataType(type)));
            }
        }
        item.setParams(params);
        String packages = row.getString("importpackages");
        if (HRStringUtils.isNotEmpty(packages)) {
            // The entries are not trimmed. When the column is empty the setter is not called and
            // the item keeps its own default.
            item.setImportPackages(new ArrayList<>(Arrays.asList(packages.split(","))));
        }
        return item;
    }
}
