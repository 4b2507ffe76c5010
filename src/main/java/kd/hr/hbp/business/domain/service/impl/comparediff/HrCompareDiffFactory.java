/*
 * Returns a new HrCommonCompareDiffDefaultService on every call; each entity number gets that same
 * strategy, and nothing is cached.
 */
package kd.hr.hbp.business.domain.service.impl.comparediff;

import kd.hr.hbp.business.domain.service.comparediff.IHrCommonCompareDiffService;

/**
 * The duplicate check strategy of an entity.
 */
public class HrCompareDiffFactory {

    private HrCompareDiffFactory() {
    }

    public static IHrCommonCompareDiffService getInstance(String entityNumber) {
        return new HrCommonCompareDiffDefaultService(entityNumber);
    }
}
