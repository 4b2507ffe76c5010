package kd.hr.hbp.business.service.complexobj.model;

/**
 * A join condition row with the storage of its two fields. joinNum: 1 main table, 2 entry,
 * 3 subentry, 4 split table, 9 right side is a value; it stays 0 when not set.
 *
 * @param <R> the condition row
 * @param <D> the field detail
 */
public abstract class AbstractJoinConditionRowDetail<R, D extends AbstractJoinFieldDetail<?>> {

    private final R conditionRow;

    private D leftField;

    private D rightField;

    private boolean canJoin;

    private int joinNum;

    protected AbstractJoinConditionRowDetail(R conditionRow) {
        this.conditionRow = conditionRow;
    }

    public R getConditionRow() {
        return conditionRow;
    }

    public D getLeftField() {
        return leftField;
    }

    public void setLeftField(D leftField) {
        this.leftField = leftField;
    }

    public D getRightField() {
        return rightField;
    }

    public void setRightField(D rightField) {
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
