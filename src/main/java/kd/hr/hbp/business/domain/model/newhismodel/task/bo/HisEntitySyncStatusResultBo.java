/*
 * A serializable answer of a validation service, holding one HisEntitySyncStatusValidateResultBo
 * per entity asked about.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a validation service of the sync answers: one result per entity asked about.
 */
public class HisEntitySyncStatusResultBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so results can be added without calling the setter first. The
     * setter replaces it with the caller's list itself: no copy is made and null is not rejected.
     */
    private List<HisEntitySyncStatusValidateResultBo> hisEntitySyncStatusValidateResultBoList = new ArrayList<>();

    public List<HisEntitySyncStatusValidateResultBo> getHisEntitySyncStatusValidateResultBoList() {
        return hisEntitySyncStatusValidateResultBoList;
    }

    public void setHisEntitySyncStatusValidateResultBoList(
            List<HisEntitySyncStatusValidateResultBo> hisEntitySyncStatusValidateResultBoList) {
        this.hisEntitySyncStatusValidateResultBoList = hisEntitySyncStatusValidateResultBoList;
    }
}
