/*
 * Wraps calls to remote HR microservices through HRMServiceHelper.invokeHRMPService for the
 * "hbpm", "hbjm" and "haos" apps, sending lists of ids and reshaping the replies. Some methods
 * read a reply map by its "code" and "data" keys, some split the ids into batches of 500 or 2000
 * and merge the batch results, and the rest cast the raw reply to the return type. The methods
 * handle failure in different ways: they log and return empty or partial results, skip failed
 * batches, or let exceptions propagate. getJobLevelGradeRangeInfoByJobIds builds one info map per
 * job and passes each to putJoblevelgradeRangesAndScmToMap to fill in the job level and job grade
 * data. The only shared state is the single instance and the logger.
 */
package kd.hr.hbp.business.domain.odc.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class BizMserviceInvokeService {

    private static final Log LOG = LogFactory.getLog(BizMserviceInvokeService.class);

    /** 返回Map中的字段key */
    private static final String DATA = "data";

    private BizMserviceInvokeService() {
    }

    private static class BizMserviceInvokeServiceInstance {
        /**
         * The holder class is initialized by the JVM only on the first getInstance call, and class
         * initialization runs once, so every caller gets this same object without explicit
         * locking.
         */
        private static BizMserviceInvokeService INSTANCE = new BizMserviceInvokeService();
    }

    public static BizMserviceInvokeService getInstance() {
        return BizMserviceInvokeServiceInstance.INSTANCE;
    }

    /**
     * 根据多个行政组织id查询对应的标准岗位集合
     *
     * @param orgIds 行政组织id集合
     * @return java.util.Map<java.lang.Long,java.util.List < kd.bos.dataentity.entity.DynamicObject>>
     */
    public Map<Long, List<DynamicObject>> queryStdPositionByOrg(List<Long> orgIds) {
        // Sized to the number of requested orgs, although orgs whose reply entry is not marked as
        // existing never get a key.
        Map<Long, List<DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(orgIds.size());

        Map<String, Object> responseMap = (Map) HRMServiceHelper.invokeHRMPService(
            "hbpm",
            "IStandardPositionQueryService",
            "queryStandardPositionContainsVersionsByOrg",
            orgIds);

        // Any reply code other than "200" gives the caller an empty map, so a failed call looks
        // the same as a query that found nothing.
        if (!HRStringUtils.equals("200", responseMap.get("code").toString())) {
            return resultMap;
        }
        List<Map<String, Object>> dataList = (List) responseMap.get(DATA);
        if (dataList == null || dataList.size() == 0) {
            return resultMap;
        }
        for (Map<String, Object> data : dataList) {
            // Boolean.parseBoolean is true only for the text "true", ignoring case, so entries
            // marked as not existing are dropped. Such orgs are absent from the result rather than
            // mapped to an empty list.
            if (!Boolean.parseBoolean(data.get("exist").toString())) {
                continue;
            }

            // The reply may carry the org id as a Long, a DynamicObject or text, so it is
            // normalized here. A null id becomes key 0.
            Long orgId = getLongValOfCustomParam(data.get("orgId"));
            List<DynamicObject> standardPositions = (List) data.get("standardPositions");
            // If two entries carry the same orgId, the later one overwrites the earlier one.
            resultMap.put(orgId, standardPositions);
        }

        return resultMap;
    }

    /**
     * 处理标准岗位版本查询出现的基础资料或者基础资料的v类型的字段
     *
     * @param object 字段从map任意取出的返回类型
     * @return long 基础资料的Id
     */
    private long getLongValOfCustomParam(Object object) {
        // Returns 0 when no value is present, so callers cannot tell a missing id from an id of 0.
        if (object == null) {
            return 0L;
        }
        if (object instanceof Long) {
            return (Long) object;
        }
        // For a referenced record, its "id" property is used.
        if (object instanceof DynamicObject) {
            return ((DynamicObject) object).getLong("id");
        }
        // Any other type is parsed from its string form. For example, the text "123" or an Integer
        // 5 gives 123 or 5, and text that is not a number throws NumberFormatException.
        return Long.parseLong(object.toString());
    }

    /**
     * 根据hr岗位Id集合，获取hr岗位信息
     *
     * @param ids hr岗位Id集合
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    public List<Map<String, Object>> getHrPosition(List<Long> ids) {
        // All ids go out in one call, with no batching.
        try {
            Map<String, Object> result =
                (Map) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService",
                    "queryPositionById", ids);
            // The "data" value is cast to ArrayList. If the key is missing, null is returned
            // rather than an empty list.
            return (ArrayList) result.get(DATA);
        } catch (Exception e) {
            // A remote failure or a failed cast is logged and turned into an empty list.
            LOG.error("invoke getHrIposition failed!", e);
            return new ArrayList<>();
        }
    }

    /**
     * 根据单个Id获取hr岗位数据
     *
     * @param id
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public Map<String, Object> getHrPositionSingle(Long id) {
        try {
            // Only the first element of the reply is used. An empty reply throws
            // IndexOutOfBoundsException and a null reply throws NullPointerException; both are
            // caught below and give an empty map.
            return this.getHrPosition(ImmutableList.of(id)).get(0);
        } catch (Exception e) {
            LOG.error("invoke getHrIposition failed!", e);
            return new HashMap();
        }
    }

    /**
     * 根据标准岗位Id集合，获取标准岗位基础资料
     *
     * @param ids 标准岗位Id集合
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
     */
    public List<Map<String, Object>> getStandardPosition(List<Long> ids) {
        try {
            List<Map<String, Object>> resultList = new ArrayList<>();
            //标准岗位Id按500条分批查询
            List<List<Long>> idParts = Lists.partition(ids, 500);
            // One remote call is made per batch of 500. For example, 1200 ids become batches of
            // 500, 500 and 200, whose results are appended in that order.
            for (List<Long> idList : idParts) {
                Map<String, Object> result =
                    (Map) HRMServiceHelper.invokeHRMPService("hbpm",
                        "IStandardPositionQueryService", "queryStandardPositionById", idList);
                List subList = (ArrayList) result.get(DATA);
                // A batch with no "data" makes addAll throw. The catch below then returns an empty
                // list, so the rows already gathered from earlier batches are discarded too.
                resultList.addAll(subList);
            }
            return resultList;
        } catch (Exception e) {
            LOG.error("invoke getStandardIposition failed!", e);
            return new ArrayList<>();
        }
    }

    /**
     * 根据单个Id获取标准岗位数据
     *
     * @param id
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public Map<String, Object> getStandardIpositionSingle(Long id) {
        try {
            return this.getStandardPosition(ImmutableList.of(id)).get(0);
        } catch (Exception e) {
            LOG.error("invoke getStandardIposition failed!", e);
            return new HashMap();
        }
    }

    /**
     * 根据标准岗位ids，获取对应岗位的职级与职等
     *
     * @param ids 标准岗位的id集合
     * @return java.util.Map<java.lang.Long , java.lang.Object>
     */
    public Map<Long, Object> queryJobLevelAndJobGradeByStdPositionIds(List<Long> ids) {
        Map<Long, Object> resultMap = new HashMap<>();
        try {
            // Ids are sent 2000 at a time. For example, 4500 ids need three calls, of 2000, 2000
            // and 500 ids.
            List<List<Long>> list = Lists.partition(ids, 2000);
            for (List<Long> idList : list) {
                Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IStandardPositionService",
                    "queryJobLevelAndJobGradeByStdPositionIds", idList);
                // An empty reply for a batch is skipped, and later batches still run.
                if (!HRObjectUtils.isEmpty(result)) {
                    // The cast comes before the emptiness check on the next line. A null "data"
                    // casts without error and is then skipped.
                    Map<Long, Object> resultMapSub = (HashMap<Long, Object>) result.get(DATA);
                    if (!HRObjectUtils.isEmpty(result.get(DATA))) {
                        // Each batch is merged into the result. A key that shows up in more than
                        // one batch keeps the value from the later batch.
                        resultMap.putAll(resultMapSub);
                    }
                }
            }
            return resultMap;
        } catch (Exception e) {
            LOG.error("invoke queryJobLevelAndJobGradeByStdPositionIds failed!", e);
            // Unlike getStandardPosition, a failure here returns the map as it stands, holding
            // every batch merged before the exception.
            return resultMap;
        }
    }

    /**
     * 根据岗位id查询该岗位对应的岗位上的职层和职等
     *
     * @param ids 岗位的id集合
     * @return java.util.Map<java.lang.Long , java.lang.Object>
     */
    public Map<Long, Object> queryJobLevelAndJobGradeByPositionIds(List<Long> ids) {
        Map<Long, Object> resultMap = new HashMap<>();
        try {
            // This method follows the same batching, merge and partial-result rules as the
            // standard-position method above, but calls the position service.
            List<List<Long>> list = Lists.partition(ids, 2000);
            for (List<Long> idList : list) {
                Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbpm", "IPositionService",
                    "queryJobLevelAndJobGradeByPositionIds", idList);
                if (!HRObjectUtils.isEmpty(result)) {
                    Map<Long, Object> resultMapSub = (HashMap<Long, Object>) result.get(DATA);
                    if (!HRObjectUtils.isEmpty(result.get(DATA))) {
                        resultMap.putAll(resultMapSub);
                    }
                }
            }
            return resultMap;
        } catch (Exception e) {
            LOG.error("invoke queryJobLevelAndJobGradeByPositionIds failed!", e);
            return resultMap;
        }
    }

    /**
     * 查询职等公共管控维度列表
     *
     * @param useorgIdList 使用组织Id
     * @return java.util.List<java.lang.Long>
     */
    public List<Long> getJobGradeScmIdsByUseorgIdList(List<Long> useorgIdList) {
        // The raw reply is cast to a list without any check on its elements. Exceptions from the
        // call propagate to the caller.
        return (List<Long>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobGradeScmService",
            "getJobGradeScmIdsByUseorgIdList", useorgIdList);
    }

    /**
     * 查询职层公共管控维度列表
     *
     * @param useorgIdList 使用组织Id
     * @return java.util.List<java.lang.Long>
     */
    public List<Long> getJobLevelScmIdsByUseorgIdList(List<Long> useorgIdList) {
        // This method is a plain pass-through like the one above, with no batching or error
        // handling.
        return (List<Long>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobLevelScmService",
            "getJobLevelScmIdsByUseorgIdList", useorgIdList);
    }

    /**
     * 查询职务id列表
     *
     * @param useorgIdList 使用组织Id
     * @return java.util.List<java.lang.Long>
     */
    public List<Long> getJobIdsByUseorgIdList(List<Long> useorgIdList) {
        // The reply is returned as is. Any failure in the call reaches the caller.
        return (List<Long>) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMService",
            "getJobIdsByUseorgIdList", useorgIdList);
    }

    /**
     * 查询标准岗位id列表
     *
     * @param useorgIdList 使用组织Id
     * @return java.util.List<java.lang.Long>
     */
    public List<Long> getStdPosIdsByUseorgIdList(List<Long> useorgIdList) {
        // The "hbpm" app answers this query instead of "hbjm", but the cast and the propagation
        // rules are the same as above.
        return (List<Long>) HRMServiceHelper.invokeHRMPService("hbpm", "IStandardPositionQueryService",
            "getStdPosIdsByUseorgIdList", useorgIdList);
    }

    /**
     * 根据jobIds批量获取职务上配置的职层、职等信息
     *
     * @param jobBoids
     * @return java.util.Map<java.lang.Long, Map<java.lang.String, Object>>
     */
    public Map<Long, Map<String, Object>> getJobLevelGradeRangeInfoByJobIds(
        List<Long> jobBoids) {
        // A null or empty id list returns at once, without a remote call.
        if (CollectionUtils.isEmpty(jobBoids)) {
            return new HashMap<>();
        }
        LOG.info("jobBoids.size():{}", jobBoids.size());
        Map<Long, Map<String, Object>> resultMap =
            Maps.newHashMapWithExpectedSize(jobBoids.size());
        // Lists of 500 or fewer ids are sent whole, as a single batch. Longer lists are split, for
        // example 1201 ids into 500, 500 and 201.
        int partitionLength = 500;
        List<List<Long>> jobIdParts = new ArrayList<>(16);
        if (jobBoids.size() > partitionLength) {
            jobIdParts = Lists.partition(jobBoids, partitionLength);
        } else {
            jobIdParts.add(jobBoids);
        }
        for (List<Long> jobIds : jobIdParts) {
            Map<String, Object> responseMap =
                (Map) HRMServiceHelper.invokeHRMPService("hbjm",
                    "IHBJMJobLevelGradeService",
                    "getAllJobLevelGradeRangeInfoByJobVersionId", jobIds);
            // A failed batch is logged with its full reply and skipped, so the result may cover
            // only some of the requested jobs.
            if (!HRStringUtils.equals("200", responseMap.get("code").toString())) {
                LOG.error("getJobLevelGradeRangeInfoByJobIds fail! {}", JSONObject.toJSONString(responseMap));
                continue;
            }
            List<Map<String, Object>> dataList = (List) responseMap.get(DATA);
            if (dataList == null || dataList.size() == 0) {
                LOG.error("getJobLevelGradeRangeInfoByJobIds data is empty! {}", JSONObject.toJSONString(responseMap));
                continue;
            }
            for (Map<String, Object> data : dataList) {
                // An entry is kept only when both its "success" and "exist" flags parse as true.
                // Any other entry is logged and left out.
                if (!(Boolean.parseBoolean(data.get("success").toString())
                    && Boolean.parseBoolean(data.get("exist").toString()))) {
                    LOG.error("cannot find data: {}", JSONObject.toJSONString(data));
                    continue;
                }
                // The map gets seven copied fields here and four more from
                // putJoblevelgradeRangesAndScmToMap, eleven keys in all, which fits the initial
                // capacity of 12.
                Map<String, Object> jobinfoMap = Maps.newHashMapWithExpectedSize(12);
                jobinfoMap.put("jobNumber", data.get("jobNumber"));
                jobinfoMap.put("jobName", data.get("jobName"));
                jobinfoMap.put("createOrg", data.get("createOrg"));
                jobinfoMap.put("jobscm", data.get("jobscm"));
                jobinfoMap.put("jobseq", data.get("jobseq"));
                jobinfoMap.put("jobfamily", data.get("jobfamily"));
                jobinfoMap.put("jobclass", data.get("jobclass"));
                // The job id is parsed from its string form, so the reply may carry it as a number
                // or as text.
                long jobId = Long.parseLong(data.get("jobId").toString());

                this.putJoblevelgradeRangesAndScmToMap(data, jobinfoMap);
                // A duplicate jobId across entries or batches overwrites the earlier info map.
                resultMap.put(jobId, jobinfoMap);
            }
        }

        return resultMap;
    }

    /**
     * 处理职级、职等数据，按职务、职类、职族、职务体系的优先顺序取值设置
     *
     * @param rpcQueryDataMap
     * @param jobinfoMap
     */
    private void putJoblevelgradeRangesAndScmToMap(Map<String, Object> rpcQueryDataMap,
                                                   Map<String, Object> jobinfoMap) {
        // This default of 0 stays in place when none of the four sources has a non-zero id.
        Object joblevelScmid = 0L;
        Map<String, Object> job_joblevel = (Map<String, Object>) rpcQueryDataMap.get("job_joblevel");
        Map<String, Object> jobfamily_joblevel = (Map<String, Object>) rpcQueryDataMap.get("jobfamily_joblevel");
        Map<String, Object> jobclass_joblevel = (Map<String, Object>) rpcQueryDataMap.get("jobclass_joblevel");
        Map<String, Object> jobscm_joblevel = (Map<String, Object>) rpcQueryDataMap.get("jobscm_joblevel");
        // Sources are tried in the order job, job class, job family, then job scm, and the first
        // non-zero id wins. For example, a job id of 0 and a job class id of 7 give 7. The id must
        // be a Long for this unboxing cast to work.
        if (job_joblevel != null && (Long) job_joblevel.get("id") != 0L) {
            joblevelScmid = job_joblevel.get("id");
        } else {
            if (jobclass_joblevel != null && (Long) jobclass_joblevel.get("id") != 0L) {
                joblevelScmid = jobclass_joblevel.get("id");
            } else {
                if (jobfamily_joblevel != null && (Long) jobfamily_joblevel.get("id") != 0L) {
                    joblevelScmid = jobfamily_joblevel.get("id");
                } else {
                    if (jobscm_joblevel != null && (Long) jobscm_joblevel.get("id") != 0L) {
                        joblevelScmid = jobscm_joblevel.get("id");
                    }
                }
            }
        }
        // A caller receives either the chosen source's id object or the Long 0 default.
        jobinfoMap.put("joblevelScmid", joblevelScmid);

        // The ranges are chosen separately from the id above, with the same priority order but a
        // test for a non-empty "ranges" list. So when the job has a non-zero id but no ranges, the
        // ranges come from the job class while the id comes from the job.
        List<DynamicObject> joblevelRanges = new ArrayList<>();
        if (job_joblevel != null && !CollectionUtils.isEmpty(
            (List<DynamicObject>) job_joblevel.get("ranges"))) {
            joblevelRanges = (List<DynamicObject>) job_joblevel.get("ranges");
        } else {
            if (jobclass_joblevel != null && !CollectionUtils.isEmpty(
                (List<DynamicObject>) jobclass_joblevel.get("ranges"))) {
                joblevelRanges = (List<DynamicObject>) jobclass_joblevel.get("ranges");
            } else {
                if (jobfamily_joblevel != null && !CollectionUtils.isEmpty(
                    (List<DynamicObject>) jobfamily_joblevel.get("ranges"))) {
                    joblevelRanges = (List<DynamicObject>) jobfamily_joblevel.get("ranges");
                } else {
                    if (jobscm_joblevel != null && !CollectionUtils.isEmpty(
                        (List<DynamicObject>) jobscm_joblevel.get("ranges"))) {
                        joblevelRanges = (List<DynamicObject>) jobscm_joblevel.get("ranges");
                    }
                }
            }
        }
        // The default here is a new empty list, so this key is never null.
        jobinfoMap.put("joblevelRanges", joblevelRanges);

        //jobgrade
        Object jobgradeScmid = 0L;
        // The job grade values follow exactly the same selection rules as the job level values
        // above, but read the "_jobgrade" keys of the reply.
        Map<String, Object> job_jobgrade = (Map<String, Object>) rpcQueryDataMap.get("job_jobgrade");
        Map<String, Object> jobfamily_jobgrade = (Map<String, Object>) rpcQueryDataMap.get("jobfamily_jobgrade");
        Map<String, Object> jobclass_jobgrade = (Map<String, Object>) rpcQueryDataMap.get("jobclass_jobgrade");
        Map<String, Object> jobscm_jobgrade = (Map<String, Object>) rpcQueryDataMap.get("jobscm_jobgrade");
        if (job_jobgrade != null && (Long) job_jobgrade.get("id") != 0L) {
            jobgradeScmid = job_jobgrade.get("id");
        } else {
            if (jobclass_jobgrade != null && (Long) jobclass_jobgrade.get("id") != 0L) {
                jobgradeScmid = jobclass_jobgrade.get("id");
            } else {
                if (jobfamily_jobgrade != null && (Long) jobfamily_jobgrade.get("id") != 0L) {
                    jobgradeScmid = jobfamily_jobgrade.get("id");
                } else {
                    if (jobscm_jobgrade != null && (Long) jobscm_jobgrade.get("id") != 0L) {
                        jobgradeScmid = jobscm_jobgrade.get("id");
                    }
                }
            }
        }
        // The value is 0 when no grade source has a non-zero id.
        jobinfoMap.put("jobgradeScmid", jobgradeScmid);

        // As with the level ranges, the grade ranges may come from a different source than
        // jobgradeScmid.
        List<DynamicObject> jobgradeRanges = new ArrayList<>();
        if (job_jobgrade != null && !CollectionUtils.isEmpty(
            (List<DynamicObject>) job_jobgrade.get("ranges"))) {
            jobgradeRanges = (List<DynamicObject>) job_jobgrade.get("ranges");
        } else {
            if (jobclass_jobgrade != null && !CollectionUtils.isEmpty(
                (List<DynamicObject>) jobclass_jobgrade.get("ranges"))) {
                jobgradeRanges = (List<DynamicObject>) jobclass_jobgrade.get("ranges");
            } else {
                if (jobfamily_jobgrade != null && !CollectionUtils.isEmpty(
                    (List<DynamicObject>) jobfamily_jobgrade.get("ranges"))) {
                    jobgradeRanges = (List<DynamicObject>) jobfamily_jobgrade.get("ranges");
                } else {
                    if (jobscm_jobgrade != null && !CollectionUtils.isEmpty(
                        (List<DynamicObject>) jobscm_jobgrade.get("ranges"))) {
                        jobgradeRanges = (List<DynamicObject>) jobscm_jobgrade.get("ranges");
                    }
                }
            }
        }
        // This key always holds a list, possibly empty, so readers can iterate it without a null
        // check.
        jobinfoMap.put("jobgradeRanges", jobgradeRanges);
    }

    /**
     * 根据职层id集合获取对应的职层公共管控维度id
     *
     * @param levelIds
     * @return java.util.Map
     */
    public Map<Long, Long> getJobLevelScmIdByLevelIds(List<Long> levelIds) {

        // The raw reply is cast to Map<Long, Long> without any batching or checks, and exceptions
        // from the call propagate.
        return (Map) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobLevelGradeService",
                "getJobLevelScmIdById", levelIds);
    }

    /**
     * 根据职等id集合获取对应的职等公共管控维度id
     *
     * @param gradeIds
     * @return java.util.Map
     */
    public Map<Long, Long> getJobGradeScmIdByGradeIds(List<Long> gradeIds) {

        // This method works like the job level lookup above, calling the grade method of the same
        // service.
        return (Map) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobLevelGradeService",
                "getJobGradeScmIdById", gradeIds);
    }


    // 传入行政组织Id集合，查询出对应的行政组织BoId集合
    public List<Long> queryAdminBoIdByIds(List<Long> ids) {

        // The "haos" app answers this call. Its reply is cast to a list and returned, and errors
        // reach the caller.
        return (List<Long>) HRMServiceHelper.invokeHRMPService("haos",
                "IHAOSBatchAdminOrgInfoQueryService",
                "queryAdminBoIdByIds",
                ids);

    }

}
