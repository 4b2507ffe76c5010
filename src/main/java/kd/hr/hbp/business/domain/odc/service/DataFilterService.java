/*
 * Builds ORM query filters and permission results for an entity, using the current user's
 * permissions and position data fetched through BizMserviceInvokeService. The filters restrict
 * which organisations, standard positions, job levels, job grades and their schemes can be chosen.
 * The permission methods call the hrcs data-permission service and turn its answer into a
 * DimValueResultDTO holding an all-flag plus organisation ids. The filter builders turn those ids
 * into QFilter conditions and return null when no restriction applies. The job level and grade
 * filters read the job, position type, position and standard position from a FieldNameInfo,
 * falling back from position data to the job's own ranges. The class keeps no state beyond its
 * lazily created single instance.
 */
package kd.hr.hbp.business.domain.odc.service;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.domain.odc.util.FieldConfigMap;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hbp.common.odc.DimValueResultDTO;
import kd.hr.hbp.common.odc.FieldNameInfo;
import kd.hr.hbp.common.odc.PositionTypeEnum;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description: 数据过滤服务
 */

public class DataFilterService {

    private DataFilterService(){

    }

    /**
     * Holder class: the JVM initialises it, and so creates INSTANCE, only on the first getInstance
     * call, and class initialisation runs once, so no explicit locking is needed.
     */
    private static class DataFilterServiceInstance {
        private static DataFilterService INSTANCE = new DataFilterService();
    }

    public static DataFilterService getInstance() {
        return  DataFilterServiceInstance.INSTANCE;
    }
    /**
     * 获取组织权限
     * @param  entityNum  实体标识
     * @return  组织权限
     */
    public DimValueResultDTO getOrgDesignPerm(String entityNum){
        DimValueResultDTO dimValueResultDto = new DimValueResultDTO();
        // Asks the hrcs permission service for the current user's orgdesign dimension values for
        // this entity within the entity's app; each value carries an org id and a flag for whether
        // its subordinates are included.
        DimValueResultWithSub dimValueResultWithSub = (DimValueResultWithSub)HRMServiceHelper.invokeBizService("hrmp","hrcs","IHRCSBizDataPermissionService",
                "getEntityDimValueWithSub", RequestContext.getOrCreate().getCurrUserId(),  BizAppServiceHelp.getAppIdByFormNum(entityNum),
                entityNum, "47150e89000000ac", "orgdesign");
        // Filled only when the user lacks full permission; with isAll true the list stays empty,
        // so callers must check isAll before reading the ids.
        List<Long> orgIds = new ArrayList(dimValueResultWithSub.getDimValues().size());
        if (!dimValueResultWithSub.isAll()){
            List<Long> includeSubIds = new ArrayList(dimValueResultWithSub.getDimValues().size());
            for(DimValueSubInfo dimValue : dimValueResultWithSub.getDimValues()){
                // A dimension value may arrive in several forms, so HRJSONUtils converts it to a
                // long id.
                Long orgId = HRJSONUtils.getLongValOfCustomParam (dimValue.getValue());
                // Orgs flagged to include subordinates are gathered for one batch expansion; the
                // others are taken as they are.
                if(dimValue.isContainSub()){
                    includeSubIds.add(orgId);
                } else{
                    orgIds.add(orgId);
                }
            }
            if(!HRCollUtil.isEmpty(includeSubIds)){
                // Expands all gathered orgs in one call and appends the result. orgIds is a list,
                // so an org reached both directly and by expansion appears twice. For example,
                // values A (no sub) and B (with sub) give A followed by the ids the call returns
                // for B.
                List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("25", includeSubIds, true,	true);
                orgIds.addAll(allSubordinateOrgs);
            }
        }
        dimValueResultDto.setAll(dimValueResultWithSub.isAll());
        dimValueResultDto.setOrgIds(orgIds);
        return dimValueResultDto;
    }

