package kd.hr.hbp.business.domain.model.newhismodel.writeback;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Input of the write-back: all versions per boid, the current rows to write into (the write-back
 * appends stored current rows to this list) and extra fields not to copy.
 */
public class HisWriteBackCurrentBo {

    private final String entityNumber;

    private final Map<Long, List<DynamicObject>> mapBoIdGroupAllVersion;

    private final List<DynamicObject> currentDynamicObjectList;

    private final Set<String> ignoreField;

    public HisWriteBackCurrentBo(String entityNumber, Map<Long, List<DynamicObject>> mapBoIdGroupAllVersion,
                                 List<DynamicObject> currentDynamicObjectList, Set<String> ignoreField) {
        this.entityNumber = entityNumber;
        this.mapBoIdGroupAllVersion = mapBoIdGroupAllVersion;
        this.currentDynamicObjectList = currentDynamicObjectList;
        this.ignoreField = ignoreField;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<Long, List<DynamicObject>> getMapBoIdGroupAllVersion() {
        return mapBoIdGroupAllVersion;
    }

    public List<DynamicObject> getCurrentDynamicObjectList() {
        return currentDynamicObjectList;
    }

    public Set<String> getIgnoreField() {
        return ignoreField;
    }
}
