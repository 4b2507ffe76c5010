/*
 * Adds no state of its own: the literal's text and position come from the OriginalNode passed to
 * the base Expression.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * A TRUE or FALSE literal.
 */
public class BooleanExpression extends Expression {

    public BooleanExpression(OriginalNode node) {
        super(node);
    }
}
