/*
 * Only the base OriginalNode is kept; the decimal text is not parsed here.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * A decimal literal.
 */
public class NumExpression extends Expression {

    public NumExpression(OriginalNode node) {
        super(node);
    }
}
