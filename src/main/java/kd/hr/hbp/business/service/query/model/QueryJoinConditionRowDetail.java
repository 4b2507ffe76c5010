package kd.hr.hbp.business.service.query.model;

import kd.bos.entity.mulentities.QSConditionRow;
import kd.hr.hbp.business.service.complexobj.model.AbstractJoinConditionRowDetail;

/**
 * One condition row of a query-entity join with the tables its two sides live in.
 */
public class QueryJoinConditionRowDetail extends AbstractJoinConditionRowDetail<QSConditionRow, QueryJoinFieldDetail> {

    public QueryJoinConditionRowDetail(QSConditionRow conditionRow) {
        super(conditionRow);
    }
}
