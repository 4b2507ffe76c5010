package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * The keyword that ends the current formula block.
 */
public class ExitExpression extends Expression {

    public ExitExpression(OriginalNode node) {
        super(node);
    }
}