    /**
     * 获取指定属性的可管组织权限
     * @param entityNum 实体标识
     * @param propKey 属性标识
     * @return 可管组织权限
     */
    public  DimValueResultDTO getOrgTeamPerm(String entityNum, String propKey){
        DimValueResultDTO  dimValueResultDto = new DimValueResultDTO();
        // Asks the same permission service for the org teams the user may manage for the given
        // property key, grouped by team type.
        AuthorizedOrgTeamResult authorizedOrgTeamResult = (AuthorizedOrgTeamResult)HRMServiceHelper.invokeBizService("hrmp","hrcs","IHRCSBizDataPermissionService",
                "getAuthorizedOrgTeamsF7", RequestContext.getOrCreate().getCurrUserId(),  BizAppServiceHelp.getAppIdByFormNum(entityNum),
                entityNum, "47150e89000000ac", propKey);
        dimValueResultDto.setAll(authorizedOrgTeamResult.isHasAllOrgPerm());
        List<Long> orgIdList = new ArrayList<>();
        // All team types are flattened into one list, and empty groups are skipped.
        authorizedOrgTeamResult.getHasPermOrgTeamMap().forEach((teamType, orgList) ->{
            if(!CollectionUtils.isEmpty(orgList)){
                orgIdList.addAll(orgList);
            }
        });
        // Ids are translated into admin org business ids only under partial permission with at
        // least one org. Otherwise setOrgIds is never called, so the DTO keeps its default org
        // ids.
        if(!dimValueResultDto.isAll() && orgIdList.size() >0){
            List<Long>  adminorgBoids = BizMserviceInvokeService.getInstance().queryAdminBoIdByIds(orgIdList);
            dimValueResultDto.setOrgIds(adminorgBoids);
        }
        return dimValueResultDto;
    }


    /**
     * 构造标准岗位Qfilter
     * @param adminOrgId 管理组织内码
     * @return 标准岗位Qfilter
     */
    public QFilter getQFilterWithStdposition(long adminOrgId){
        // Zero means no org was chosen, and null tells the caller to add no restriction.
        if(adminOrgId == 0) {
            return null;
        }
        Map<Long, List<DynamicObject>> stdpositionMap = BizMserviceInvokeService.getInstance().queryStdPositionByOrg(ImmutableList.of(adminOrgId));
        List<DynamicObject> standardPositions = stdpositionMap.get(adminOrgId);
        if(standardPositions == null || standardPositions.isEmpty()){
            // The org exists but has no standard positions. A boid = null condition is returned
            // instead of null, so the caller still receives a filter rather than an unrestricted
            // query.
            return  new QFilter("boid", "=", null);
        }
        // The standard positions' id values are matched against boid.
        List<Long> ids = standardPositions.stream().map(dyInfo -> dyInfo.getLong("id")).collect(Collectors.toList());
        return  new QFilter("boid", "in", ids);
    }

    /**
     * 构造标准岗位Qfilter
     * @param adminOrgIdList 管理组织内码列表
     * @return  标准岗位Qfilter
     */
    public QFilter getQFilterWithStdposition(List<Long> adminOrgIdList){
        // A null or empty org list means no restriction.
        if (CollectionUtils.isEmpty(adminOrgIdList))
        {
            return null;
        }
        Map<Long, List<DynamicObject>> stdpositionMap = BizMserviceInvokeService.getInstance().queryStdPositionByOrg(adminOrgIdList);
        // An empty result map, and below an empty id set, both give the same boid = null condition
        // as the single-org version.
        if(CollectionUtils.isEmpty(stdpositionMap)){
            return  new QFilter("boid", "=", null);
        }
        // A set, so a standard position returned for several orgs is listed once.
        Set<Long> ids = new HashSet<>();
        stdpositionMap.forEach((adminorgid, stdpositions) ->{
            if(!CollectionUtils.isEmpty(stdpositions)) {
                ids.addAll(stdpositions.stream().map(dyInfo -> dyInfo.getLong("id")).collect(Collectors.toList()));
            }
        });
        if(CollectionUtils.isEmpty(ids)){
            return  new QFilter("boid", "=", null);
        }
        return new QFilter("boid", "in", ids);
    }

