package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * A value that can be assigned: a custom item or a temporary variable (and, through
 * ItemExpression, a calculation item). Typed RESULT when it stands right after the result keyword.
 */
public class AssExpression extends Expression {

    private ExpressionNodeTypeEnum type = ExpressionNodeTypeEnum.ASS;
    private DataTypeEnum dataType;
    private CalItem calItem;
    private String itemType;

    public AssExpression(OriginalNode node) {
        super(node);
    }

    public AssExpression(ExpressionNodeTypeEnum type, OriginalNode node) {
        super(node);
        this.type = type;
    }

    public AssExpression(OriginalNode node, DataTypeEnum dataType) {
        super(node);
        this.dataType = dataType;
    }

    public AssExpression(ExpressionNodeTypeEnum type, OriginalNode node, DataTypeEnum dataType) {
        super(node);
        this.type = type;
        this.dataType = dataType;
    }

    public ExpressionNodeTypeEnum getType() {
        return type;
    }

    /**
     * The item's type when an item is set, else the declared type.
     */
    public DataTypeEnum getDataType() {
        return calItem != null ? calItem.getDataType() : dataType;
    }

    public CalItem getCalItem() {
        return calItem;
    }

    public void setCalItem(CalItem calItem) {
        this.calItem = calItem;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}
