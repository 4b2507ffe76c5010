// Stand-in for the platform: how a query entity joins one entity (by its alias) to its main entity.
package kd.bos.entity.mulentities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * entityNumber is the main entity, relEntityNumber the alias of the joined entity, joinType
 * "left" or "inner", and the condition rows are combined with their logic operators.
 */
public class QuerySourceJoinRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String joinType = "left";
    private String entityNumber;
    private String relEntityNumber;
    private final List<QSConditionRow> condition = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getRelEntityNumber() {
        return relEntityNumber;
    }

    public void setRelEntityNumber(String relEntityNumber) {
        this.relEntityNumber = relEntityNumber;
    }

    public List<QSConditionRow> getCondition() {
        return condition;
    }

    public void addCondition(QSConditionRow row) {
        condition.add(row);
    }
}