    /**
     * 构造职务级别类别(join)Qfilter
     * @param fieldNameInfo  职务级别/类别字段信息、排序号
     * @return  职务级别类别(join) Qfilter
     */
    public QFilter getQFilterWithJobLevelScm(FieldNameInfo fieldNameInfo){
        // item1 of getJobLevelGradeScmId is the level scheme id; zero means none could be
        // resolved, and the method then returns null.
        long jobLevelScmId = getJobLevelGradeScmId(fieldNameInfo).item1;
        if(jobLevelScmId == 0) {
            return null;
        } else{
            return new QFilter("boid", "=", jobLevelScmId);
        }
    }

    /**
     * 构造职务级等类别(join)Qfilter
     * @param fieldNameInfo  职务级等级/类别字段信息、排序号
     * @return 职务级等类别(join) Qfilter
     */
    public QFilter getQFilterWithJobGradeScm(FieldNameInfo fieldNameInfo){
        // Works like the level variant but reads item2, the grade scheme id.
        long jobGradeScmId = getJobLevelGradeScmId(fieldNameInfo).item2;
        if(jobGradeScmId == 0) {
            return null;
        } else{
            return new QFilter("boid", "=", jobGradeScmId);
        }
    }

    /**
     * 构造职务级别Qfilter
     * @param fieldNameInfo  职务级别/类别字段信息、排序号
     * @return 职务级别Qfilter
     */
    public QFilter getQFilterWithJobLevel(FieldNameInfo fieldNameInfo){
        // Built from two optional parts, a scheme condition and an id-list condition. The result
        // is their conjunction, either part alone, or null when neither is found.
        QFilter qFilter = null;
        QFilter idFilter = null;
        // The field value is cast straight to long, so the scheme field is expected to hold a
        // numeric id; zero means no scheme was selected.
        long jobLevelScmId = (long) fieldNameInfo.getFieldValue(fieldNameInfo.getJobLevelScmFieldName());
        if(jobLevelScmId != 0){
            qFilter = new QFilter("joblevelscm", "=", jobLevelScmId);
        }
        Map<String, Object> positionLevelGradeMap = getPositionLevelGradeMap(fieldNameInfo);
        // Levels are taken first from the selected position or standard position.
        List<DynamicObject> jobLevels= getJobLevel(positionLevelGradeMap);
        if(CollectionUtils.isEmpty(jobLevels)){
            // If that gives none, the method falls back to the level range kept on the job, which
            // is resolved from the job field or from the position records.
            long jobId = getJobIdByPositionType(fieldNameInfo);
            jobLevels =  getLevelGradeRangesByJobId(jobId).item1;
        }
        if(!CollectionUtils.isEmpty(jobLevels)) {
            List<Long> jobLevelIdList = jobLevels.stream().map(jobLevel -> jobLevel.getLong("id")).collect(Collectors.toList());
            idFilter = new QFilter("id", "in", jobLevelIdList);
        }
        if (idFilter != null){
            // Example: scheme 7 and levels with ids 1 and 2 give id in (1, 2) and joblevelscm = 7;
            // with no scheme only the id condition remains.
            qFilter = qFilter == null ? idFilter : idFilter.and(qFilter);
        }
        return  qFilter;
    }

