package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.InvokeMethodEnum;

/**
 * A method called on the value before it, such as .length.
 */
public class InvokeMethodExpression extends Expression {

    private final InvokeMethodEnum methodEnum;

    public InvokeMethodExpression(OriginalNode node, InvokeMethodEnum methodEnum) {
        super(node);
        this.methodEnum = methodEnum;
    }

    public InvokeMethodEnum getMethodEnum() {
        return methodEnum;
    }
}
