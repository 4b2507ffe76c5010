package kd.hr.hbp.common.model.hismodel;

import java.io.Serializable;

/**
 * An attachment handed in with a history version save: the attachment panel it belongs to and
 * the attachment's id.
 */
public class HisAttachmentBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String attachKey;

    private Object attachmentId;

    public String getAttachKey() {
        return attachKey;
    }

    public void setAttachKey(String attachKey) {
        this.attachKey = attachKey;
    }

    public Object getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(Object attachmentId) {
        this.attachmentId = attachmentId;
    }
}
