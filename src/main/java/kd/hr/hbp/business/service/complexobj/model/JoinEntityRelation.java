package kd.hr.hbp.business.service.complexobj.model;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/**
 * A join relation with the analysed rows of its condition and whether it can be joined directly.
 */
public class JoinEntityRelation {

    private final HRComplexObjJoinRelation joinRelation;

    private List<JoinConditionRowDetail> joinRowList = new ArrayList<>();

    private boolean joinAble;

    public JoinEntityRelation(HRComplexObjJoinRelation joinRelation) {
        this.joinRelation = joinRelation;
    }

    public HRComplexObjJoinRelation getJoinRelation() {
        return joinRelation;
    }

    public List<JoinConditionRowDetail> getJoinRowList() {
        return joinRowList;
    }

    public void setJoinRowList(List<JoinConditionRowDetail> joinRowList) {
        this.joinRowList = joinRowList;
    }

    public boolean isJoinAble() {
        return joinAble;
    }

    public void setJoinAble(boolean joinAble) {
        this.joinAble = joinAble;
    }
}
