package kd.hr.hbp.common.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Field-alias rules of the KSQL query path.
 */
public class QueryKSqlUtil {

    private QueryKSqlUtil() {
    }

    /**
     * The alias under which a field of the entity is selected, with the prefix (a join alias, or
     * empty for the main entity) in front. A path into base data or multi-select base data selects
     * only the reference column, so it becomes "[prefix.]bd.id"; other fields keep their alias.
     * Null when the first segment is no property of the entity.
     */
    public static String convertFieldAlias(String entityName, String prefix, String fieldAlias) {
        String[] segments = fieldAlias.split("\\.");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicProperty property = entityType.getProperty(segments[0]);
        if (property == null) {
            return null;
        }
        String alias = fieldAlias;
        if (segments.length > 1 && (property instanceof BasedataProp || property instanceof MulBasedataProp)) {
            alias = segments[0] + ".id";
        }
        return HRStringUtils.isEmpty(prefix) ? alias : prefix + "." + alias;
    }
}
