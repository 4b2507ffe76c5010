package kd.hr.hbp.business.service.query.es;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Reads the rows of a query entity whose data source is the search index.
 */
public class EsListDataProvider {
    private final String cacheKey;

    public EsListDataProvider(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * The matching rows, typed by returnEntityType; none until the search index path is in place.
     */
    public DynamicObjectCollection queryDynamicObjectCollection(QueryEntityType queryEntityType,
        DynamicObjectType returnEntityType, String queryFields, QFilter[] qFilters, String orderBys,
        boolean isLimitCount, int start, int limit) {
        return new DynamicObjectCollection(returnEntityType, null);
    }
}
