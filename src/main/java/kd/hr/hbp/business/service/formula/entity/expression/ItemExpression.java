package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * A calculation item read (or, before "=", assigned) in a statement.
 */
public class ItemExpression extends AssExpression {

    public ItemExpression(OriginalNode node) {
        super(node);
    }
}
