/*
 * Derives a record's planned effective date "changebsed" from its effective date "bsed" by
 * shifting that instant by the gap between the system and user time zones. The gap is the raw
 * offset difference plus the daylight-saving difference on that date, so the date read in the
 * user's zone matches the one set in the system zone. Batch entry points compute the raw gap once
 * and hand it to the private initPlanBsed, which writes only when the entity type has a
 * "changebsed" property. canNotUpdatePlanBsedSet lists records whose bsed equals the stored one so
 * initPlanBsedByList can skip them.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.timezone;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.KDDateUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionSource;

import org.apache.commons.collections.MapUtils;
import org.apache.curator.shaded.com.google.common.collect.Sets;

public class HisTimeZoneService {

    /**
     * Lazily created shared instance; volatile so the double-checked locking in getInstance
     * publishes a fully constructed object.
     */
    private static volatile HisTimeZoneService service = null;


    public static HisTimeZoneService getInstance(){
        if(service == null){
            synchronized(HisTimeZoneService.class){
                if(service == null){
                    service = new HisTimeZoneService();
                }
            }
        }
        return service;
    }

    /**
     * 根据生效日期初始化计划生效日期
     * 生效日期时区默认为系统时区
     * 计划生效日期时区默认为用户时区
     * 
     * @param dynamicObjects
     */
    public void initPlanBsedByArray(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // The raw-offset gap is read once for the whole batch; only the daylight-saving part is
        // recomputed per record, since it depends on each bsed.
        Long diffOffSet = getDiffOffSetOfUserAndSysTZ();
        for (DynamicObject dynamicObject : dynamicObjects) {
            initPlanBsed(dynamicObject, diffOffSet);
        }

    }

    /**
     * 根据生效日期初始化计划生效日期
     * 生效日期时区默认为系统时区
     * 计划生效日期时区默认为用户时区
     * 
     * @param dynamicObjectList
     * @param canNotUpdatePlanBsedIdSet
     */
    public void initPlanBsedByList(List<DynamicObject> dynamicObjectList, Set<Long> canNotUpdatePlanBsedIdSet) {
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return;
        }

        // A null or empty exclusion set means no record is skipped, which also covers the null
        // that canNotUpdatePlanBsedSet can return.
        boolean setIsNotEmpty = !CollectionUtils.isEmpty(canNotUpdatePlanBsedIdSet);
        Long diffOffSet = getDiffOffSetOfUserAndSysTZ();
        // The property check uses only the first element's type, so the list is expected to hold
        // one entity type; with "versionsource" present, only records whose source equals the
        // CHANGE type are updated and the rest keep their planned date.
        boolean hasVersionSource = dynamicObjectList.get(0).getDynamicObjectType().getProperties().containsKey("versionsource");
        for (DynamicObject dynamicObject : dynamicObjectList) {
            Long id = dynamicObject.getLong("id");
            if (setIsNotEmpty && canNotUpdatePlanBsedIdSet.contains(id)) {
                continue;
            }

            if (hasVersionSource) {
                if (EnumHisVersionSource.CHANGE.getType().equals(dynamicObject.getString("versionsource"))) {
                    initPlanBsed(dynamicObject, diffOffSet);
                }
            } else {
                initPlanBsed(dynamicObject, diffOffSet);
            }

        }
    }

    /**
     * 计算不能更新计划生效日期的数据集合
     * 
     * @param serviceHelper
     * @param dynamicObjects
     * @return
     */
    public Set<Long> canNotUpdatePlanBsedSet(HRBaseServiceHelper serviceHelper, DynamicObject[] dynamicObjects) {
        // Returns null rather than an empty set on empty input, when no record has a saved id, or
        // when no stored effective date is found.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong("id");
            // Null or zero ids belong to records never saved, so they have no stored bsed to
            // compare against.
            if (id != null && id != 0L) {
                idSet.add(id);
            }
        }

        if (idSet == null || idSet.isEmpty()) {
            return null;
        }

        Map<Long, Date> mapEffStartDate = HisCommonEntityRepository.getEffStartDateByIds(serviceHelper, idSet);

        if (MapUtils.isEmpty(mapEffStartDate)) {
            return null;
        }

        Set<Long> canNotUpdatePlanBsedIdSet = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong("id");
            if (id == null || id == 0L) {
                continue;
            }
            Date effStartDateFromDb = mapEffStartDate.get(id);
            if (effStartDateFromDb == null) {
                continue;
            }
            Date effStartDate = dynamicObject.getDate("bsed");
            if (effStartDate == null) {
                continue;
            }
            // Equal milliseconds mean bsed is unchanged from the stored value, so the id is listed
            // and its planned date is not recomputed.
            if (effStartDate.getTime() == effStartDateFromDb.getTime()) {
                canNotUpdatePlanBsedIdSet.add(id);
            }
        }
        return canNotUpdatePlanBsedIdSet;
    }

    /**
     * Fills changebsed, then returns the status computed from it and bsled; the status is only
     * returned, not written to the record.
     */
    public String firstInitPlanBsedAndStatus(DynamicObject dynamicObject) {
        initPlanBsed(dynamicObject);
        Date planBsed = dynamicObject.getDate("changebsed");
        Date effEndDate = dynamicObject.getDate("bsled");
        return HisEffDateCommonService.getInstance().calcDataStatus(planBsed, effEndDate);
    }

    /**
     * 根据生效日期初始化计划生效日期
     * 生效日期时区默认为系统时区
     * 计划生效日期时区默认为用户时区
     * 备注，只能初始化生效日期，不能初始化数据状态
     * 
     * @param dynamicObject
     * @param diffOffSet
     */
    private void initPlanBsed(DynamicObject dynamicObject, Long diffOffSet) {
        Date startDate = dynamicObject.getDate("bsed");
        // When bsed is null, userDate is null as well and changebsed is set to that same null.
        Date userDate = getNewDateByUserTimeZone(dynamicObject, diffOffSet);
        boolean hasPlanBsedField = dynamicObject.getDynamicObjectType().getProperties().containsKey("changebsed");
        if (hasPlanBsedField) {
            if (userDate == null) {
                dynamicObject.set("changebsed", startDate);
            } else {
                dynamicObject.set("changebsed", userDate);
            }
        }

    }

    /**
     * 初始化计划生效日期，不需要校验，也不需要初始化状态
     * 
     * @param dynamicObject
     */
    public void initPlanBsed(DynamicObject dynamicObject) {
        // A null offset makes getNewDateByUserTimeZone read both time zones itself for this one
        // record.
        initPlanBsed(dynamicObject, null);
    }

    /**
     * 初始化待生效计划变更日期
     * 
     * @param dynamicObject
     */
    public void initToBeEffPlanBsed(DynamicObject dynamicObject) {
        Date userDate = getNewDateByUserTimeZone(dynamicObject);
        Date nowDate = new Date();
        String dataStatus = dynamicObject.getString("datastatus");
        boolean hasPlanBsedField = dynamicObject.getDynamicObjectType().getProperties().containsKey("changebsed");
        // Writes only when the shifted date lies after the current moment and the record is to be
        // effective; otherwise changebsed keeps its value, and a missing bsed leaves it untouched.
        if (hasPlanBsedField && userDate != null && userDate.getTime() > nowDate.getTime()
                && EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(dataStatus)) {
            dynamicObject.set("changebsed", userDate);
        }
    }

    private Date getNewDateByUserTimeZone(DynamicObject dynamicObject) {
        return getNewDateByUserTimeZone(dynamicObject, null);
    }

    /**
     * 根据用户时区计算计划生效日期
     * 
     * @param dynamicObject
     * @param diffOffSet
     * @return
     */
    private Date getNewDateByUserTimeZone(DynamicObject dynamicObject, Long diffOffSet) {
        Date startDate = dynamicObject.getDate("bsed");
        if (startDate == null) {
            return null;
        }
        if (diffOffSet == null) {
            diffOffSet = getDiffOffSetOfUserAndSysTZ();
        }
        // Example: system zone UTC+8 and user zone UTC with no daylight saving give a gap of
        // 28,800,000 ms, so a bsed of midnight on day D in UTC+8 (16:00 UTC the day before)
        // becomes 00:00 UTC on day D, midnight of D for the user.
        return new Date(startDate.getTime() + diffOffSet + getDiffDstOffSetOfUserAndSysTZ(startDate));
    }

    private long getDiffOffSetOfUserAndSysTZ() {
        TimeZone userTimeZone = KDDateUtils.getUserTimeZone();
        TimeZone sysTimeZone = KDDateUtils.getSysTimeZone();
        if (userTimeZone == null || sysTimeZone == null) {
            return 0L;
        }
        // Raw offsets exclude daylight saving, which getDiffDstOffSetOfUserAndSysTZ adds; with
        // either zone unknown no shift is applied.
        return sysTimeZone.getRawOffset() - userTimeZone.getRawOffset();
    }

    /**
     * 生效日期当天两个时区夏令时偏移之差，原始偏移之差之外另加
     */
    private long getDiffDstOffSetOfUserAndSysTZ(Date date) {
        TimeZone userTimeZone = KDDateUtils.getUserTimeZone();
        TimeZone sysTimeZone = KDDateUtils.getSysTimeZone();
        if (userTimeZone == null || sysTimeZone == null) {
            return 0L;
        }
        // getOffset minus getRawOffset is the daylight-saving amount in effect at that instant;
        // e.g. a system zone without DST and a user zone in +1 h summer time give 0 - 3,600,000 =
        // -3,600,000 ms, so raw gap plus this equals the full offset difference at bsed.
        return (sysTimeZone.getOffset(date.getTime()) - sysTimeZone.getRawOffset())
                - (userTimeZone.getOffset(date.getTime()) - userTimeZone.getRawOffset());
    }

}
