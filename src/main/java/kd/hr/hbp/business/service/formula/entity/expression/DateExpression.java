/*
 * No state of its own; the date text and position come from the base OriginalNode.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * A quoted date literal (yyyy-MM-dd).
 */
public class DateExpression extends Expression {

    public DateExpression(OriginalNode node) {
        super(node);
    }
}
