/*
 * Carries only the base OriginalNode; the NULL token needs no extra fields.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * The NULL literal.
 */
public class NullExpression extends Expression {

    public NullExpression(OriginalNode node) {
        super(node);
    }
}
