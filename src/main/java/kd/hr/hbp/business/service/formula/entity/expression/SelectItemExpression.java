package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * A quoted literal resolved to a base-data row or an enum option.
 */
public class SelectItemExpression extends Expression {

    private final SelectItem selectItem;

    public SelectItemExpression(OriginalNode node, SelectItem selectItem) {
        super(node);
        this.selectItem = selectItem;
    }

    public SelectItem getSelectItem() {
        return selectItem;
    }
}
