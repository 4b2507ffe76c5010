/*
 * A serializable bean that can be built empty and filled through its setters, or filled in one
 * constructor call.
 */
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;

/**
 * One row of a join condition: left field, right field or value, and whether the right item is a
 * field.
 */
public class HRComplexObjConditionRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private String leftItem;

    private String rightItem;

    /**
     * True means rightItem names a field, and false means it is a value. It defaults to false, so
     * a row built with the empty constructor treats rightItem as a value.
     */
    private boolean rightFieldItem;

    public HRComplexObjConditionRow() {
    }

    public HRComplexObjConditionRow(String leftItem, String rightItem, boolean rightFieldItem) {
        this.leftItem = leftItem;
        this.rightItem = rightItem;
        this.rightFieldItem = rightFieldItem;
    }

    public String getLeftItem() {
        return leftItem;
    }

    public void setLeftItem(String leftItem) {
        this.leftItem = leftItem;
    }

    public String getRightItem() {
        return rightItem;
    }

    public void setRightItem(String rightItem) {
        this.rightItem = rightItem;
    }

    public boolean isRightFieldItem() {
        return rightFieldItem;
    }

    public void setRightFieldItem(boolean rightFieldItem) {
        this.rightFieldItem = rightFieldItem;
    }
}
