/*
 * A serializable holder of one join's settings, read and written through plain getters and setters
 * with no validation. The condition list starts as an empty ArrayList, so a new join has no
 * condition rows, and getCondition returns that live list, which callers can add rows to directly.
 */
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A join of a complex object: the entity joined from, the related entity with its alias, and the
 * condition rows.
 */
public class HRComplexObjJoinRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private String relEntityNumber;

    private String relEntityAlias;

    /**
     * setCondition keeps the passed list by reference; passing null makes getCondition return null
     * instead of an empty list.
     */
    private List<HRComplexObjConditionRow> condition = new ArrayList<>();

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

    public String getRelEntityAlias() {
        return relEntityAlias;
    }

    public void setRelEntityAlias(String relEntityAlias) {
        this.relEntityAlias = relEntityAlias;
    }

    public List<HRComplexObjConditionRow> getCondition() {
        return condition;
    }

    public void setCondition(List<HRComplexObjConditionRow> condition) {
        this.condition = condition;
    }
}
