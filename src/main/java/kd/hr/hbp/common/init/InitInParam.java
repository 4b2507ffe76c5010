package kd.hr.hbp.common.init;

import java.io.Serializable;

import kd.bos.mq.MessageAcker;

/**
 * An init-data task message: the task and batch it belongs to, the entity it initialises, the
 * name of the handler method to run, and the message id with the acker that answers it.
 */
public class InitInParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long execTaskId;

    private String batchNumber;

    private String entityNumber;

    private String method;

    private String messageId;

    private transient MessageAcker acker;

    public Long getExecTaskId() {
        return execTaskId;
    }

    public void setExecTaskId(Long execTaskId) {
        this.execTaskId = execTaskId;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public MessageAcker getAcker() {
        return acker;
    }

    public void setAcker(MessageAcker acker) {
        this.acker = acker;
    }
}
