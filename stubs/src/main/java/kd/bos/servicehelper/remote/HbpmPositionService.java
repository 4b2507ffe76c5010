// Stand-in for the platform: the hbpm position services of another application, answering from hbpm_positionhr and hbpm_stposition.
package kd.bos.servicehelper.remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Registered as IStandardPositionQueryService, IPositionService and IStandardPositionService. A
 * response is a map {code: "200", data: ...}.
 */
public class HbpmPositionService {

    private static final String POSITION = "hbpm_positionhr";

    private static final String STD_POSITION = "hbpm_stposition";

    public static void register() {
        HbpmPositionService service = new HbpmPositionService();
        DispatchServiceHelper.register("hrmp.hbpm", "IStandardPositionQueryService", service);
        DispatchServiceHelper.register("hrmp.hbpm", "IPositionService", service);
        DispatchServiceHelper.register("hrmp.hbpm", "IStandardPositionService", service);
    }

    /** Per org: {exist, orgId, standardPositions}; exist is false when the org has none. */
    public Map<String, Object> queryStandardPositionContainsVersionsByOrg(List<Long> orgIds) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Long orgId : orgIds) {
            DynamicObject[] positions = load(STD_POSITION, new QFilter("adminorg", "=", orgId));
            Map<String, Object> item = new HashMap<>();
            item.put("exist", positions.length > 0);
            item.put("orgId", orgId);
            item.put("standardPositions", new ArrayList<>(Arrays.asList(positions)));
            data.add(item);
        }
        return response(data);
    }

    /** The standard positions as maps (id, number, name, adminorg, job, joblevelscm.id, jobgradescm.id). */
    public Map<String, Object> queryStandardPositionById(List<Long> ids) {
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject position : load(STD_POSITION, new QFilter("id", "in", ids))) {
            Map<String, Object> item = baseMap(position);
            item.put("joblevelscm.id", position.getLong("joblevelscm"));
            item.put("jobgradescm.id", position.getLong("jobgradescm"));
            data.add(item);
        }
        return response(data);
    }

    /** The ids of the standard positions used by the given orgs. */
    public List<Long> getStdPosIdsByUseorgIdList(List<Long> useOrgIds) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject position : load(STD_POSITION, new QFilter("adminorg", "in", useOrgIds))) {
            ids.add(position.getLong("id"));
        }
        return ids;
    }

    /** The positions as maps (id, number, name, adminorg, job, and the schemes of their highest level and grade). */
    public Map<String, Object> queryPositionById(List<Long> ids) {
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject position : load(POSITION, new QFilter("id", "in", ids))) {
            Map<String, Object> item = baseMap(position);
            item.put("highjoblevel.joblevelscm", position.getLong("highjoblevel.joblevelscm"));
            item.put("highjobgrade.jobgradescm", position.getLong("highjobgrade.jobgradescm"));
            data.add(item);
        }
        return response(data);
    }

    public Map<String, Object> queryJobLevelAndJobGradeByPositionIds(List<Long> ids) {
        return response(levelsAndGrades(POSITION, ids));
    }

    public Map<String, Object> queryJobLevelAndJobGradeByStdPositionIds(List<Long> ids) {
        return response(levelsAndGrades(STD_POSITION, ids));
    }

    /** Per id: {joblevel: the job levels, jobgrade: the job grades} of the (standard) position. */
    private static HashMap<Long, Object> levelsAndGrades(String entity, List<Long> ids) {
        HashMap<Long, Object> data = new HashMap<>();
        for (DynamicObject position : load(entity, new QFilter("id", "in", ids))) {
            Map<String, Object> item = new HashMap<>();
            item.put("joblevel", refs(position, "joblevels"));
            item.put("jobgrade", refs(position, "jobgrades"));
            data.put(position.getLong("id"), item);
        }
        return data;
    }

    static List<DynamicObject> refs(DynamicObject obj, String mulBasedata) {
        List<DynamicObject> refs = new ArrayList<>();
        for (DynamicObject row : obj.getDynamicObjectCollection(mulBasedata)) {
            refs.add(row.getDynamicObject("fbasedataid"));
        }
        return refs;
    }

    private static Map<String, Object> baseMap(DynamicObject position) {
        Map<String, Object> item = new HashMap<>();
        item.put("id", position.getLong("id"));
        item.put("number", position.getString("number"));
        item.put("name", position.getString("name"));
        item.put("adminorg", position.getLong("adminorg"));
        item.put("job", position.getLong("job"));
        return item;
    }

    private static DynamicObject[] load(String entity, QFilter filter) {
        return BusinessDataServiceHelper.load(entity, null, new QFilter[] {filter});
    }

    static Map<String, Object> response(Object data) {
        Map<String, Object> response = new HashMap<>();
        response.put("code", "200");
        response.put("data", data);
        return response;
    }
}
