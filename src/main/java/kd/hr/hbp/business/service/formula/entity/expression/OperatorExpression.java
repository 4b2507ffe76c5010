package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * An operator, a parenthesis, or an assignment once "=" is read as one.
 */
public class OperatorExpression extends Expression {

    public OperatorExpression(OriginalNode node) {
        super(node);
    }
}
