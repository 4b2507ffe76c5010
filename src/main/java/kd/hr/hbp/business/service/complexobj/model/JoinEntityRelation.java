package kd.hr.hbp.business.service.complexobj.model;

import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/**
 * A complex-object join relation with the analysed rows of its condition.
 */
public class JoinEntityRelation extends AbstractJoinEntityRelation<HRComplexObjJoinRelation, JoinConditionRowDetail> {

    public JoinEntityRelation(HRComplexObjJoinRelation joinRelation) {
        super(joinRelation);
    }
}
