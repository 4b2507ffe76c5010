/*
 * No state of its own; the integer text and position sit in the base OriginalNode.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * An integer literal.
 */
public class IntExpression extends Expression {

    public IntExpression(OriginalNode node) {
        super(node);
    }
}
