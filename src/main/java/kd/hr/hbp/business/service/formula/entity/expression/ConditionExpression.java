/*
 * Groups formula tokens under a control-flow keyword. The keyword node is the base node, and the
 * tokens after it are appended in order through addExpression. The keyword kind and a result flag
 * are set separately. Nested blocks go in a child list that a caller can replace whole.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;

/**
 * A condition keyword with the nodes that follow it, or (with a null node) a run of plain nodes.
 * THEN and ELSE blocks hold their nested conditions as children.
 */
public class ConditionExpression extends Expression {

    /**
     * Final, and returned live by getExpressions, so callers change this same list; the capacity
     * of 10 only sizes the backing array.
     */
    private final List<OriginalNode> expressions = new ArrayList<>(10);
    private ConditionEnum conditionEnum;
    /**
     * Starts as FALSE, so a block counts as non-result until setIsResult changes it.
     */
    private Boolean isResult = Boolean.FALSE;
    private List<ConditionExpression> childConditionExpressions = new ArrayList<>(4);

    public ConditionExpression(OriginalNode node) {
        super(node);
    }

    public List<OriginalNode> getExpressions() {
        return expressions;
    }

    public void addExpression(OriginalNode node) {
        expressions.add(node);
    }

    public ConditionEnum getConditionEnum() {
        return conditionEnum;
    }

    public void setConditionEnum(ConditionEnum conditionEnum) {
        this.conditionEnum = conditionEnum;
    }

    public Boolean getIsResult() {
        return isResult;
    }

    public void setIsResult(Boolean isResult) {
        this.isResult = isResult;
    }

    public List<ConditionExpression> getChildConditionExpressions() {
        return childConditionExpressions;
    }

    public void setChildConditionExpressions(List<ConditionExpression> childConditionExpressions) {
        this.childConditionExpressions = childConditionExpressions;
    }
}
