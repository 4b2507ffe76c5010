/*
 * Describes a user-defined function offered in the tree: the method name, its Java source, its
 * parameters, its return type and the packages that source imports. Every field is a mutable bean
 * property with a getter and a setter.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * A user-defined function: funcexp is the Java source of its method, named funkey.
 */
public class FunctionItem extends TreeNodeItem {

    private static final long serialVersionUID = 1L;

    private String funkey;
    private String define;
    private String funcexp;
    /**
     * Defaults to OBJECT, so a function whose return type is never set is typed as a generic
     * object.
     */
    private DataTypeEnum returnDataType = DataTypeEnum.OBJECT;
    private List<ParamItem> params = new ArrayList<>(4);
    /**
     * Declared as a Collection rather than a List, so setImportPackages accepts any collection,
     * including a set that drops duplicates.
     */
    private Collection<String> importPackages = new ArrayList<>(2);

    public String getFunkey() {
        return funkey;
    }

    public void setFunkey(String funkey) {
        this.funkey = funkey;
    }

    public String getDefine() {
        return define;
    }

    public void setDefine(String define) {
        this.define = define;
    }

    public String getFuncexp() {
        return funcexp;
    }

    public void setFuncexp(String funcexp) {
        this.funcexp = funcexp;
    }

    public DataTypeEnum getReturnDataType() {
        return returnDataType;
    }

    public void setReturnDataType(DataTypeEnum returnDataType) {
        this.returnDataType = returnDataType;
    }

    public List<ParamItem> getParams() {
        return params;
    }

    public void setParams(List<ParamItem> params) {
        this.params = params;
    }

    public Collection<String> getImportPackages() {
        return importPackages;
    }

    public void setImportPackages(Collection<String> importPackages) {
        this.importPackages = importPackages;
    }
}
