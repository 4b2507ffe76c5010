/*
 * A serializable holder for a complex-object query. Its lists start empty and changeable, so
 * callers can add join relations and fields through the getters without calling a setter first.
 */
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Context of a complex-object query: the main entity, its joins, all its fields and the current
 * user's date-time format.
 */
public class HRComplexObjContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    /**
     * The getter returns this list itself, so additions made through it change the context. The
     * setter replaces the list and may store null.
     */
    private List<HRComplexObjJoinRelation> joinRelationList = new ArrayList<>();

    private List<HRComplexObjFieldInfo> complexObjFieldInfoList = new ArrayList<>();

    /**
     * Defaults to a pattern of year down to seconds in 24-hour form until a user format is set. A
     * null passed to the setter is stored as given.
     */
    private String currentUserDateTimeFormat = "yyyy-MM-dd HH:mm:ss";

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<HRComplexObjJoinRelation> getJoinRelationList() {
        return joinRelationList;
    }

    public void setJoinRelationList(List<HRComplexObjJoinRelation> joinRelationList) {
        this.joinRelationList = joinRelationList;
    }

    public List<HRComplexObjFieldInfo> getComplexObjFieldInfoList() {
        return complexObjFieldInfoList;
    }

    public void setComplexObjFieldInfoList(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        this.complexObjFieldInfoList = complexObjFieldInfoList;
    }

    public String getCurrentUserDateTimeFormat() {
        return currentUserDateTimeFormat;
    }

    public void setCurrentUserDateTimeFormat(String currentUserDateTimeFormat) {
        this.currentUserDateTimeFormat = currentUserDateTimeFormat;
    }
}
