package kd.hr.hbp.business.service.complexobj.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A join relation with the analysed rows of its condition and whether it can be joined directly.
 *
 * @param <J> the join relation
 * @param <C> the condition row detail
 */
public abstract class AbstractJoinEntityRelation<J, C extends AbstractJoinConditionRowDetail<?, ?>> {

    private final J joinRelation;

    private List<C> joinRowList = new ArrayList<>();

    private boolean joinAble;

    protected AbstractJoinEntityRelation(J joinRelation) {
        this.joinRelation = joinRelation;
    }

    public J getJoinRelation() {
        return joinRelation;
    }

    public List<C> getJoinRowList() {
        return joinRowList;
    }

    public void setJoinRowList(List<C> joinRowList) {
        this.joinRowList = joinRowList;
    }

    public boolean isJoinAble() {
        return joinAble;
    }

    public void setJoinAble(boolean joinAble) {
        this.joinAble = joinAble;
    }
}
