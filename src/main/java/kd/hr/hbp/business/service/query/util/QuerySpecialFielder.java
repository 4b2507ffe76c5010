package kd.hr.hbp.business.service.query.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Fills fields of query rows whose values the query itself cannot give.
 */
public interface QuerySpecialFielder {

    /**
     * fieldInfos may be null or empty, in which case nothing changes.
     */
    void reloadSpecialField(DynamicObjectCollection rows, List<QueryFieldInfo> fieldInfos);
}
