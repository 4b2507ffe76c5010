// Stand-in for the platform: the hbjm job, job-level and job-grade services of another application, answering from the hbjm_* entities.
package kd.bos.servicehelper.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Registered as IHBJMJobGradeScmService, IHBJMJobLevelScmService, IHBJMService and
 * IHBJMJobLevelGradeService. The level and grade ranges of a job, its job class, job family and
 * job scheme are rows of hbjm_joblevelgraderange (ownertype job/jobclass/jobfamily/jobscm, ownerid).
 */
public class HbjmJobService {

    private static final String[] OWNER_TYPES = {"job", "jobclass", "jobfamily", "jobscm"};

    public static void register() {
        HbjmJobService service = new HbjmJobService();
        DispatchServiceHelper.register("hrmp.hbjm", "IHBJMJobGradeScmService", service);
        DispatchServiceHelper.register("hrmp.hbjm", "IHBJMJobLevelScmService", service);
        DispatchServiceHelper.register("hrmp.hbjm", "IHBJMService", service);
        DispatchServiceHelper.register("hrmp.hbjm", "IHBJMJobLevelGradeService", service);
    }

    public List<Long> getJobGradeScmIdsByUseorgIdList(List<Long> useOrgIds) {
        return idsByUseOrg("hbjm_jobgradescm", useOrgIds);
    }

    public List<Long> getJobLevelScmIdsByUseorgIdList(List<Long> useOrgIds) {
        return idsByUseOrg("hbjm_joblevelscm", useOrgIds);
    }

    public List<Long> getJobIdsByUseorgIdList(List<Long> useOrgIds) {
        return idsByUseOrg("hbjm_jobhr", useOrgIds);
    }

    public Map<Long, Long> getJobLevelScmIdById(List<Long> levelIds) {
        return scmById("hbjm_joblevelhr", "joblevelscm", levelIds);
    }

    public Map<Long, Long> getJobGradeScmIdById(List<Long> gradeIds) {
        return scmById("hbjm_jobgradehr", "jobgradescm", gradeIds);
    }

    /**
     * Per job: its data, success/exist flags and, for each owner level with a range row,
     * {owner}_joblevel and {owner}_jobgrade = {id: the scheme id, ranges: the levels or grades}.
     */
    public Map<String, Object> getAllJobLevelGradeRangeInfoByJobVersionId(List<Long> jobIds) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Long jobId : jobIds) {
            Map<String, Object> item = new HashMap<>();
            item.put("jobId", jobId);
            item.put("success", true);
            DynamicObject[] jobs = BusinessDataServiceHelper.load("hbjm_jobhr", null,
                new QFilter[] {new QFilter("id", "=", jobId)});
            item.put("exist", jobs.length > 0);
            if (jobs.length > 0) {
                DynamicObject job = jobs[0];
                item.put("jobNumber", job.getString("number"));
                item.put("jobName", job.getString("name"));
                item.put("createOrg", job.getLong("createorg"));
                item.put("jobscm", job.getLong("jobscm"));
                item.put("jobseq", job.getLong("jobseq"));
                item.put("jobfamily", job.getLong("jobfamily"));
                item.put("jobclass", job.getLong("jobclass"));
                for (String owner : OWNER_TYPES) {
                    putRanges(item, owner, "job".equals(owner) ? jobId : job.getLong(owner));
                }
            }
            data.add(item);
        }
        return HbpmPositionService.response(data);
    }

    private static void putRanges(Map<String, Object> item, String owner, long ownerId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("hbjm_joblevelgraderange", null,
            new QFilter[] {new QFilter("ownertype", "=", owner), new QFilter("ownerid", "=", ownerId)});
        if (ownerId == 0L || rows.length == 0) {
            return;
        }
        item.put(owner + "_joblevel", range(rows[0].getLong("joblevelscm"), rows[0], "levelranges"));
        item.put(owner + "_jobgrade", range(rows[0].getLong("jobgradescm"), rows[0], "graderanges"));
    }

    private static Map<String, Object> range(long scmId, DynamicObject row, String ranges) {
        Map<String, Object> range = new HashMap<>();
        range.put("id", scmId);
        range.put("ranges", HbpmPositionService.refs(row, ranges));
        return range;
    }

    private static List<Long> idsByUseOrg(String entity, List<Long> useOrgIds) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id",
            new QFilter[] {new QFilter("useorg", "in", useOrgIds)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static Map<Long, Long> scmById(String entity, String scmField, List<Long> ids) {
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id," + scmField,
            new QFilter[] {new QFilter("id", "in", ids)})) {
            result.put(row.getLong("id"), row.getLong(scmField));
        }
        return result;
    }
}
