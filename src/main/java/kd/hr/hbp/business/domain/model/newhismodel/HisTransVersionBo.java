/*
 * Holds one version id together with the effective dates and status that version had before the
 * transaction, as a serializable bean.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import java.util.Date;

/**
 * A version touched by a transaction, with its dates and status before the change (empty for a new version).
 */
public class HisTransVersionBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long versionId;

    /**
     * The before-dates are Date objects kept by reference, so changing one after it is set changes
     * the recorded state.
     */
    private Date beforeEffStartDate;

    private Date beforeEffEndDate;

    /**
     * A plain string; no set of allowed status values is checked here.
     */
    private String beforeStatus;

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Date getBeforeEffStartDate() {
        return beforeEffStartDate;
    }

    public void setBeforeEffStartDate(Date beforeEffStartDate) {
        this.beforeEffStartDate = beforeEffStartDate;
    }

    public Date getBeforeEffEndDate() {
        return beforeEffEndDate;
    }

    public void setBeforeEffEndDate(Date beforeEffEndDate) {
        this.beforeEffEndDate = beforeEffEndDate;
    }

    public String getBeforeStatus() {
        return beforeStatus;
    }

    public void setBeforeStatus(String beforeStatus) {
        this.beforeStatus = beforeStatus;
    }
}
