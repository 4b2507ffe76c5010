/*
 * Pairs the token naming a data grade return column with the ReturnItem it resolved to; both are
 * fixed at construction.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.item.ReturnItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * The return column named among a data grade's arguments.
 */
public class DataGradeResultExpression extends Expression {

    /**
     * Carries the chosen column's key and data type.
     */
    private final ReturnItem returnItem;

    public DataGradeResultExpression(OriginalNode node, ReturnItem returnItem) {
        super(node);
        this.returnItem = returnItem;
    }

    public ReturnItem getReturnItem() {
        return returnItem;
    }
}
