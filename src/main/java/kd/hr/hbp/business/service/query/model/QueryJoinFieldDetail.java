package kd.hr.hbp.business.service.query.model;

import kd.hr.hbp.business.service.complexobj.model.AbstractJoinFieldDetail;
import kd.hr.hbp.business.service.query.ksql.QueryField;

/**
 * Where one side of a query-entity join condition is stored.
 */
public class QueryJoinFieldDetail extends AbstractJoinFieldDetail<QueryField> {
}
