package kd.hr.hbp.business.domain.util;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Field checks on a history entity's properties.
 */
public class HisModelImportUtil {

    private HisModelImportUtil() {
    }

    /**
     * Whether the entity has a bill status field (status).
     */
    public static boolean hasStatus(DataEntityPropertyCollection properties) {
        return properties != null && properties.containsKey("status");
    }

    /**
     * Whether the entity has an enable status field (enable).
     */
    public static boolean hasEnable(DataEntityPropertyCollection properties) {
        return properties != null && properties.containsKey("enable");
    }
}
