package kd.hr.hbp.business.domain.model.newhismodel.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters of a sync of due versions: the apps whose history entities are synced, the entities
 * to leave out and, per entity, the boids to leave out.
 */
public class HisSyncStatusParamBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> appIds = new ArrayList<>();

    private List<String> ignoreEntities = new ArrayList<>();

    private Map<String, List<Long>> excludeBoIdMap = new HashMap<>();

    public List<String> getAppIds() {
        return appIds;
    }

    public void setAppIds(List<String> appIds) {
        this.appIds = appIds;
    }

    public List<String> getIgnoreEntities() {
        return ignoreEntities;
    }

    public void setIgnoreEntities(List<String> ignoreEntities) {
        this.ignoreEntities = new ArrayList<>(ignoreEntities);
    }

    public Map<String, List<Long>> getExcludeBoIdMap() {
        return excludeBoIdMap;
    }

    public void setExcludeBoIdMap(Map<String, List<Long>> excludeBoIdMap) {
        this.excludeBoIdMap = new HashMap<>(excludeBoIdMap);
    }
}
