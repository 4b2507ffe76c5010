/*
 * Sums up a revision validation with the failed rows and two counts, all set by the caller.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import java.util.List;

/**
 * Result of a revision validation: failed rows and the counts.
 */
public class HisVersionReviseResultBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<HisVersionReviseFailDataBo> failDataBos;

    /**
     * The counts are stored separately: failtCount is not taken from the size of failDataBos, so
     * whoever fills this object must keep them in step.
     */
    private long failtCount;

    private long successCount;

    public List<HisVersionReviseFailDataBo> getFailDataBos() {
        return failDataBos;
    }

    public void setFailDataBos(List<HisVersionReviseFailDataBo> failDataBos) {
        this.failDataBos = failDataBos;
    }

    public long getFailtCount() {
        return failtCount;
    }

    public void setFailtCount(long failtCount) {
        this.failtCount = failtCount;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }
}
