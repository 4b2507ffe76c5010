// Stand-in for the platform: what a list page queries (entity, filters, order, row type and page size).
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {

    private MainEntityType entityType;
    private QFilter[] filters = new QFilter[0];
    private DynamicObjectType returnEntityType;
    private String orderBys;
    private int limit;

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }

    public void setReturnEntityType(DynamicObjectType returnEntityType) {
        this.returnEntityType = returnEntityType;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
