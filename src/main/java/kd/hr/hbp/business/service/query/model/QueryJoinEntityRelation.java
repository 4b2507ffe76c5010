package kd.hr.hbp.business.service.query.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.mulentities.QuerySourceJoinRelation;

/**
 * The analysis of one join of a query entity: a detail per condition row, and whether the join
 * can be made at all.
 */
public class QueryJoinEntityRelation {
    private final QuerySourceJoinRelation joinRelation;

    private List<QueryJoinConditionRowDetail> joinRowList = new ArrayList<>();

    private boolean joinAble;

    public QueryJoinEntityRelation(QuerySourceJoinRelation joinRelation) {
        this.joinRelation = joinRelation;
    }

    public QuerySourceJoinRelation getJoinRelation() {
        return joinRelation;
    }

    public List<QueryJoinConditionRowDetail> getJoinRowList() {
        return joinRowList;
    }

    public void setJoinRowList(List<QueryJoinConditionRowDetail> joinRowList) {
        this.joinRowList = joinRowList;
    }

    public boolean isJoinAble() {
        return joinAble;
    }

    public void setJoinAble(boolean joinAble) {
        this.joinAble = joinAble;
    }
}
