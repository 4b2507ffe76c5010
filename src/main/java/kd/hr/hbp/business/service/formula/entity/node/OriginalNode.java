/*
 * Records one formula token: its text, its zero-based line and start column, whether it is a
 * comment, and type details attached later (data type, key type, unique key). The line index is
 * set only by the four-argument constructor and has no setter, while the start column can be moved
 * afterwards. toString returns the raw text, so a node prints as its token.
 */
package kd.hr.hbp.business.service.formula.entity.node;

import java.io.Serializable;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * One token of a formula, with its 0-based line and column. Annotation nodes are comments.
 */
public class OriginalNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nodeText;
    private int lineIndex;
    private int startColumnIndex;
    private DataTypeEnum dataType;
    /**
     * Can be set but not read: this class has a setter for it and no getter.
     */
    private ExpressionNodeTypeEnum keyType;
    private String uniqueKey;
    /**
     * Set only through the constructor; the no-argument form leaves it false and the line and
     * column at 0.
     */
    private boolean annotation;

    public OriginalNode() {
    }

    public OriginalNode(String nodeText, int lineIndex, int startColumnIndex, boolean annotation) {
        this.nodeText = nodeText;
        this.lineIndex = lineIndex;
        this.startColumnIndex = startColumnIndex;
        this.annotation = annotation;
    }

    public String getNodeText() {
        return nodeText;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public int getStartColumnIndex() {
        return startColumnIndex;
    }

    public void setStartColumnIndex(int startColumnIndex) {
        this.startColumnIndex = startColumnIndex;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public void setKeyType(ExpressionNodeTypeEnum keyType) {
        this.keyType = keyType;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public boolean isAnnotation() {
        return annotation;
    }

    @Override
    public String toString() {
        return nodeText;
    }
}
