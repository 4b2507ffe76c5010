package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Entity metadata looked up once per entity number and instance.
 */
public class MainEntityTypeUtil {

    private final Map<String, MainEntityType> entityTypeMap = new HashMap<>(16);

    public MainEntityType getMainEntityType(String entityNumber) {
        return entityTypeMap.computeIfAbsent(entityNumber, EntityMetadataCache::getDataEntityType);
    }
}
