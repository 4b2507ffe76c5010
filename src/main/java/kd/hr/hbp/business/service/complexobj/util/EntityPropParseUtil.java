package kd.hr.hbp.business.service.complexobj.util;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Resolves complex-object field paths to entity properties. A path is
 * {@code [entityAlias.]field[.sub...]}; it is walked through basedata (into the referenced
 * entity), multi-basedata and entry properties to its last segment.
 */
public class EntityPropParseUtil {

    private final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

    /**
     * The property of a field of the main entity or, when the first segment is a key of
     * relEntityMap (related entity alias to entity number), of that related entity; null when the
     * path does not resolve.
     */
    public DynamicProperty getDynamicProperty(String mainEntityNumber, Map<String, String> relEntityMap, String aliasOrPath) {
        int dot = aliasOrPath.indexOf('.');
        if (dot > 0 && relEntityMap != null && relEntityMap.containsKey(aliasOrPath.substring(0, dot))) {
            return convertFullFieldName(relEntityMap.get(aliasOrPath.substring(0, dot)), aliasOrPath.substring(dot + 1));
        }
        return convertFullFieldName(mainEntityNumber, aliasOrPath);
    }

    /**
     * The property that the path names on the entity, or null. A first segment that is the entity
     * number, or that names no property of the entity (an entity alias), is dropped.
     */
    public DynamicProperty convertFullFieldName(String entityNumber, String fullPath) {
        if (entityNumber == null || entityNumber.isEmpty() || fullPath == null || fullPath.isEmpty()) {
            return null;
        }
        try {
            DynamicObjectType type = mainEntityTypeUtil.getMainEntityType(entityNumber);
            String[] segments = fullPath.split("\\.");
            int start = 0;
            if (segments.length > 1 && (segments[0].equals(entityNumber) || type.getProperty(segments[0]) == null)) {
                start = 1;
            }
            DynamicProperty property = null;
            for (int i = start; i < segments.length; i++) {
                if (type == null) {
                    return null;
                }
                property = type.getProperty(segments[i]);
                if (property == null) {
                    return null;
                }
                if (property instanceof BasedataProp) {
                    type = mainEntityTypeUtil.getMainEntityType(((BasedataProp) property).getBaseEntityId());
                } else if (property instanceof MulBasedataProp) {
                    type = mainEntityTypeUtil.getMainEntityType(((MulBasedataProp) property).getBaseEntityId());
                } else if (property instanceof DynamicCollectionProperty) {
                    type = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                } else {
                    type = null;
                }
            }
            return property;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
