package kd.hr.hbp.business.domain.service.newhismodel;

import kd.hr.hbp.business.domain.service.impl.newhismodel.HisSaveVersion;

/**
 * Picks the save implementation of a history entity.
 */
public class HisModelServiceFactory {

    private HisModelServiceFactory() {
    }

    /**
     * Every entity is saved by the standard implementation.
     */
    public static IHisSaveVersion getHisSaveVersionInstance(String entityNumber) {
        return HisSaveVersion.getInstance();
    }
}
