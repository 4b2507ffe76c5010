/*
 * Represents a call to a user-defined function. The FunctionItem is attached after construction
 * and arguments are appended one at a time, so the item stays null and the argument list stays
 * empty until they are set.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * A call of a user-defined function with its argument expressions.
 */
public class FunExpression extends Expression {

    private FunctionItem functionItem;
    /**
     * Final list returned live by getParameter; arguments keep the order in which addParameter
     * received them.
     */
    private final List<Expression> parameter = new ArrayList<>(4);

    public FunExpression(OriginalNode node) {
        super(node);
    }

    public FunctionItem getFunctionItem() {
        return functionItem;
    }

    public void setFunctionItem(FunctionItem functionItem) {
        this.functionItem = functionItem;
    }

    public void addParameter(Expression expression) {
        parameter.add(expression);
    }

    public List<Expression> getParameter() {
        return parameter;
    }
}
