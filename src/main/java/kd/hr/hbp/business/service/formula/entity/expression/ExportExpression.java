package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * The export statement with the items whose values are recorded in the results.
 */
public class ExportExpression extends Expression {

    private final List<Expression> exportItems = new ArrayList<>(4);

    public ExportExpression(OriginalNode node) {
        super(node);
    }

    public List<Expression> getExportItems() {
        return exportItems;
    }
}
