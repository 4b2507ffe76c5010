/*
 * Serializable holder for the details of one pending task on a bill: a localized name, subject and
 * description, plus the bill number and entity number. IActivityTaskExtService.getActivityTask
 * returns it for a given bill and user. Each field starts null and is read and written only
 * through its own getter and setter.
 */
package kd.hr.hbp.business.extpoint.activity;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 活动任务信息
 *
 */
public class ActivityTask implements Serializable {

    /**
     * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 2766638540461855170L;
    private ILocaleString name;
    private ILocaleString subject;
    private ILocaleString description;
    private String billNo;
    private String entityNumber;

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public ILocaleString getSubject() {
        return subject;
    }

    public void setSubject(ILocaleString subject) {
        this.subject = subject;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

}
