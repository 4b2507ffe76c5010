package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * A compiled statement: its kind, the type of its value and its Java code. For an assignment the
 * original expression is the assigned target.
 */
public class ResultExpression extends Expression {

    private final ExpressionNodeTypeEnum type;
    private final DataTypeEnum dataType;
    private String code;
    private final Expression originalExp;

    public ResultExpression(OriginalNode node, ExpressionNodeTypeEnum type, DataTypeEnum dataType, String code,
                            Expression originalExp) {
        super(node);
        this.type = type;
        this.dataType = dataType;
        this.code = code;
        this.originalExp = originalExp;
    }

    public ExpressionNodeTypeEnum getType() {
        return type;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Expression getOriginalExp() {
        return originalExp;
    }
}
