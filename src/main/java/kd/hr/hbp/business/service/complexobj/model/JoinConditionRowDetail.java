package kd.hr.hbp.business.service.complexobj.model;

import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;

/**
 * A join condition row with the storage of its two fields. joinNum: 1 main table, 2 entry,
 * 3 subentry, 4 split table, 9 right side is a value.
 */
public class JoinConditionRowDetail {

    private final HRComplexObjConditionRow conditionRow;

    private JoinFieldDetail leftField;

    private JoinFieldDetail rightField;

    private boolean canJoin;

    private int joinNum;

    public JoinConditionRowDetail(HRComplexObjConditionRow conditionRow) {
        this.conditionRow = conditionRow;
    }

    public HRComplexObjConditionRow getConditionRow() {
        return conditionRow;
    }

    public JoinFieldDetail getLeftField() {
        return leftField;
    }

    public void setLeftField(JoinFieldDetail leftField) {
        this.leftField = leftField;
    }

    public JoinFieldDetail getRightField() {
        return rightField;
    }

    public void setRightField(JoinFieldDetail rightField) {
        this.rightField = rightField;
    }

    public boolean isCanJoin() {
        return canJoin;
    }

    public void setCanJoin(boolean canJoin) {
        this.canJoin = canJoin;
    }

    public int getJoinNum() {
        return joinNum;
    }

    public void setJoinNum(int joinNum) {
        this.joinNum = joinNum;
    }
}
