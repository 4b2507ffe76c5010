/*
 * Keeps just the base OriginalNode, whose text holds the quoted literal.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * A quoted string literal.
 */
public class StrExpression extends Expression {

    public StrExpression(OriginalNode node) {
        super(node);
    }
}
