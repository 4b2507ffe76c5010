package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * One parsed piece of a formula statement, built on the node it was read from.
 */
public abstract class Expression {

    protected OriginalNode node;

    protected Expression() {
    }

    protected Expression(OriginalNode node) {
        this.node = node;
    }

    public OriginalNode getNode() {
        return node;
    }
}
