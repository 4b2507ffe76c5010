package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * A run of two or more expressions forming one statement or one argument, in source order.
 */
public class CalExpression extends Expression {

    private List<Expression> parameter = new ArrayList<>(4);

    public CalExpression() {
        super();
    }

    public List<Expression> getParameter() {
        return parameter;
    }

    public void setParameter(List<Expression> parameter) {
        this.parameter = parameter;
    }

    @Override
    public OriginalNode getNode() {
        return parameter.isEmpty() ? null : parameter.get(0).getNode();
    }
}
