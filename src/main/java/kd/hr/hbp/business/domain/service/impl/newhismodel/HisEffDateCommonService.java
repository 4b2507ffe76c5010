/*
 * Works out and checks the dates of history data versions. It turns a start and end date into a
 * status of to be effective, effective or invalid by comparing them with the current time, and it
 * walks a sorted version array backwards to set each version's status again. It also checks the
 * date ranges of each business object in two ways: whether any two ranges overlap, and whether new
 * ranges leave a gap against the overall span of the existing versions. validateVersionDisconnect
 * runs four steps in order: sort, compute the span, merge adjacent ranges, then mark gaps. These
 * steps change the same EffStartEndDateBo objects in place, both their dates and their index sets.
 * One lazily created instance is reached through getInstance, and several methods call back
 * through it instead of through this.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisValidateRespBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.newhismodel.IHisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 历史数据生失效日期公共逻辑
 */
public class HisEffDateCommonService implements IHisEffDateCommonService {

    private static final Log LOGGER = LogFactory.getLog(HisEffDateCommonService.class);

    /**
     * volatile makes sure that a thread which sees a non-null reference also sees a fully
     * constructed object, which the double-checked locking below relies on.
     */
    private static volatile HisEffDateCommonService hisEffDateCommonService = null;

    public static HisEffDateCommonService getInstance() {

        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer check from each building an instance.
        if (hisEffDateCommonService == null) {
            synchronized (HisEffDateCommonService.class) {
                if (hisEffDateCommonService == null) {
                    hisEffDateCommonService = new HisEffDateCommonService();
                }
            }
        }
        return hisEffDateCommonService;
    }

    /**
     * 计算状态
     *
     * @param effStartDate 生效日期
     * @param effEndDate   失效日期
     */
    @Override
    public String calcDataStatus(Date effStartDate, Date effEndDate) {

        // A reversed range gives null instead of a status.
        if (effEndDate.getTime() < effStartDate.getTime()) {
            return null;
        }
        Date now = new Date();
        //时间相加一天
        Calendar calendarEndTime = Calendar.getInstance();
        // The end date counts as a whole day: adding one day gives an exclusive upper bound, so an
        // end of 2022-01-10 00:00 stays effective until just before 2022-01-11 00:00.
        calendarEndTime.setTime(effEndDate);
        calendarEndTime.add(Calendar.DATE, 1);

        // The start is inclusive: at exactly effStartDate the status is already effective, not to
        // be effective.
        if (now.getTime() < effStartDate.getTime()) {
            return EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus();
        }

        if (now.getTime() >= effStartDate.getTime()
                && now.getTime() < calendarEndTime.getTime().getTime()) {
            return EnumHisDataVersionStatus.EFFECTING.getStatus();
        }

        if (now.getTime() >= calendarEndTime.getTime().getTime()) {
            return EnumHisDataVersionStatus.INVALIDED.getStatus();
        }

        return null;
    }

    /**
     * 计算计划版本生失效日期状态
     *
     * @param planBsed  计划生效日期
     * @param planBsLed 计划失效日期
     * @return 数据状态
     */
    public String calcPlanDateDataStatus(Date planBsed, Date planBsLed) {
        // Unlike calcDataStatus, the end bound is exclusive and used as given, with no day added.
        // reBuildDataStatusBySortedArray passes an end one millisecond before the next version's
        // start.
        Date now = new Date();
        if (now.getTime() < planBsed.getTime()) {
            return EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus();
        }

        if (now.getTime() >= planBsed.getTime()
                && now.getTime() < planBsLed.getTime()) {
            return EnumHisDataVersionStatus.EFFECTING.getStatus();
        }

        if (now.getTime() >= planBsLed.getTime()) {
            return EnumHisDataVersionStatus.INVALIDED.getStatus();
        }

        return null;
    }

