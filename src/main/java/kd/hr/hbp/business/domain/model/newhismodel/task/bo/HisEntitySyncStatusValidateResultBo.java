/*
 * A serializable validation result of one entity: its number plus a list of refused boids with
 * their messages.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The validation result of one entity: the boids that may not be synced, with their reasons.
 */
public class HisEntitySyncStatusValidateResultBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    /**
     * Begins empty, so an entity with no refused boids reports an empty list rather than null.
     */
    private List<HisEntityValidateErrorMsgBo> hisEntityValidateErrorMsgBoList = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<HisEntityValidateErrorMsgBo> getHisEntityValidateErrorMsgBoList() {
        return hisEntityValidateErrorMsgBoList;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this result. A
     * null argument throws NullPointerException from the ArrayList constructor.
     */
    public void setHisEntityValidateErrorMsgBoList(List<HisEntityValidateErrorMsgBo> hisEntityValidateErrorMsgBoList) {
        this.hisEntityValidateErrorMsgBoList = new ArrayList<>(hisEntityValidateErrorMsgBoList);
    }
}
