package kd.hr.hbp.common.model.query.vo;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * A filter on a (possibly nested) base data path rewritten to a filter on the first-level base
 * data: the new filter, the entity and property it now targets, and the entity numbers of both
 * levels.
 */
public class NestedBasicDataPropertyVO {
    public MainEntityType mainEntityType;

    public DynamicProperty dataEntityProperty;

    public QFilter filter;

    public boolean mutileLang;

    public String entityName;

    public String firstBDName;

    public String secondBDName;

    public String firstBDEntityName;

    public String secondBDEntityName;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFirstBDEntityName(String firstBDEntityName) {
        this.firstBDEntityName = firstBDEntityName;
    }

    public void setSecondBDEntityName(String secondBDEntityName) {
        this.secondBDEntityName = secondBDEntityName;
    }
}