    /**
     * 根据岗位类型获取职位
     * @param fieldNameInfo 字段信息
     * @return 职位ID
     */
    private long getJobIdByPositionType(FieldNameInfo fieldNameInfo){
        // An explicitly selected job takes precedence over the job derived from the position.
        long jobId = (long)fieldNameInfo.getFieldValue(fieldNameInfo.getJobFieldName());
        if(jobId != 0){
           return jobId;
        }
        // String.valueOf turns a missing type into the text null, which matches neither branch, so
        // the method then returns 0.
        String positionType = String.valueOf((Object)fieldNameInfo.getFieldValue(fieldNameInfo.getPositionTypeFieldName()));
        if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), positionType))
        {
            long positionId = (long)fieldNameInfo.getFieldValue(fieldNameInfo.getPositionFieldName());
            Map<String, Object> resultMap =  BizMserviceInvokeService.getInstance().getHrPositionSingle(positionId);
            if(!HRObjectUtils.isEmpty(resultMap)){
                // The record's job may be a Long, a DynamicObject or text; getLongValOfCustomParam
                // normalises it to a long.
                return getLongValOfCustomParam(resultMap.get("job"));
            }
        }else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), positionType)){
                long stdPositionId = (long)fieldNameInfo.getFieldValue(fieldNameInfo.getStdPositionFieldName());
                Map<String, Object> resultMap =  BizMserviceInvokeService.getInstance().getStandardIpositionSingle(stdPositionId);
                if(!HRObjectUtils.isEmpty(resultMap)){
                    return getLongValOfCustomParam(resultMap.get("job"));
                }
            }
        // Reached when nothing was resolved; jobId is still 0 here.
        return jobId;
    }

    /**
     * 构造职务级等Qfilter
     * @param fieldNameInfo  职务级别/类别字段信息、排序号
     * @return 职务级等Qfilter
     */
    public QFilter getQFilterWithJobGrade(FieldNameInfo fieldNameInfo){
        QFilter qFilter = null;
        QFilter idFilter = null;
        // Mirrors getQFilterWithJobLevel, using the grade scheme field, the jobgrade key and item2
        // of the job's ranges.
        long jobgradeScmId = (long)fieldNameInfo.getFieldValue(fieldNameInfo.getJobGradeScmFieldName());
        if(jobgradeScmId != 0){
            qFilter =  new QFilter("jobgradescm", "=", jobgradeScmId);
        }
        Map<String, Object> positionLevelGradeMap = getPositionLevelGradeMap(fieldNameInfo);
        List<DynamicObject> jobGrades= getJobGrade(positionLevelGradeMap);
        if(CollectionUtils.isEmpty(jobGrades)){
            long jobId = getJobIdByPositionType(fieldNameInfo);
            jobGrades =  getLevelGradeRangesByJobId(jobId).item2;
        }
        // Also checks for null, because getLevelGradeRangesByJobId passes through whatever the job
        // info map holds under its range key.
        if(jobGrades != null && !jobGrades.isEmpty()) {
            List<Long> jobGradeIdList = jobGrades.stream().map(jobGrade -> jobGrade.getLong("id")).collect(Collectors.toList());
            idFilter = new QFilter("id", "in", jobGradeIdList);
        }
        if (idFilter != null){
            // The grade ids and the scheme condition are combined the same way as for levels.
            qFilter = qFilter == null ? idFilter : idFilter.and(qFilter);
        }
        return  qFilter;
    }

    /**
     * 根据职务规范SCM实体数据范围获取职务规范Qfilter
     * @param  useOrgIdList 使用组织ID列表
     * @return  职务规范Qfilter
     */
    public QFilter getJobGradeScmQFilterWithUseOrgIdList(List<Long> useOrgIdList){
        // Looks up the grade schemes usable by these orgs. A null or empty result gives null,
        // which getJobGradeScmFilter turns into an empty in list.
        List<Long> gradeScmIdList = BizMserviceInvokeService.getInstance().getJobGradeScmIdsByUseorgIdList(useOrgIdList);
        if(!CollectionUtils.isEmpty(gradeScmIdList))
        {
            return new QFilter("jobgradescm", "in", gradeScmIdList);
        }
        return null;
    }

    /**
     * 根据职务级别SCM实体数据范围获取职务级别Qfilter
     * @param  useOrgIdList  使用组织ID列表
     * @return  职务级别Qfilter
     */
    public QFilter getJobLevelScmQFilterWithUseOrgIdList(List<Long> useOrgIdList){
        // Does the same lookup for level schemes, for use by getJobLevelScmFilter.
        List<Long> levelScmIdList =  BizMserviceInvokeService.getInstance().getJobLevelScmIdsByUseorgIdList(useOrgIdList);
        if(!CollectionUtils.isEmpty(levelScmIdList))
        {
            return new QFilter("joblevelscm", "in", levelScmIdList);
        }
        return null;
    }

    /***
     * 根据岗位类型获取岗位或标准岗位信息
     * @param fieldNameInfo 字段标识、对应的排序号
     * @return 岗位或标准岗位信息
     */
    private Map<String, Object> getPositionLevelGradeMap(FieldNameInfo fieldNameInfo){
        // The position type decides whether the position field or the standard position field
        // supplies the id.
        String positionType = String.valueOf((Object)fieldNameInfo.getFieldValue(fieldNameInfo.getPositionTypeFieldName()));
        Map<String, Object> positionLevelGradeMap = new HashMap<>();
        if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), positionType))
        {
            long positionId = (long)fieldNameInfo.getFieldValue(fieldNameInfo.getPositionFieldName());
            // A batch query called with a single id. The returned map is keyed by that id, and its
            // value is cast to a map expected to hold joblevel and jobgrade lists.
            Map<Long, Object> jobInfoMap = BizMserviceInvokeService.getInstance().queryJobLevelAndJobGradeByPositionIds(ImmutableList.of(positionId));
            if(!ObjectUtils.isEmpty(jobInfoMap) ) {
                // Replaces the empty map with the entry for this position, so the job put below
                // lands in that entry.
                positionLevelGradeMap = (Map<String, Object>)jobInfoMap.get(positionId);
            }

            Map<String, Object> resultMap =  BizMserviceInvokeService.getInstance().getHrPositionSingle(positionId);
            if(!HRObjectUtils.isEmpty(resultMap)){
                // Adds the position's job id under the job key.
                positionLevelGradeMap.put("job",getLongValOfCustomParam(resultMap.get("job")));
            }
        }else if (HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), positionType))
        {
            long stdPositionId = (long)fieldNameInfo.getFieldValue(fieldNameInfo.getStdPositionFieldName());
            // Runs the same two lookups for a standard position.
            Map<Long, Object> jobInfoMap = BizMserviceInvokeService.getInstance().queryJobLevelAndJobGradeByStdPositionIds(ImmutableList.of(stdPositionId));
            if(!ObjectUtils.isEmpty(jobInfoMap) ) {
                positionLevelGradeMap = (Map<String, Object>)jobInfoMap.get(stdPositionId);
            }
            Map<String, Object> resultMap =  BizMserviceInvokeService.getInstance().getStandardIpositionSingle(stdPositionId);
            if(!HRObjectUtils.isEmpty(resultMap)){
                positionLevelGradeMap.put("job", getLongValOfCustomParam(resultMap.get("job")));
            }
        }
        // Returns an empty map when the type matches neither branch.
        return positionLevelGradeMap;
    }

    /**
     * 根据职位获取维护的职级和职等范围
     * @param jobId 职位ID
     * @return 职级列表、职等列表
     */
    private Tuple<List<DynamicObject>, List<DynamicObject>> getLevelGradeRangesByJobId(Long jobId){
        Map<String, Object> jobInfoMap = new HashMap<>();
        // A job id of 0 skips the query, and the method returns two empty lists.
        if(jobId != 0){
            Map<Long,	Map<String, Object>> resultMap = BizMserviceInvokeService.getInstance().getJobLevelGradeRangeInfoByJobIds(ImmutableList.of(jobId));
            jobInfoMap = resultMap.get(jobId);
        }
        List<DynamicObject> jobGrades = new ArrayList<>();
        List<DynamicObject> jobLevels = new ArrayList<>();
        if(jobInfoMap != null && !jobInfoMap.isEmpty()) {
            // Values are taken as stored under the range keys; an absent key yields null rather
            // than an empty list.
            jobGrades =  (List<DynamicObject>) jobInfoMap.get("jobgradeRanges");
            jobLevels = (List<DynamicObject>)jobInfoMap.get("joblevelRanges");
        }
        // Levels are item1 and grades item2, the order in which callers read them.
        return Tuple.create(jobLevels, jobGrades);
    }

    /**
     * 获取职务级别SCMid、职务规范SCMid
     * @param fieldNameInfo 字段信息和排序号
     * @return (职务级别SCMid,职务规范SCMid)
     */
    private Tuple<Long, Long> getJobLevelGradeScmId(FieldNameInfo fieldNameInfo){
        // Both ids start at 0, meaning not found. They are filled first from the position or
        // standard position, then from the job.
        long jobLevelScmId = 0L;
        long jobGradeScmId = 0L;
        long jobId = 0L;
        String positionType = String.valueOf((Object)fieldNameInfo.getFieldValue(fieldNameInfo.getPositionTypeFieldName()));
        if ( HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_STDPOSITION.getValue(), positionType))
        {
            Long stdPositionId = (long)fieldNameInfo.getFieldValue(fieldNameInfo.getStdPositionFieldName());
            Map<String, Object> resultMap = BizMserviceInvokeService.getInstance().getStandardIpositionSingle(stdPositionId);
            if(!HRObjectUtils.isEmpty(resultMap)) {
                // A standard position record carries its schemes directly as joblevelscm.id and
                // jobgradescm.id.
                jobLevelScmId = getLongValOfCustomParam(resultMap.get("joblevelscm.id"));
                jobGradeScmId = getLongValOfCustomParam(resultMap.get("jobgradescm.id"));
                jobId = getLongValOfCustomParam(resultMap.get("job"));
            }
        }else if ( HRStringUtils.equals(PositionTypeEnum.POSITIONTYPE_POSITION.getValue(), positionType)) {
                Long positionId = (long) fieldNameInfo.getFieldValue(fieldNameInfo.getPositionFieldName());
                Map<String, Object>  resultMap = BizMserviceInvokeService.getInstance().getHrPositionSingle(positionId);
                if(!HRObjectUtils.isEmpty(resultMap)){
                    // A position record is read through its highest job level and highest job
                    // grade, taking the scheme of each.
                    jobLevelScmId = getLongValOfCustomParam(resultMap.get("highjoblevel.joblevelscm"));
                    jobGradeScmId = getLongValOfCustomParam(resultMap.get("highjobgrade.jobgradescm"));
                    jobId = getLongValOfCustomParam(resultMap.get("job"));
                }
        }
        // If either scheme is still unknown, the method falls back to the job: the one on the
        // record, else the job field. Only the missing id is filled. For example, level scheme 5
        // from the record with grade scheme 0 and job 9 keeps 5 and takes jobgradeScmid from job
        // 9's info.
        if (jobLevelScmId == 0 || jobGradeScmId == 0) {
            if (jobId == 0){
                jobId = (long)fieldNameInfo.getFieldValue(fieldNameInfo.getJobFieldName());
            }
            Map<String, Object> jobInfoMap = new HashMap<>();
            if(jobId != 0){
                Map<Long,	Map<String, Object>> resultMap = BizMserviceInvokeService.getInstance().getJobLevelGradeRangeInfoByJobIds(ImmutableList.of(jobId));
                jobInfoMap = resultMap.get(jobId);
            }
            // resultMap.get returns null when the job has no entry, and then both ids stay as they
            // were.
            if(jobInfoMap != null ) {
                jobLevelScmId = (jobLevelScmId != 0)?jobLevelScmId  : getLongValOfCustomParam(jobInfoMap.get("joblevelScmid"));
                jobGradeScmId = (jobGradeScmId != 0)? jobGradeScmId : getLongValOfCustomParam(jobInfoMap.get("jobgradeScmid"));
            }
        }
        return Tuple.create(jobLevelScmId, jobGradeScmId);
    }

    /**
     * 获取自定义参数转换long
     * @param object 参数值
     * @return  转换long
     */
    private static long getLongValOfCustomParam(Object object) {
        // Null maps to 0, the value the callers treat as not set.
        if (object == null) {
            return 0L;
        }

        if (object instanceof Long) {
            return (Long)object;
        }

        // Reference values arrive as DynamicObject, and their id is used.
        if (object instanceof DynamicObject) {
            return ((DynamicObject)object).getLong("id");
        }

        // Any other value is parsed from its text, so non-numeric text throws
        // NumberFormatException.
        return Long.parseLong(object.toString());
    }

    /**
     * 从职务级别/职等/岗位关联信息中获取职务级别
     * @param levelGradeMap 职务级别/职等/岗位关联信息
     * @return 职务级别
     */
    private List<DynamicObject> getJobLevel(Map<String, Object> levelGradeMap){
        // A missing map, or a missing or empty joblevel entry, gives an empty list, which makes
        // the caller fall back to the job's ranges.
        if (ObjectUtils.isEmpty(levelGradeMap) || ObjectUtils.isEmpty(levelGradeMap.get("joblevel"))) {
            return new ArrayList();
        }
        return (List)levelGradeMap.get("joblevel");
    }

    /**
     * 从职务级别/职等/岗位关联信息中获取职等
     * @param levelGradeMap  职务级别/职等/岗位关联信息
     * @return 职等
     */
    private List<DynamicObject> getJobGrade(Map<String, Object> levelGradeMap) {
        // The same rule applies to the jobgrade entry.
        if (ObjectUtils.isEmpty(levelGradeMap) || ObjectUtils.isEmpty(levelGradeMap.get("jobgrade"))) {
            return new ArrayList();
        }
        return (List)levelGradeMap.get("jobgrade");
    }

    /**
     * 获取职务规范有权限的Qfilter
     * @param entityNum 实体标识
     * @return 职务规范有权限的Qfilter
     */
    public QFilter getJobGradeScmFilter(String entityNum){
        // Uses the orgdesign permission; full permission gives null, meaning no restriction.
        DimValueResultDTO dimValueWithSub = getOrgDesignPerm(entityNum);
        if (dimValueWithSub != null && !dimValueWithSub.isAll())
        {
            QFilter gradeScmFilter = getJobGradeScmQFilterWithUseOrgIdList(dimValueWithSub.getOrgIds());
            // When no schemes exist for the permitted orgs, an in condition with an empty list is
            // returned, so the query still restricts instead of receiving null.
            return gradeScmFilter != null ? gradeScmFilter : new QFilter("jobgradescm", "in", new ArrayList<Long>());
        }
        return null;
    }

    /**
     * 获取职务级别有权限的Qfilter
     * @param  entityNum 实体标识
     * @return 职务级别有权限的Qfilter
     */
    public QFilter getJobLevelScmFilter(String entityNum){
        DimValueResultDTO dimValueWithSub = getOrgDesignPerm(entityNum);
        if (dimValueWithSub != null && !dimValueWithSub.isAll())
        {
            QFilter levelScmFilter = getJobLevelScmQFilterWithUseOrgIdList(dimValueWithSub.getOrgIds());
            // Handles level schemes by the same rule as getJobGradeScmFilter.
            return levelScmFilter != null ? levelScmFilter : new QFilter("joblevelscm", "in", new ArrayList<Long>());
        }
        return null;
    }

    /**
     * 获取可管组内和标准岗位有权限的Qfilter
     * @param  entityNum 实体标识
     * @return 可管组内和标准岗位有权限的Qfilter
     */
    public QFilter getAdminorgSuitRangeFilter(String entityNum){
        // Uses the org team permission on the entity's configured admin org field.
        DimValueResultDTO dimValueWithSub = getOrgTeamPerm(entityNum);
        if (dimValueWithSub != null && !dimValueWithSub.isAll())
        {
            // Partial permission with no orgs, including the case where orgIds was never set,
            // yields boid = null.
            if (CollectionUtils.isEmpty(dimValueWithSub.getOrgIds())) {
                return new QFilter("boid", "=", null);
            }
            // Otherwise only standard positions of the permitted admin orgs pass.
            return getQFilterWithStdposition(dimValueWithSub.getOrgIds());
        }
        return null;
    }

    /**
     * 获取可管组内权限
     * @param  entityNum 实体标识
     * @return 可管组内权限
     */
    private DimValueResultDTO getOrgTeamPerm(String entityNum){
        DimValueResultDTO permResult;
        // Reads the entity's configured field names from FieldConfigMap.
        FieldNameInfo fieldNameInfo = FieldConfigMap.getFieldName(entityNum);
        // Entities without an admin org field are treated as fully permitted, so
        // getAdminorgSuitRangeFilter returns null for them.
        if(HRStringUtils.isEmpty(fieldNameInfo.getAdminOrgFieldName())) {
            permResult = new DimValueResultDTO();
            permResult.setAll(true);
        } else{
            // The admin org field name serves as the property key for the team permission query.
            permResult = getOrgTeamPerm(entityNum, fieldNameInfo.getAdminOrgFieldName());
        }
        return permResult;
    }

}
