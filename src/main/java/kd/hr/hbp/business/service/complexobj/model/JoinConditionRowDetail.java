package kd.hr.hbp.business.service.complexobj.model;

import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;

/**
 * A complex-object join condition row with the storage of its two fields.
 */
public class JoinConditionRowDetail extends AbstractJoinConditionRowDetail<HRComplexObjConditionRow, JoinFieldDetail> {

    public JoinConditionRowDetail(HRComplexObjConditionRow conditionRow) {
        super(conditionRow);
    }
}
