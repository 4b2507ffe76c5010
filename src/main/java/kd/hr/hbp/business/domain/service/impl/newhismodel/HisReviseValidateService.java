/*
 * Validation helpers for revising versions of history data. saveValidate is the main entry point.
 * It accepts only entities built on the line-time sequence template. For each submitted entity it
 * runs up to three checks: for a first revision of control base data, the effective date must not
 * be later than that of the personalized data; the effective end date must equal the stored one;
 * and no entry or second-level sub-entry row that exists in storage may be missing. It then
 * gathers failures and success and failure counts into an HrApiResponse. Other public methods
 * answer metadata, user and organization questions for callers.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseFailDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @ClassName: HisReviseValidateService
 * @Description: 修订校验服务
 */
public class HisReviseValidateService {

    private static final Log LOGGER = LogFactory.getLog(HisReviseValidateService.class);

    /**
     * 分录boid字段名前缀
     * */
    private final String ENTRY_BOID = "entryboid";

    /**
     * Lazily created single instance. Volatile makes the double-checked creation in getInstance
     * publish a fully built object.
     */
    private static volatile HisReviseValidateService hisReviseValidateService = null;

    public static HisReviseValidateService getInstance() {
        if (hisReviseValidateService == null) {
            synchronized (HisVersionNumberService.class) {
                if (hisReviseValidateService == null) {
                    hisReviseValidateService = new HisReviseValidateService();
                }
            }
        }
        return hisReviseValidateService;
    }

