/*
 * One business object within a HisTransBo: its boid, entity number and app id, whether it is the
 * main object, and the versions the transaction touched for it. The version list is stored as
 * given and not copied.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;
import java.util.List;

/**
 * One business object (boid) of a transaction and the versions the transaction touched.
 */
public class HisTransBusinessBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long boId;

    private String entityNumber;

    /**
     * A primitive flag, so an object that was never set is not the main one.
     */
    private boolean mainBo;

    private String appId;

    /**
     * Null until set, so code walking the tree must check for null before iterating.
     */
    private List<HisTransVersionBo> listHisTransVersionBo;

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public boolean isMainBo() {
        return mainBo;
    }

    public void setMainBo(boolean mainBo) {
        this.mainBo = mainBo;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<HisTransVersionBo> getListHisTransVersionBo() {
        return listHisTransVersionBo;
    }

    public void setListHisTransVersionBo(List<HisTransVersionBo> listHisTransVersionBo) {
        this.listHisTransVersionBo = listHisTransVersionBo;
    }
}
