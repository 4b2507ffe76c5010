package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * A quoted date-time literal (yyyy-MM-dd HH:mm:ss).
 */
public class DateTimeExpression extends Expression {

    public DateTimeExpression(OriginalNode node) {
        super(node);
    }
}
