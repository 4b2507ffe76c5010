/*
 * A serializable holder of one HisSyncStatusEntityDataBo per synced entity; the list starts null
 * and the setter stores the caller's own list, so later changes to it show through.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task;

import java.io.Serializable;
import java.util.List;

/**
 * Result of a sync of due versions: the synced boids per entity.
 */
public class HisSyncStatusResponseBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<HisSyncStatusEntityDataBo> hisSyncStatusEntityDataBoList;

    public List<HisSyncStatusEntityDataBo> getHisSyncStatusEntityDataBoList() {
        return hisSyncStatusEntityDataBoList;
    }

    public void setHisSyncStatusEntityDataBoList(List<HisSyncStatusEntityDataBo> hisSyncStatusEntityDataBoList) {
        this.hisSyncStatusEntityDataBoList = hisSyncStatusEntityDataBoList;
    }
}
