// Stand-in for the platform: one side of a query-entity join condition, as its expression text.
package kd.bos.entity.mulentities.expr;

import java.io.Serializable;

public class QSIdentifierExpr implements Serializable {

    private static final long serialVersionUID = 1L;

    private String expr;

    public QSIdentifierExpr() {
    }

    public QSIdentifierExpr(String expr) {
        this.expr = expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    @Override
    public String toString() {
        return expr;
    }
}
