/*
 * Holds a data grade call: the grade definition, its argument expressions in call order, and the
 * return column picked among them. Arguments can only be appended through addParameter, because
 * the list has no setter.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * A data grade look-up with its argument expressions and the return column chosen.
 */
public class DataGradeExpression extends Expression {

    private DataGradeItem dataGradeItem;
    /**
     * Kept in the order addParameter is called; getParameter returns this live list.
     */
    private final List<Expression> parameter = new ArrayList<>(4);
    /**
     * Null until setResultExpression runs.
     */
    private DataGradeResultExpression resultExpression;

    public DataGradeExpression(OriginalNode node) {
        super(node);
    }

    public DataGradeItem getDataGradeItem() {
        return dataGradeItem;
    }

    public void setDataGradeItem(DataGradeItem dataGradeItem) {
        this.dataGradeItem = dataGradeItem;
    }

    public void addParameter(Expression expression) {
        parameter.add(expression);
    }

    public List<Expression> getParameter() {
        return parameter;
    }

    public DataGradeResultExpression getResultExpression() {
        return resultExpression;
    }

    public void setResultExpression(DataGradeResultExpression resultExpression) {
        this.resultExpression = resultExpression;
    }
}
