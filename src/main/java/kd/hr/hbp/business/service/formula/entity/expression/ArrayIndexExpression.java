package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * An array index such as [0] after an array value.
 */
public class ArrayIndexExpression extends Expression {

    public ArrayIndexExpression(OriginalNode node) {
        super(node);
    }
}
