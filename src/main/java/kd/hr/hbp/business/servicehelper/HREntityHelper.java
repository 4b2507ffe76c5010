package kd.hr.hbp.business.servicehelper;

import kd.bos.entity.EntityMetadataCache;

/**
 * Entity metadata look-ups of the raw-SQL paths.
 */
public class HREntityHelper {

    private HREntityHelper() {
    }

    /**
     * The table of the entity's header, the alias of its main type.
     */
    public static String getTableName(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).getAlias();
    }
}