    /**
     * 根据排序好的生效日期，失效日期计算数据状态
     *
     * @param dynamicObjects 多个按照升序排序后的数据
     * @return 需要更新的历史版本
     */
    public List<DynamicObject> reBuildDataStatusBySortedArray(DynamicObject[] dynamicObjects) {
        // Each row that ends up with a changed status and a non-empty hisversion is added to this
        // list. A changed row with no hisversion still gets its new status in memory.
        List<DynamicObject> needUpdateVersion = Lists.newArrayListWithExpectedSize(
                dynamicObjects.length);
        // Empty input gives null, while input where nothing changes gives an empty list.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }

        // The latest version has no later neighbour, so its planned end is the far-future date.
        Date planBsled = HisEffDateCommonService.getInstance().getDate2999(null);
        boolean findEffectingVersion = false;
        // The field check reads only the first element's type, so every row is handled as if it
        // had the same properties.
        boolean hasPlanBsedField = dynamicObjects[0].getDynamicObjectType().getProperties()
                .containsKey("changebsed");
        //从后向前遍历
        for (int i = dynamicObjects.length - 1; i >= 0; i--) {
            DynamicObject dynamicObject = dynamicObjects[i];
            Date planBsed = null;
            //优先取计划生效日期
            if (hasPlanBsedField) {
                planBsed = dynamicObject.getDate("changebsed");
            }
            //如果没有计划生效日期, 则取实际生效日期
            if (planBsed == null) {
                planBsed = dynamicObject.getDate("bsed");
            }
            //生效日期为null时，不参与计算
            if (planBsed == null) {
                // A row with no start date is skipped before planBsled moves, so the next earlier
                // row still ends just before the last dated version.
                continue;
            }
            String dataStatus = dynamicObject.getString("datastatus");
            // Only rows that already hold one of these three statuses get a new status; rows in
            // any other status still move planBsled at the end of the loop.
            if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dataStatus)
                    || EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(dataStatus)
                    || EnumHisDataVersionStatus.INVALIDED.getStatus().equals(dataStatus)) {
                // Once a later version is effective, every earlier version is invalid whatever its
                // dates, so at most one version is effective.
                if (findEffectingVersion) {
                    //如果找到一条生效中的数据，需要将日期状态统一：失效
                    String newDateStatus = EnumHisDataVersionStatus.INVALIDED.getStatus();
                    if (!newDateStatus.equals(dataStatus)) {
                        dynamicObject.set("datastatus", newDateStatus);
                        String version = dynamicObject.getString("hisversion");
                        if (StringUtils.isNotEmpty(version)) {
                            needUpdateVersion.add(dynamicObject);
                        }
                    }
                    continue;
                }
                // Example with starts of 2022-01-01 and 2023-01-01 and now at 2022-06-01: the last
                // row runs from 2023-01-01 to the far date and is to be effective; the earlier row
                // ends at 2022-12-31 23:59:59.999 and is effective; any row before it becomes
                // invalid.
                String newDateStatus = calcPlanDateDataStatus(planBsed, planBsled);
                if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(newDateStatus)) {
                    findEffectingVersion = true;
                }
                if (!newDateStatus.equals(dataStatus)) {
                    dynamicObject.set("datastatus", newDateStatus);
                    String version = dynamicObject.getString("hisversion");
                    if (StringUtils.isNotEmpty(version)) {
                        needUpdateVersion.add(dynamicObject);
                    }
                }
            }
            // The end of the next earlier version is set one millisecond before this version's
            // start, so the two ranges share no instant.
            planBsled = new Date(planBsed.getTime() - 1);
        }
        return needUpdateVersion;
    }

    /**
     * 获取2999-12-31
     *
     * @param sdf 格式化对象，入参为空时，默认yyyy-MM-dd
     * @return 日期
     */
    @Override
    public Date getDate2999(SimpleDateFormat sdf) {
        // With no formatter, yyyy-MM-dd is used. A formatter that is passed in has its time zone
        // changed here, which the caller will see.
        if (sdf == null) {
            sdf = new SimpleDateFormat("yyyy-MM-dd");
        }
        sdf.setTimeZone(KDDateUtils.getSysTimeZone());
        Date date2999 = null;
        try {
            // If the given pattern cannot parse this text, the exception is dropped and null is
            // returned.
            date2999 = sdf.parse("2999-12-31");
        } catch (ParseException e) {
        }
        return date2999;
    }

    public Date getToday() {
        long current = System.currentTimeMillis();
        // Rounds down to midnight in the JVM default zone. Adding the raw offset turns the instant
        // into local milliseconds, the remainder is the time since local midnight, and subtracting
        // it leaves midnight. At +8h and 10:00 local, 36,000,000 ms are removed. The raw offset
        // leaves out daylight saving.
        long dayTime = current - (current + TimeZone.getDefault().getRawOffset()) % (1000 * 3600 * 24);
        return new Date(dayTime);
    }

    /**
     * 获取所有生效日期失效日期区间最大的一个，即起始日期为最小的，结束日期为最大的
     *
     * @param effStartEndDateBoList 多个生失效日期区间
     * @return 最大的日期区间
     */
    @Override
    public EffStartEndDateBo getAllEffVersionDateSection(List<EffStartEndDateBo> effStartEndDateBoList) {
        if (effStartEndDateBoList == null || effStartEndDateBoList.size() == 0) {
            return null;
        }
        // The first range is copied into a new object, so the input ranges are never changed.
        EffStartEndDateBo effStartEndDateBo = null;
        for (EffStartEndDateBo startEndDateBo : effStartEndDateBoList) {
            Date startDate = startEndDateBo.getEffectStartDate();
            Date endDate = startEndDateBo.getEffectEndDate();
            if (effStartEndDateBo == null) {
                effStartEndDateBo = new EffStartEndDateBo();
                effStartEndDateBo.setEffectStartDate(startDate);
                effStartEndDateBo.setEffectEndDate(endDate);
                continue;
            }
            // The result keeps the smallest start and the largest end, even across gaps: ranges of
            // 01-01 to 01-05 and 03-01 to 03-10 give 01-01 to 03-10.
            if (startDate.getTime() < effStartEndDateBo.getEffectStartDate().getTime()) {
                effStartEndDateBo.setEffectStartDate(startDate);
            }
            if (endDate.getTime() > effStartEndDateBo.getEffectEndDate().getTime()) {
                effStartEndDateBo.setEffectEndDate(endDate);
            }
        }
        return effStartEndDateBo;
    }

    /**
     * 数据版本-暂存数据时校验生失效日期
     *
     * @param serviceHelper 动态实体服务
     * @param mapBoIdGroupData 按boId分组的生失效日期区间
     * @param checkOldTempData 是否需要与老数据比较
     * @param idList 数据id集合
     * @return 错误结果
     */
    @Override
    public List<HisValidateRespBo> validateTempVersionDateSection(
            HRBaseServiceHelper serviceHelper,
            Map<Long, List<EffStartEndDateBo>> mapBoIdGroupData,
            boolean checkOldTempData,
            List<Long> idList) {
        // Empty input gives null. Otherwise the result is a list, which is empty when there is no
        // overlap.
        if (mapBoIdGroupData == null || mapBoIdGroupData.size() == 0) {
            return null;
        }
        List<HisValidateRespBo> hisValidateRespBoListAll = new ArrayList<>(8);
        //查询生效和失效日期
        if (checkOldTempData) {
            // The repository gets the same map before the loop, so the check runs over whatever
            // the map holds after this call.
            HisCommonEntityRepository.getTempVersionEffEndDate(serviceHelper, idList, mapBoIdGroupData);
        }
        //分组校验
        for (Map.Entry<Long, List<EffStartEndDateBo>> entry : mapBoIdGroupData.entrySet()) {
            Long boId = entry.getKey();
            // Rows without a real boId, either null or zero, are not checked.
            if (boId == null || boId == 0) {
                continue;
            }
            List<EffStartEndDateBo> effStartEndDateBoList = mapBoIdGroupData.get(boId);
            //按人分组比较，一个人的生效日期和失效日期不能重叠
            if (effStartEndDateBoList == null) {
                continue;
            }
            // The ranges of one business object are compared only with each other, never with
            // ranges of another boId.
            EffStartEndDateBo[] effStartEndDateBos = effStartEndDateBoList.toArray(
                    new EffStartEndDateBo[effStartEndDateBoList.size()]);
            //校验当前区间
            List<HisValidateRespBo> hisValidateRespBoList = this.validateVersionDateSection(
                    serviceHelper.getEntityName(), effStartEndDateBos, boId);
            if (hisValidateRespBoList != null) {
                hisValidateRespBoListAll.addAll(hisValidateRespBoList);
            }
        }
        return hisValidateRespBoListAll;
    }

    /**
     * 校验生效日期和失效日期
     * 校验两两区间是否有重合，重合时记录错误结果
     *
     * @param entityNumber         实体编码
     * @param effStartEndDateBos   时间区间数组
     * @param boId                 boId
     */
    public List<HisValidateRespBo> validateVersionDateSection(String entityNumber,
            EffStartEndDateBo[] effStartEndDateBos, Long boId) throws KDBizException {
        // A single range cannot overlap anything and gives null; an empty array falls through and
        // gives an empty list.
        if (effStartEndDateBos == null || effStartEndDateBos.length == 1) {
            return null;
        }
        //生效日期重合的行集合
        List<HisValidateRespBo> hisValidateRespBoList = new ArrayList<>(4);
        //两两比较区间
        for (int i = 0; i < effStartEndDateBos.length; i++) {
            EffStartEndDateBo effStartEndDateBoA = effStartEndDateBos[i];
            for (int j = i + 1; j < effStartEndDateBos.length; j++) {
                EffStartEndDateBo effStartEndDateBoB = effStartEndDateBos[j];
                // A区间生效日期 < B区间生效日期
                if (effStartEndDateBoA.getEffectStartDate().getTime()
                        < effStartEndDateBoB.getEffectStartDate().getTime()) {
                    // A区间失效日期 >= B区间生效日期，A区间与B区间有重合
                    if (effStartEndDateBoA.getEffectEndDate().getTime()
                            >= effStartEndDateBoB.getEffectStartDate().getTime()) {
                        // End dates are inclusive here: A from 01-01 to 01-10 and B starting on
                        // 01-10 count as overlapping.
                        buildHisValidateRespBo(entityNumber, hisValidateRespBoList,
                                effStartEndDateBoA, effStartEndDateBoB, boId);
                    }
                    //  A区间生效日期 > B区间生效日期
                } else if (effStartEndDateBoA.getEffectStartDate().getTime()
                        > effStartEndDateBoB.getEffectStartDate().getTime()) {
                    // A区间的生效日期 <= B区间的失效日期，A区间与B区间有重合
                    if (effStartEndDateBoA.getEffectStartDate().getTime()
                            <= effStartEndDateBoB.getEffectEndDate().getTime()) {
                        // This is the mirror case, where B starts first and A starts on or before
                        // B's end.
                        buildHisValidateRespBo(entityNumber, hisValidateRespBoList,
                                effStartEndDateBoA, effStartEndDateBoB, boId);
                    }
                } else {
                    //都是同一天
                    buildHisValidateRespBo(entityNumber, hisValidateRespBoList, effStartEndDateBoA,
                            effStartEndDateBoB, boId);
                }
            }
        }
        return hisValidateRespBoList;
    }

    private void buildHisValidateRespBo(String entityNumber,
            List<HisValidateRespBo> hisValidateRespBoList,
            EffStartEndDateBo effStartEndDateBoA, EffStartEndDateBo effStartEndDateBoB, Long boId) {
        //说明现有的生失效日期里面有重叠的生失效日期，有错
        HisValidateRespBo hisValidateRespBo = new HisValidateRespBo();
        hisValidateRespBo.setError(true);
        // The pair holds the entity index of each of the two overlapping rows, in the order they
        // were compared.
        Pair<Integer, Integer> pair = Pair.of(effStartEndDateBoA.getDataEntityIndex(),
                effStartEndDateBoB.getDataEntityIndex());
        hisValidateRespBo.setRowPair(pair);
        // The log line names the entity and boId, while the message below is the one shown to the
        // user.
        LOGGER.error(String.format(ResManager.loadKDString(
                        "实体编码：%1$s，BOID: %2$s 与已有“暂存”数据版本的生/失效日期重叠。", "HisCommonService_0",
                        "hrmp-hbp-business", new Object[0]),
                entityNumber, boId));
        hisValidateRespBo.setMsg(ResManager.loadKDString(
                "保存失败，与已有“暂存”数据版本的生/失效日期重叠。", "HisCommonService_1",
                "hrmp-hbp-business", new Object[0]));
        hisValidateRespBo.setBoId(boId);
        hisValidateRespBoList.add(hisValidateRespBo);
    }

    /**
     * 合并连续日期:
     * 示例1：[2022-01-01，2022-01-08；2022-01-09，2022-01-10]-->[2022-01-01，2022-01-10]
     * 示例2：[2022-01-01，2022-01-08；2022-01-09，2022-01-10；2022-01-11，2022-01-20]-->[2022-01-01，2022-01-20]
     *
     * @param effStartEndDateBos 按生效日期排过序的数组
     * @return 合并后的数据
     */
    private EffStartEndDateBo[] mergeVersionDateSection(EffStartEndDateBo[] effStartEndDateBos) {
        // The input must already be sorted by start date; a null, empty or one-element array is
        // returned unchanged and without index sets.
        if (effStartEndDateBos == null || effStartEndDateBos.length <= 1) {
            return effStartEndDateBos;
        }
        List<EffStartEndDateBo> mergedEffStartEndDateBoList = new ArrayList<>(8);
        //取到第一条用于和后面的数据比较的数据
        EffStartEndDateBo effStartEndDateBo = effStartEndDateBos[0];
        //从第二条开始合并
        for (int i = 1; i < effStartEndDateBos.length; i++) {
            //A区间的生效日期
            Date effStartDate = effStartEndDateBo.getEffectStartDate();
            //A区间失效日期
            Date effEndDate = effStartEndDateBo.getEffectEndDate();
            //B区间
            EffStartEndDateBo effStartEndDateBoB = effStartEndDateBos[i];
            //B区间的生效日期失效日期做合并处理
            Date effStartDateB = effStartEndDateBoB.getEffectStartDate();
            Date effEndDateB = effStartEndDateBoB.getEffectEndDate();
            //生效日期 - A失效日期 = 1,认为是合并状态
            int days = (int) ((effStartDateB.getTime() - effEndDate.getTime()) / (1000 * 60 * 60 * 24));
            // The current range can absorb many later ranges in a row, so this check keeps it from
            // being added more than once.
            if (mergedEffStartEndDateBoList.contains(effStartEndDateBo) == false) {
                mergedEffStartEndDateBoList.add(effStartEndDateBo);
            }
            // The index set gathers the entity index of every row folded into the current range,
            // so gap errors can point at all of them later.
            Set<Integer> dataEntityIndexSet = effStartEndDateBo.getDataEntityIndexSet();
            if (dataEntityIndexSet == null) {
                dataEntityIndexSet = new HashSet<>(8);
                effStartEndDateBo.setDataEntityIndexSet(dataEntityIndexSet);
            }
            dataEntityIndexSet.add(effStartEndDateBo.getDataEntityIndex());
            //合并状态时，新的起始日期为A区间的生效日期
            if (days == 1) {
                effStartEndDateBo.setEffectStartDate(effStartDate);
                // Merging changes the current object in place, so an element of the caller's array
                // gets the merged end date.
                effStartEndDateBo.setEffectEndDate(effEndDateB);
                dataEntityIndexSet.add(effStartEndDateBoB.getDataEntityIndex());
            } else {
                // 因为已经排序过，所以后面可以不用在比较了，直接用新得的数据替换原来的进行比较合并
                effStartEndDateBo = effStartEndDateBoB;
            }
        }
        //最后一个未合并的区间也需要保留
        if (mergedEffStartEndDateBoList.contains(effStartEndDateBo) == false) {
            mergedEffStartEndDateBoList.add(effStartEndDateBo);
        }
        return mergedEffStartEndDateBoList.toArray(
                new EffStartEndDateBo[mergedEffStartEndDateBoList.size()]);
    }

    /**
     * 校验生失效时间是否出现断开的情况，断开时标记该区间
     *
     * @param effStartEndDateBos    有效历史数据
     * @param allEffStartEndDateBo  所有历史数据的日期区间
     */
    private void effStartEndDateDisconnect(EffStartEndDateBo[] effStartEndDateBos, EffStartEndDateBo allEffStartEndDateBo)
            throws KDBizException {
        // Ranges that are left unflagged keep whatever disconnect value they already had.
        if (effStartEndDateBos == null || effStartEndDateBos.length == 0) {
            return;
        }
        if (allEffStartEndDateBo == null) {
            return;
        }
        Date allEffStartDate = allEffStartEndDateBo.getEffectStartDate();
        Date allEffEndDate = allEffStartEndDateBo.getEffectEndDate();
        for (EffStartEndDateBo effStartEndDateBo : effStartEndDateBos) {
            Date effStartDate = effStartEndDateBo.getEffectStartDate();
            Date effEndDate = effStartEndDateBo.getEffectEndDate();
            //生效日期断开
            int days = 0;
            // A range starting after the span's start is measured from the span's end. Against a
            // span ending 2022-01-10, a start of 2022-01-12 gives 2 and is flagged, while
            // 2022-01-11 gives 1 and is not. A start on or before the span's end gives zero or
            // less and is never flagged.
            if (effStartDate.getTime() > allEffStartDate.getTime()) {
                days = (int) ((effStartDate.getTime() - allEffEndDate.getTime())
                        / (1000 * 60 * 60 * 24));
                if (days > 1) {
                    effStartEndDateBo.setDisconnect(true);
                }
            }
            //失效日期断开
            if (effStartDate.getTime() < allEffStartDate.getTime()) {
                // A range starting before the span is measured from its own end to the span's
                // start; a range with the same start as the span is never flagged.
                days = (int) ((allEffStartDate.getTime() - effEndDate.getTime())
                        / (1000 * 60 * 60 * 24));
                if (days > 1) {
                    effStartEndDateBo.setDisconnect(true);
                }
            }
        }
    }

    /**
     * 校验生失效时间是否出现断开的情况
     *
     * @param effStartEndDateBos    有效历史数据
     * @param effStartEndDateBoList 所有历史数据的日期区间
     * @param boId                  人员标识
     * @return HisValidateRespBo
     */
    @Override
    public HisValidateRespBo validateVersionDisconnect(EffStartEndDateBo[] effStartEndDateBos,
            List<EffStartEndDateBo> effStartEndDateBoList, Long boId) {
        // Sorting comes first because the merge only joins neighbours. The sort reorders the
        // caller's array in place.
        SortingEffStartEndDateBoService.getInstance().quickSort(effStartEndDateBos);
        //使用历史数据的整体区间判断新数据是否断开
        EffStartEndDateBo allEffStartEndDateBo = null;
        // With no history the span stays null, nothing is flagged, and the method returns null.
        if (effStartEndDateBoList != null && effStartEndDateBoList.size() > 0) {
            allEffStartEndDateBo = HisEffDateCommonService.getInstance()
                    .getAllEffVersionDateSection(effStartEndDateBoList);
        }
        // The merged array can be shorter than the input, and its elements may be input objects
        // whose dates were changed.
        effStartEndDateBos = HisEffDateCommonService.getInstance()
                .mergeVersionDateSection(effStartEndDateBos);
        HisEffDateCommonService.getInstance()
                .effStartEndDateDisconnect(effStartEndDateBos, allEffStartEndDateBo);
        Set<Integer> dataEntityIndexSet = new HashSet<>(8);
        for (EffStartEndDateBo effStartEndDateBo : effStartEndDateBos) {
            if (effStartEndDateBo.isDisconnect()) {
                // A merged range reports every row folded into it. A range that never became the
                // current range in the merge has no index set, so its own index is used.
                Set<Integer> mergedIndexSet = effStartEndDateBo.getDataEntityIndexSet();
                if (mergedIndexSet != null) {
                    dataEntityIndexSet.addAll(mergedIndexSet);
                } else {
                    dataEntityIndexSet.add(effStartEndDateBo.getDataEntityIndex());
                }
            }
        }
        // All disconnected rows go into one response instead of one response per range.
        if (dataEntityIndexSet.size() > 0) {
            HisValidateRespBo hisValidateRespBo = new HisValidateRespBo();
            hisValidateRespBo.setError(true);
            hisValidateRespBo.setBoId(boId);
            hisValidateRespBo.setDataEntityIndexSet(dataEntityIndexSet);
            hisValidateRespBo.setMsg(ResManager.loadKDString(
                    "变更失败，变更有效期与当前数据的有效期不连续。",
                    "HisEffDateCommonService_1",
                    "hrmp-hbp-business", new Object[0]));
            return hisValidateRespBo;
        }
        return null;
    }

    /**
     * 获取实体的当前时间的掩码时间
     *
     * @param entityNumber 实体编码
     * @return 掩码后的当前时间
     */
    @Override
    public Date getNowMaskDate(String entityNumber) {
        // The mask is read from the bsed field of the entity's form.
        String mask = this.getMask(entityNumber);
        long current = System.currentTimeMillis();
        // Midnight of today in the system time zone from KDDateUtils, worked out the same way as
        // in getToday.
        long todayTime = current - (current + KDDateUtils.getSysTimeZone().getRawOffset())
                % (1000 * 3600 * 24);
        // An empty mask or no bsed field means day precision, so today's midnight is returned.
        if (mask == null || "".equals(mask)) {
            //如果掩码为空时，默认使用日
            return new Date(todayTime);
        }
        boolean hasDay = false;
        boolean hasMonth = false;
        // Each character of the mask is checked without regard to case. A d anywhere means day
        // precision, and an m with no d means month: a mask of yyyy-MM gives the first day of the
        // month, and yyyy gives the first day of the year.
        for (int i = 0; i < mask.length(); i++) {
            char maskChar = mask.charAt(i);
            if (maskChar == 'd' || maskChar == 'D') {
                hasDay = true;
            }
            if (maskChar == 'm' || maskChar == 'M') {
                hasMonth = true;
            }
        }
        if (hasDay) {
            return new Date(todayTime);
        } else if (hasMonth) {
            //如果只使用到了月，则取当月的第一天
            return HRDateTimeUtils.getFirstDayOfCurrentMonth();
        } else {
            //否则默认取当年的第一天
            return HRDateTimeUtils.getFirstDayOfCurrentYear();
        }
    }

    private String getMask(String entityNumber) {

        if (org.apache.commons.lang3.StringUtils.isEmpty(entityNumber)) {
            return null;
        }
        // The runtime form metadata is looked up by the entity's number, and the first field
        // control keyed bsed gives the mask.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        for (ControlAp control : formMeta.getItems()) {
            if (control instanceof FieldAp && control.getKey().equals("bsed")) {
                FieldAp fieldAp = (FieldAp) control;
                return fieldAp.getMask();
            }
        }
        return null;
    }

    /**
     * 获取当前版本的生效日期
     * @param entityNumber 实体编码
     * @param boId boId
     * @return 生效日期
     */
    public Date getCurrentVersionEffStartDate(String entityNumber, Long boId) {
        // A missing entity number, or a null or zero boId, gives null without a query.
        if (entityNumber == null || boId == null || boId == 0) {
            return null;
        }
        // A helper is built for the given entity, so the lookup runs against that entity's own
        // data.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        return HisCommonEntityRepository.getCurrentVersionEffStartDate(serviceHelper, boId);
    }
}
