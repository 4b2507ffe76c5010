package kd.hr.hbp.business.service.query.model;

import kd.bos.entity.mulentities.QSConditionRow;

/**
 * One condition row of a join with the tables its two sides live in. joinNum is 1 for main
 * tables, 2 with an entry, 3 with a sub-entry, 4 with a split or multi-language table and 9 when
 * the right side is a value; it stays 0 when not set.
 */
public class QueryJoinConditionRowDetail {
    private final QSConditionRow conditionRow;

    private QueryJoinFieldDetail leftField;

    private QueryJoinFieldDetail rightField;

    private boolean canJoin;

    private int joinNum;

    public QueryJoinConditionRowDetail(QSConditionRow conditionRow) {
        this.conditionRow = conditionRow;
    }

    public QSConditionRow getConditionRow() {
        return conditionRow;
    }

    public QueryJoinFieldDetail getLeftField() {
        return leftField;
    }

    public void setLeftField(QueryJoinFieldDetail leftField) {
        this.leftField = leftField;
    }

    public QueryJoinFieldDetail getRightField() {
        return rightField;
    }

    public void setRightField(QueryJoinFieldDetail rightField) {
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
