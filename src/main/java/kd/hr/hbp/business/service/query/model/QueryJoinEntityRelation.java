package kd.hr.hbp.business.service.query.model;

import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.hr.hbp.business.service.complexobj.model.AbstractJoinEntityRelation;

/**
 * The analysis of one join of a query entity: a detail per condition row, and whether the join
 * can be made at all.
 */
public class QueryJoinEntityRelation
    extends AbstractJoinEntityRelation<QuerySourceJoinRelation, QueryJoinConditionRowDetail> {

    public QueryJoinEntityRelation(QuerySourceJoinRelation joinRelation) {
        super(joinRelation);
    }
}
