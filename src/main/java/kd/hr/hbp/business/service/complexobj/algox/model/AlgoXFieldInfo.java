/*
 * Pairs a complex-object field with its AlgoX column alias. Both are fixed at construction, and
 * getAlias and getFullPath pass through to the wrapped field.
 */
package kd.hr.hbp.business.service.complexobj.algox.model;

import java.io.Serializable;

import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * A complex-object field with the column alias it has in AlgoX rows.
 */
public class AlgoXFieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Must not be null for getAlias and getFullPath, which call through it unchecked.
     */
    private final HRComplexObjFieldInfo fieldInfo;

    private final String algoXAlias;

    public AlgoXFieldInfo(HRComplexObjFieldInfo fieldInfo, String algoXAlias) {
        this.fieldInfo = fieldInfo;
        this.algoXAlias = algoXAlias;
    }

    public HRComplexObjFieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public String getAlgoXAlias() {
        return algoXAlias;
    }

    /**
     * The field's own alias, which differs from algoXAlias when the constructor is given a
     * converted name.
     */
    public String getAlias() {
        return fieldInfo.getAlias();
    }

    public String getFullPath() {
        return fieldInfo.getFullPath();
    }
}
