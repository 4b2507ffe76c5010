/*
 * A serializable bean that tells which version's attachments a version takes, with a flag that
 * marks first versions.
 */
package kd.hr.hbp.business.domain.model.newhismodel.attachment;

import java.io.Serializable;

/**
 * Link from a version (id) to the version whose attachments it takes over (sourceId).
 */
public class HisAttachmentSourceIdBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long sourceId;

    /**
     * A primitive flag, false unless set, and independent of whether sourceId is null.
     */
    private boolean firstVersion;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isFirstVersion() {
        return firstVersion;
    }

    public void setFirstVersion(boolean firstVersion) {
        this.firstVersion = firstVersion;
    }
}
