package kd.hr.hbp.business.domain.model.newhismodel.task.bo;

import java.io.Serializable;
import java.util.List;

/**
 * What a validation service of the sync is asked about: the entities whose due versions are to be
 * synced.
 */
public class HisEntitySyncStatusParamBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> entityNumberList;

    public List<String> getEntityNumberList() {
        return entityNumberList;
    }

    public void setEntityNumberList(List<String> entityNumberList) {
        this.entityNumberList = entityNumberList;
    }
}
