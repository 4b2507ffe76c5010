// Stand-in for the platform: a message for the message centre (channel, content, parameters, template).
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class MessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String notifyType;
    private String content;
    private String type;
    private String title;
    private String templateNumber;
    private String entityNumber;
    private Map<String, Object> params;
    private Date sendTime;
    private Long bizDataId;

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }
}