    /**
     * 判断该实体是否继承自控制基数据
     * @param entity 实体编码
     */
    public boolean isCtrlBaseData(String entity){
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entity).getAllFields();
        // Returns true only when the entity has all four fields createorg, org, useorg and
        // ctrlstrategy. If any one is missing, the result is false.
        return allFields.keySet().containsAll(Stream.of("createorg", "org", "useorg", "ctrlstrategy").collect(Collectors.toSet()));
    }

    /**
     * 判断是否只有两个版本，1 发布，2 草稿，则这两个版本修订后，版本的一个id会产生变化，整体数据结构就会出现变化，不允许修订
     * @param entity 实体编码
     * @param boid boid
     * @return true：该数据仅有两个版本，false：反之
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean hasOnlyOneVersion(String entity, Object boid){
        // Only versions in these five statuses are counted. Rows in any other status are left out
        // of the query.
        List<String> dateStatus = Stream.of(EnumHisDataVersionStatus.DELETED.getStatus(),
                EnumHisDataVersionStatus.DISCARDED.getStatus(),
                EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                EnumHisDataVersionStatus.EFFECTING.getStatus(),
                EnumHisDataVersionStatus.INVALIDED.getStatus()).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        QFilter qFilter = new QFilter("boid", "=", boid).and("datastatus", "in", dateStatus);
        DynamicObject[] dys = helper.queryOriginalArray("id,datastatus", qFilter.toArray());
        // Returns true for exactly two matching rows; one row or three rows both give false.
        return dys.length == 2;
    }

    /**
     * 判断该版本实体是否时树型
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean isTreeModel(String entity){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entitymeta");
        // Gets the metadata ids of the tree templates first, so that the entity's ancestors can be
        // matched against them.
        QFilter treeTplFilter = new QFilter("number", "in", HisSysConstants.Tree_TPL);
        DynamicObject[] dys = helper.queryOriginalArray("id", treeTplFilter.toArray());
        List<String> parentIds = Arrays.stream(dys).map(dy -> dy.getString("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("number", "=", entity);
        DynamicObject entityMeta = helper.queryOriginalOne("id,inheritpath", qFilter.toArray());
        String inheritpath = entityMeta.getString("inheritpath");
        // inheritpath is a comma-separated list of ancestor metadata ids. For example, "a,b" with
        // "b" among the template ids gives true.
        String[] inheritpathArray = inheritpath.split(",");
        for (String inheritId : inheritpathArray){
            if (parentIds.contains(inheritId)){
                return true;
            }
        }
        return false;
    }

    /****
     * 根据用户id获取用户头像链接
     * @param userIds 用户id集合
     */
    public Map<Long, String> getUserAvatarPath(List<Long> userIds) {
        // Passes the list straight to the platform helper with the flag set to true; the result is
        // not processed here.
        return UserServiceHelper.getUserAvatarPath(userIds,true);
    }

    /**
     * 根据用户id获取用户名称
     * @param userId 用户id
     */
    @ExcludeFromJacocoGeneratedReport
    public String getNameByUserId(Long userId){
        String selectFields = "id, name";
        QFilter idFilter = new QFilter("id", "=", userId);
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter[] qFilters = { idFilter, enableFilter };
        // Only an enabled user is loaded, through the cache. A missing or disabled user falls back
        // to the id as text, so user 42 yields "42".
        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);
        if (userObj != null) {
            return userObj.getString("name");
        }
        return String.valueOf(userId);
    }

    /**
     * 判断当前用户业务组织和传入的业务组织是否一致
     * 这里的业务组织是指已选择的业务范围
     * @param view filterView
     * @param pkId 当前行数据id
     * @param billFormId 实体号
     * @return 一致: true, 不一致: false
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean reviseOrgValidate(IFormView view, Object pkId, String billFormId){
        // 获取当前行数据的业务组织信息
        HRBaseServiceHelper helper = new HRBaseServiceHelper(billFormId);
        // Loads the stored row by primary key and reads its organization fields from it.
        DynamicObject rowData = helper.queryOne(pkId);
        // 是否继承控制基础数据
        boolean isCtrlBaseData = rowData.containsProperty("createorg") && rowData.containsProperty("org") &&
                rowData.containsProperty("useorg") && rowData.containsProperty("ctrlstrategy");
        // Rows that lack any of the four control-base-data properties pass without an organization
        // comparison.
        if (!isCtrlBaseData){
            // 不是控制基数据直接返回
            return true;
        }
        // 获取传入参数的使用组织id
        String useOrgID = (String)view.getFormShowParameter().getCustomParam("useorgId");
        // 获取数据的创建组织id
        DynamicObject createorg = rowData.getDynamicObject("createorg");

        if (null == useOrgID && null != rowData.getDynamicObject("useOrg")){
            useOrgID = rowData.getDynamicObject("useOrg").getPkValue().toString();
        }
        // 判断创建组织是否和业务组织相等
        String createorgId = String.valueOf(createorg.getPkValue());
        // Compares the ids as strings. If no use-org id was found, equals(null) returns false, so
        // the check fails.
        return createorgId.equals(useOrgID);
    }

    /**
     * 修订保存校验
     * @param dataEntitys 当前页面数据实体
     */
    @ExcludeFromJacocoGeneratedReport
    public HrApiResponse<HisVersionReviseResultBo> saveValidate(DynamicObject [] dataEntitys){
        HrApiResponse<HisVersionReviseResultBo> apiResponse = new HrApiResponse<>();
        // A null or empty array fails at once with code FAIL and no result data.
        if (dataEntitys == null || dataEntitys.length < 1){
            apiResponse.setErrorMessage(ResManager.loadKDString("参数不允许为空。", "HisReviseValidateService_1", "hrmp-hbp-business"));
            apiResponse.setSuccess(Boolean.FALSE);
            apiResponse.setCode(EnumResponseCode.FAIL.getCode());
            return apiResponse;
        }

        // The entity type of the first element decides the template check and the end-date query
        // for the whole array.
        String entityNumber = dataEntitys[0].getDataEntityType().getName();
        String inhRelation = HisCommonService.getInstance().entityInhRelation(entityNumber);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        //校验是否为时序实体
        if(!HRStringUtils.equals(inhRelation, EnumEntityTpl.LINETIMESEQ_TPL.getNumber())){
            apiResponse.setErrorMessage(ResManager.loadKDString("仅支持时序历史数据使用修订功能。", "HisReviseValidateService_5", "hrmp-hbp-business"));
            apiResponse.setSuccess(Boolean.FALSE);
            apiResponse.setCode(EnumResponseCode.FAIL.getCode());
            return apiResponse;
        }
        // The ids are put into a set, so duplicate ids are queried once.
        Set<Long> idSet = Arrays.stream(dataEntitys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        //查询传递数据数据库中失效时间
        Map<Long, Date> mapEffEndDate = HisCommonEntityRepository.getEffEndDateByIds(serviceHelper, idSet);
        // If no stored end dates are found for any id, the whole batch is rejected before any
        // per-entity check runs.
        if (mapEffEndDate == null || mapEffEndDate.isEmpty()){
            apiResponse.setErrorMessage(ResManager.loadKDString("未查询到传递数据的失效日期。", "HisReviseValidateService_4", "hrmp-hbp-business"));
            apiResponse.setSuccess(Boolean.FALSE);
            apiResponse.setCode(EnumResponseCode.FAIL.getCode());
            return apiResponse;
        }
        HisVersionReviseResultBo resultBo = new HisVersionReviseResultBo();
        // Each entity gets one fail object. Its id is set only when at least one check fails, and
        // that id is what marks it as a failure at the end.
        List<HisVersionReviseFailDataBo> failDataBoList = new ArrayList<>(dataEntitys.length);
        for (DynamicObject dataEntity : dataEntitys){
            HisVersionReviseFailDataBo failDataBo = new HisVersionReviseFailDataBo();
            List<String> errorMsgList = new ArrayList<>(2);

            //第一次修订，firstbsed == bsed，校验生效日期是否晚于个性化数据中较小的生效日期，
            if (HRStringUtils.equals(inhRelation, EnumEntityTpl.LINETIMESEQ_TPL.getNumber())
            ){
                // A non-empty message from the first-revision date check marks the entity with
                // level Error.
                String errorMsg = saveTimeValidate(dataEntity);
                if (HRStringUtils.isNotEmpty(errorMsg)){
                    failDataBo.setId(dataEntity.getLong("id"));
                    failDataBo.setErrorLevel(ErrorLevel.Error);
                    errorMsgList.add(errorMsg);
                }
            }

            //校验是否修改失效时间
            if (HRStringUtils.equals(inhRelation, EnumEntityTpl.LINETIMESEQ_TPL.getNumber())){
                Long id = dataEntity.getLong("id");
                // The end date cannot be cleared. A null value counts as a changed end date.
                Date effEndDate = dataEntity.getDate("bsled");
                if (effEndDate == null){
                    failDataBo.setId(dataEntity.getLong("id"));
                    failDataBo.setErrorLevel(ErrorLevel.Error);
                    errorMsgList.add(ResManager.loadKDString("不允许修改失效时间。", "HisReviseValidateService_2", "hrmp-hbp-business"));
                } else {
                    Date effEndDateFromDB = mapEffEndDate.get(id);
                    // The submitted id must have a stored end date; otherwise the version is
                    // treated as absent from the database.
                    if (effEndDateFromDB == null){
                        failDataBo.setId(dataEntity.getLong("id"));
                        failDataBo.setErrorLevel(ErrorLevel.Error);
                        errorMsgList.add(ResManager.loadKDString("不允许用数据库不存在的版本来修订。", "HisReviseValidateService_3", "hrmp-hbp-business"));
                    } else if (effEndDate.getTime() != (effEndDateFromDB.getTime())){
                        failDataBo.setId(dataEntity.getLong("id"));
                        failDataBo.setErrorLevel(ErrorLevel.Error);
                        errorMsgList.add(ResManager.loadKDString("不允许修改失效时间。", "HisReviseValidateService_2", "hrmp-hbp-business"));
                    }
                }
            }
            //明细删除
            boolean dataValidate = saveDataValidate(dataEntity);
            if (!dataValidate){
                failDataBo.setId(dataEntity.getLong("id"));
                failDataBo.setErrorLevel(ErrorLevel.FatalError);
                errorMsgList.add(ResManager.loadKDString("不允许删除单据体。", "HisReviseValidateService_0", "hrmp-hbp-business"));
            }
            failDataBo.setErrorMsgs(errorMsgList);
            // Only entities whose id was set by a failed check are collected; passing entities add
            // nothing to the list.
            if (failDataBo.getId() != null && failDataBo.getId() != 0){
                failDataBoList.add(failDataBo);
            }
        }
        //失败数量
        long failCount = failDataBoList.stream().filter(e -> e != null && e.getId() != null && e.getId() != 0).count();
        //成功数量
        long successCount = dataEntitys.length - failCount;
        resultBo.setFailDataBos(failDataBoList);
        resultBo.setFailtCount(failCount);
        resultBo.setSuccessCount(successCount);
        // The response succeeds only when nothing failed. The result data is attached in both
        // cases.
        apiResponse.setSuccess(failCount == 0 ? true : false);
        apiResponse.setCode(failCount == 0 ? EnumResponseCode.SUCCESS.getCode() : EnumResponseCode.FAIL.getCode());
        apiResponse.setData(resultBo);
        return apiResponse;
    }

    /**
     * 校验单据体数据是否缺失，包含一对一、一对多、多对一，不考虑二级以下的子单据体
     * @param newDyn 构造的新实体
     * @return true : 数据未发生丢失 false: 数据发生丢失
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean saveDataValidate(DynamicObject newDyn) {
        Object pkId = newDyn.getPkValue();
        String entity = newDyn.getDataEntityType().getName();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        // The stored version is loaded by the same primary key. If it is not found, oldEntry stays
        // null for every collection and the method returns true.
        DynamicObject oldDyn = helper.loadSingle(pkId);

        // 获取所有的一对多的子单据体
        List<ICollectionProperty> collectionProperties = newDyn.getDataEntityType()
            .getProperties().getCollectionProperties(false);

        // 遍历子单据体
        for (ICollectionProperty subEntryProperty : collectionProperties) {
            // The lower-cased property name is used to read the same collection from the new
            // object.
            String subEntryName = subEntryProperty.getName().toLowerCase();
            // 跳过辅助属性以及没有别名的，以及多对多的
            if (subEntryProperty instanceof DynamicLocaleProperty || HRStringUtils.isEmpty(
                subEntryProperty.getItemType().getAlias())
                || subEntryProperty instanceof MulBasedataProp) {
                // Locale collections, collections whose item type has no alias, and multi-basedata
                // collections are not compared.
                continue;
            }
            DynamicObjectCollection newEntry = newDyn.getDynamicObjectCollection(subEntryName);
            DynamicObjectCollection oldEntry =
                oldDyn != null ? (DynamicObjectCollection)subEntryProperty.getValueFast(oldDyn)
                    : null;
            // 存在老的子单据体，才去比对
            if (oldEntry != null) {
                // Every stored row that has a primary key must reappear in the new entry, matched
                // by its entryboid value and not by its row pk.
                for (int i = 0; i < oldEntry.size(); i++) {
                    DynamicObject oldRowData = oldEntry.get(i);
                    Object pkValue = oldRowData.getPkValue();
                    // 老的Id属性为空则不用比对
                    if (HRObjectUtils.isEmpty(pkValue)) {
                        continue;
                    }

                    // 获取entryboid字段名
                    String entryBoidProperty = ENTRY_BOID;
                    // Uses the first BigInt property whose name starts with "entryboid". If there
                    // is none, the literal "entryboid" is used.
                    for (IDataEntityProperty property : oldEntry.getDynamicObjectType()
                        .getProperties()) {
                        if (property.getName().startsWith(ENTRY_BOID)
                            && property instanceof BigIntProp) {
                            entryBoidProperty = property.getName();
                            break;
                        }
                    }
                    long entryBoid = oldRowData.getLong(entryBoidProperty);
                    String finalEntryBoidProperty = entryBoidProperty;
                    // 若新单据体内找不到该行就返回false
                    DynamicObject newRowData = newEntry.stream().filter(
                        row -> row.getLong(finalEntryBoidProperty) == entryBoid).findFirst().orElse(null);
                    if (newRowData == null) {
                        return false;
                    }
                    // 新单据体存在，则比对二级子单据体
                    boolean subEntryKept = validateSubEntry(oldRowData, newRowData);
                    if (!subEntryKept) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 校验第二级子单据体是否丢失
     * @param oldRowData 老的子分录行
     * @param newRowData 新的子分录行
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean validateSubEntry(DynamicObject oldRowData, DynamicObject newRowData) {
        // 获取所有的一对多的子单据体
        List<ICollectionProperty> properties = oldRowData.getDataEntityType()
            .getProperties().getCollectionProperties(false);
        // 兼容一下newRowData为空的情况
        DynamicObjectCollection emptyCol = new DynamicObjectCollection();
        // Locale collections and multi-basedata collections are skipped. Unlike the first level,
        // alias-less collections are still compared.
        for (ICollectionProperty property : properties) {
            // 跳过辅助属性
            if (property instanceof DynamicLocaleProperty) {
                continue;
            }
            // 跳过多对多
            if (property instanceof MulBasedataProp) {
                continue;
            }
            DynamicObjectCollection newSubEntry =
                newRowData == null ? emptyCol
                    : (DynamicObjectCollection)property.getValueFast(newRowData);
            DynamicObjectCollection oldSubEntry =
                (DynamicObjectCollection)property.getValueFast(oldRowData);
            for (int index = 0; index < oldSubEntry.size(); index++) {
                DynamicObject oldSubRowData = oldSubEntry.get(index);
                Object pkValue = oldSubRowData.getPkValue();
                // Only a null pk is skipped at this level. Each other stored sub-row needs a new
                // sub-row with the same entryboid value.
                if (pkValue != null) {
                    String entryBoidProperty = ENTRY_BOID;
                    for (IDataEntityProperty subProperty : oldSubEntry.getDynamicObjectType()
                        .getProperties()) {
                        // The property is chosen the same way as at the first level: the first
                        // BigInt whose name starts with "entryboid".
                        if (subProperty.getName().startsWith(ENTRY_BOID)
                            && subProperty instanceof BigIntProp) {
                            entryBoidProperty = subProperty.getName();
                            break;
                        }
                    }
                    long entryBoid = oldSubRowData.getLong(entryBoidProperty);
                    String finalEntryBoidProperty = entryBoidProperty;
                    // 若找不到该行则返回false
                    boolean noneMatch = newSubEntry.stream().noneMatch(
                        row -> row.getLong(finalEntryBoidProperty) == entryBoid);
                    if (noneMatch) {
                        return false;
                    }
                }

            }
        }
        return true;
    }

    /**
     * 新数据保存校验，只对第一次修订的数据进行校验 生效日期不能晚于其个性化数据的最小生效日期。
     * @param dataEntity 当前页面实体
     */
    @ExcludeFromJacocoGeneratedReport
    private String saveTimeValidate(DynamicObject dataEntity){
        //判断当前实体是否继承自控制基数据
        boolean isCtrlBaseData = isCtrlBaseData(dataEntity.getDataEntityType().getName());
        // Only entities that have the four control-base-data fields are checked.
        if (!isCtrlBaseData){
            return null;
        }
        //仅有两个草稿版本，第一次修订，生效日期判断
        boolean hasOnlyOneVersion = HisReviseValidateService
                .getInstance().hasOnlyOneVersion(dataEntity.getDataEntityType().getName(), dataEntity.get("boid"));
        // The date rule applies only while the object has exactly two versions in the counted
        // statuses, which is treated as the first revision.
        if (!hasOnlyOneVersion){
            return null;
        }
        //Id是否是一级版本
        Object boid = dataEntity.get("boid");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(dataEntity.getDataEntityType().getName());
        QFilter boidFilter = new QFilter("boid", "=", boid).and("iscurrentversion", "=", "1");
        // Reads the current version for this boid. With none, there is nothing to compare and the
        // check passes.
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("id,masterid", boidFilter.toArray());
        if (dynamicObject == null){
            return null;
        }
        long id = dynamicObject.getLong("id");
        // Rows whose masterid is the current version's id, excluding that version itself, count as
        // its personalized data.
        QFilter qFilter = new QFilter("masterid", "=", id).and("id", "!=", id);
        DynamicObject[] dys = serviceHelper.queryOriginalArray("id,firstbsed", qFilter.toArray());
        boolean isPersionalized = dys.length > 0;
        if (isPersionalized){
            Date bsed = dataEntity.getDate("bsed");
            // The firstbsed dates are sorted in ascending order, so element 0 is the earliest.
            List<Date> firstbseds = Arrays.stream(dys).map(dy -> dy.getDate("firstbsed")).sorted(Date::compareTo).collect(Collectors.toList());
            Date firstbsed = firstbseds.get(0);
            //生效日期晚于个性化数据中较小的生效日期
            if (bsed.after(firstbsed)) {
                String userPatternDate = HRDateTimeUtils.getUserSettingFormat().format(firstbsed);
                return String.format(ResManager.loadKDString("生效日期不得晚于其个性化数据的生效日期：%s。", "HisReviseValidateService_6", "hrmp-hbp-business"), userPatternDate);
            }
        }
        return null;
    }

}
