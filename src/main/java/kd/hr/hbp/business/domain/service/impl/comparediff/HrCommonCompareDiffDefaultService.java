package kd.hr.hbp.business.domain.service.impl.comparediff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.comparediff.IHrCommonCompareDiffService;

/**
 * The default duplicate check strategy: objects are matched by number; a history entity is
 * compared with its current rows only; keys and audit fields are not compared; an object is
 * compared with the stored row of its own id, else with the first stored row of its key.
 */
public class HrCommonCompareDiffDefaultService implements IHrCommonCompareDiffService {

    private final String entityNumber;

    public HrCommonCompareDiffDefaultService(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public String getDefaultKeyField() {
        return "number";
    }

    @Override
    public List<QFilter> getDefaultQFilters() {
        List<QFilter> filters = new ArrayList<>(4);
        if (EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("iscurrentversion")) {
            filters.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        }
        return filters;
    }

    @Override
    public Set<String> getDefaultIgnoreFields() {
        return new HashSet<>(Arrays.asList("id", "masterid", "boid", "creator", "createtime", "modifier", "modifytime"));
    }

    @Override
    public DynamicObject filterData(DynamicObject dynamicObject, List<DynamicObject> dyListFromDb) {
        if (dyListFromDb == null || dyListFromDb.isEmpty()) {
            return null;
        }
        for (DynamicObject stored : dyListFromDb) {
            if (Objects.equals(stored.getPkValue(), dynamicObject.getPkValue())) {
                return stored;
            }
        }
        return dyListFromDb.get(0);
    }
}
