/*
 * Adjusts the stored history versions of a record so that each effective date range of the current
 * operation fits into the version timeline. processVersion walks every range against every old
 * version and sorts each version by how its start date ("bsed") compares with the range start. It
 * then shortens the version, pushes its start date back, marks it deleted, or splits it in two.
 * Changed old versions go into the update list, and the before-state of each touched version goes
 * onto the business object for the change table. Split-off versions are collected separately and
 * appended to the caller's new-object list only after all ranges are processed.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.calc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.timezone.HisTimeZoneService;
import kd.hr.hbp.business.domain.service.newhismodel.calc.IHisVersionCalcService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 处理多版本计算，把本次操作的时间和版本表里面的时间进行拆分调整
 */
public class HisVersionCalcService implements IHisVersionCalcService {

    /**
     * Lazily created shared instance; volatile so the double-checked locking in getInstance
     * publishes a fully constructed object to other threads.
     */
    private static volatile HisVersionCalcService hisVersionCalcService = null;

    /**
     * Double-checked locking: the unsynchronized null check keeps later calls lock-free, and the
     * second check inside the lock stops two racing threads from each creating an instance.
     */
    public static HisVersionCalcService getInstance() {
        if (hisVersionCalcService == null) {
            synchronized (HisVersionCalcService.class) {
                if (hisVersionCalcService == null) {
                    hisVersionCalcService = new HisVersionCalcService();
                }
            }
        }
        return hisVersionCalcService;
    }

    /**
     * 按本次的生效区间拆分、终止或删除已有的历史版本，拆分出的新版本追加到newDynamicObjectList
     */
    @Override
    public void processVersion(List<DynamicObject> newDynamicObjectList,
                               EffStartEndDateBo[] effStartEndDateList,
                               DynamicObject[] oldDynamicObjects,
                               HisTransBusinessBo hisTransBusinessBo,
                               HRBaseServiceHelper serviceHelper,
                               List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList,
                               List<DynamicObject> updateDateVersionList) {
        // 新增一个版本
        if (oldDynamicObjects == null || oldDynamicObjects.length == 0) {
            // With no old versions there is nothing to split or close, so the business object
            // still gets an empty, non-null version list and nothing else is touched.
            List<HisTransVersionBo> hisTransVersionBoList = new ArrayList<>(4);
            hisTransBusinessBo.setListHisTransVersionBo(hisTransVersionBoList);
            return;
        }

        int size = oldDynamicObjects.length;
        List<HisTransVersionBo> hisTransVersionBoList = new ArrayList<>(size);
        hisTransBusinessBo.setListHisTransVersionBo(hisTransVersionBoList);
        // Keyed by version id and shared by all ranges, so a version hit by several ranges is
        // recorded once, with the dates and status it had before the first change.
        Map<Long, HisTransVersionBo> mapVersion = new HashMap<>(size);
        // 保存新拆分出来的版本数据
        // 最后需要把这一批拆分版本的数据放到整个列表最后面进行处理，否则会影响前面的版本值，出现逻辑错误
        List<DynamicObject> newSplitVersionDyList = new ArrayList<>(8);
        // Working list that starts as the old versions and grows as processAfterVersion appends
        // split-off versions; the loop indexes into it, so those splits are visited in the same
        // pass.
        List<DynamicObject> oldDynamicObjectList = new ArrayList<>(size);
        // 本次操作涉及历史版本ID，需要异动表里面记录原始版本数据，值格式为数据ID
        Set<Long> oldDataIdSet = new HashSet<>(8);
        for (DynamicObject dynamicObject : oldDynamicObjects) {
            oldDataIdSet.add((Long) dynamicObject.getPkValue());
        }
        Collections.addAll(oldDynamicObjectList, oldDynamicObjects);
        // The range start is read once per range, so the comparison below keeps this value even
        // when processAfterVersion moves the range's start date on the object.
        for (EffStartEndDateBo effStartEndDateBo : effStartEndDateList) {
            Date effStartDate = effStartEndDateBo.getEffectStartDate();
            // 循环中会追加拆分出的版本，上限在拆分后更新
            for (int i = 0; i < size; i++) {
                DynamicObject oldDynamicObject = oldDynamicObjectList.get(i);
                Date oldEffStartDate = oldDynamicObject.getDate("bsed");
                // 比历史版本的时间还要小
                if (effStartDate.getTime() < oldEffStartDate.getTime()) {
                    // 1.先记录影响的版本信息
                    // 2.把开始时间后面的生效数据终止
                    processBeforeVersion(updateDateVersionList, effStartEndDateBo, oldDynamicObject, mapVersion, hisTransVersionBoList, oldDataIdSet);
                } else if (effStartDate.getTime() > oldEffStartDate.getTime()) {
                    // 新生效版本影响处理总共分为3个场景
                    // 1.从已有历史数据后面进行新增，生效数据影响的结束日期版本单独放在一个新集合里面存储处理，统一放到后面
                    // 2.从历史最开始的生效数据进行99~2999，历史最后一条的情况
                    // 3.从历史中间某条数据进行99~2999的情况，里面很多场景，拆分版本会从生效的数据中拆分出1条，全部拆分出相关日期(开始，中间，结束)的版本信息
                    processAfterVersion(newSplitVersionDyList, updateDateVersionList, oldDynamicObjectList, effStartEndDateBo, oldDynamicObject, mapVersion, serviceHelper, hisTransVersionBoList, oldDataIdSet, hisAttachmentSourceIdBoList);
                    // A split adds one element, so raising the bound lets the loop reach it.
                    // Example: range 2021-01-01..2021-06-30 splits off a version starting
                    // 2021-07-01. The captured start is earlier, so it goes to
                    // processBeforeVersion, where the range end 2021-06-30 is before 2021-07-01
                    // and nothing changes.
                    if (oldDynamicObjectList.size() > size) {
                        // 把处理后的扩大数组大小，新数组是每次循环都从旧数据里面才产生
                        // 所以直接修改上限即可，最终结果是循环整批新旧数据，不重复循环，不遗漏处理，提升效率
                        size = oldDynamicObjectList.size();
                    }
                } else {
                    // 把影响到的版本信息返回
                    // 处理版本最简答场景，版本变更的开始日期时间是某个版本的开始，转换后就是删除版本，变更到下个版本
                    processEqualsVersion(updateDateVersionList, effStartEndDateBo, oldDynamicObject, mapVersion, hisTransVersionBoList, oldDataIdSet);
                }
            }
        }
        // 需要返回给操作用于处理的数据对象
        if (!CollectionUtils.isEmpty(newSplitVersionDyList)) {
            // Splits are appended after every range is done, so the objects the caller already
            // holds keep their positions.
            newDynamicObjectList.addAll(newSplitVersionDyList);
        }
    }

    /**
     * 本次生效开始日期早于历史版本开始日期：历史版本被覆盖部分顺延开始日期，完全覆盖时删除
     * @param oldReUpdateVersionDys 需要更新的旧版本
     * @param effStartEndDateBo 当前值
     * @param oldDynamicObject 原来的生效的数据
     * @param mapVersion 异动表里面需要用到的每条影响数据的变化
     * @param hisTransVersionBoList 影响的版本信息
     * @param oldDataIdSet 历史版本ID
     */
    private void processBeforeVersion(List<DynamicObject> oldReUpdateVersionDys,
                                      EffStartEndDateBo effStartEndDateBo,
                                      DynamicObject oldDynamicObject,
                                      Map<Long, HisTransVersionBo> mapVersion,
                                      List<HisTransVersionBo> hisTransVersionBoList,
                                      Set<Long> oldDataIdSet) {
        Date effEndDate = effStartEndDateBo.getEffectEndDate();
        Date oldEffStartDate = oldDynamicObject.getDate("bsed");
        Date oldEffEndDate = oldDynamicObject.getDate("bsled");
        Long versionId = oldDynamicObject.getLong("id");
        // A version is recorded only when the range reaches into it (range end on or after its
        // start) and it came from the original input, so splits made in this call are never
        // recorded.
        if (effEndDate.getTime() >= oldEffStartDate.getTime() && oldDataIdSet.contains(versionId)) {
            // 记录本次影响的版本信息，供异动表使用
            HisTransVersionBo hisTransVersionBo = buildHisTransVersionBo(oldDynamicObject, mapVersion, versionId, oldEffStartDate, oldEffEndDate);
            if (hisTransVersionBo != null) {
                hisTransVersionBoList.add(hisTransVersionBo);
            }
        }
        // The range covers only the head of the version. Example: version 2021-03-01..2021-12-31,
        // range ending 2021-05-31, so the version now starts 2021-06-01. initPlanBsed then
        // refreshes the time-zone start value from the new "bsed".
        if (effEndDate.getTime() >= oldEffStartDate.getTime() && effEndDate.getTime() < oldEffEndDate.getTime()) {
            // 本次终止日期在历史版本区间内，历史版本开始日期改为本次终止日期+1天
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(effEndDate);
            calendar.add(Calendar.DATE, 1);
            Date newDate = calendar.getTime();
            oldDynamicObject.set("bsed", newDate);
            // 设置生效日期时区时间
            HisTimeZoneService.getInstance().initPlanBsed(oldDynamicObject);
            oldReUpdateVersionDys.add(oldDynamicObject);
        }
        // The range covers the whole version, so it is only marked deleted and its dates stay as
        // they were. If the range ends before the version starts, none of the branches apply and
        // the version is untouched.
        if (effEndDate.getTime() >= oldEffEndDate.getTime()) {
            // 生效时间日期在终止日期后面，修改当前版本为已删除
            oldDynamicObject.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
            oldReUpdateVersionDys.add(oldDynamicObject);
        }
    }

    /**
     * 新生效版本影响处理总共分为3个场景
     * 1.从已有历史数据后面进行新增，生效数据影响的结束日期版本单独放在一个新集合里面存储处理，统一放到后面
     * 2.从历史最开始的生效数据进行99~2999，历史最后一条的情况
     * 3.从历史中间某条数据进行99~2999的情况，里面很多场景，拆分版本会从生效的数据中拆分出1条，全部拆分出相关日期(开始，中间，结束)的版本信息
     * @param newSplitVersionDyList 拆出的新数据，最后需要单独处理，往列表后面追加，否则影响前面的值出错
     * @param oldReUpdateVersionDys 需要关闭生效日期或者删除状态的旧版本，最后需要批量更新
     * @param oldDynamicObjectList 原始数据+拆出的新数据，方便进行后续循环数据判断
     * @param effStartEndDateBo 当前值
     * @param oldDynamicObject 原来的生效的数据
     * @param mapVersion 异动表里面需要用到的每条影响数据的变化
     * @param serviceHelper 创建空的DynamicObject
     */
    private void processAfterVersion(List<DynamicObject> newSplitVersionDyList,
                                     List<DynamicObject> oldReUpdateVersionDys,
                                     List<DynamicObject> oldDynamicObjectList,
                                     EffStartEndDateBo effStartEndDateBo,
                                     DynamicObject oldDynamicObject,
                                     Map<Long, HisTransVersionBo> mapVersion,
                                     HRBaseServiceHelper serviceHelper,
                                     List<HisTransVersionBo> hisTransVersionBoList,
                                     Set<Long> oldDataIdSet,
                                     List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList) {
        Date effStartDate = effStartEndDateBo.getEffectStartDate();
        Date effEndDate = effStartEndDateBo.getEffectEndDate();
        Date oldEffStartDate = oldDynamicObject.getDate("bsed");
        Date oldEffEndDate = oldDynamicObject.getDate("bsled");
        Long versionId = oldDynamicObject.getLong("id");
        // Recorded only when the range starts on or before the version's end. A version that ends
        // before the range starts fails every branch below and is left alone.
        if (effStartDate.getTime() <= oldEffEndDate.getTime() && oldDataIdSet.contains(versionId)) {
            // 记录本次影响的版本信息，供异动表使用
            HisTransVersionBo hisTransVersionBo = buildHisTransVersionBo(oldDynamicObject, mapVersion, versionId, oldEffStartDate, oldEffEndDate);
            if (hisTransVersionBo != null) {
                hisTransVersionBoList.add(hisTransVersionBo);
            }
        }
        Calendar calendar = Calendar.getInstance();
        // The range covers the tail of the version, so the version now ends the day before the
        // range starts. Example: version 2020-01-01..2021-12-31, range 2021-06-01..2999-12-31, new
        // end 2021-05-31.
        if (effStartDate.getTime() <= oldEffEndDate.getTime() && effEndDate.getTime() >= oldEffEndDate.getTime()) {
            // 生效开始日期小于历史终止日期，且终止日期大于历史终止，修改历史终止为本次生效-1天
            calendar.setTime(effStartDate);
            calendar.add(Calendar.DATE, -1);
            oldDynamicObject.set("bsled", calendar.getTime());
            oldReUpdateVersionDys.add(oldDynamicObject);
        }
        // This branch and the one above cannot both run, because they need opposite results for
        // range end versus version end. Example: version 2020-01-01..2999-12-31, range
        // 2021-01-01..2021-06-30. The old row becomes 2020-01-01..2020-12-31, and a copy runs from
        // 2021-07-01 to the inherited end 2999-12-31.
        if (effEndDate.getTime() < oldEffEndDate.getTime()) {
            // 新建的生效日期旧版本终止日期小于原版本终止日期，拆分出第3条数据(需要注意跟原版本的id和主表id不能相同)
            DynamicObject dyNewVersion = serviceHelper.generateEmptyDynamicObject();
            // The copy takes every field except "id" and "masterid", so it keeps the old end date
            // and the other values but not the old row's identity.
            HRDynamicObjectUtils.copy(oldDynamicObject, dyNewVersion, getBaseIgnoreKeys(), true);
            // 第2条数据
            calendar.setTime(effStartDate);
            calendar.add(Calendar.DATE, -1);
            oldDynamicObject.set("bsled", calendar.getTime());
            // The status is recomputed from the shortened range, using the start date read before
            // any change and the new end date.
            oldDynamicObject.set("datastatus", HisEffDateCommonService.getInstance().calcDataStatus(oldEffStartDate, calendar.getTime()));
            // 第3条数据
            calendar.setTime(effEndDate);
            calendar.add(Calendar.DATE, 1);
            // The copy starts the day after the range ends, and the range's own start is moved to
            // this date on the shared object. Later processAfterVersion calls for this range read
            // the moved start; the comparison in processVersion does not.
            dyNewVersion.set("bsed", calendar.getTime());
            // 本次生效区间的开始日期改为拆分版本的开始日期
            effStartEndDateBo.setEffectStartDate(calendar.getTime());
            // 设置日期时区
            HisTimeZoneService.getInstance().initPlanBsed(dyNewVersion);
            dyNewVersion.set("datastatus", HisEffDateCommonService.getInstance().calcDataStatus(calendar.getTime(), oldEffEndDate));
            newSplitVersionDyList.add(dyNewVersion);
            // 把新版本拆分的放到旧版本的集合里面，作为异动影响逻辑处理
            oldDynamicObjectList.add(dyNewVersion);
            // 处理附件关联
            if (hisAttachmentSourceIdBoList != null) {
                HisAttachmentSourceIdBo hisAttachmentSourceIdBo = new HisAttachmentSourceIdBo();
                // An id is generated from the entity type name and assigned here only when an
                // attachment list is passed in. The pair (new id, old id) records that the old
                // row's attachments are to be copied to the split.
                Long id = ORM.create().genLongId(dyNewVersion.getDataEntityType().getName());
                dyNewVersion.set("id", id);
                hisAttachmentSourceIdBo.setId(id);
                // 拆分需要复制附件
                hisAttachmentSourceIdBo.setSourceId(oldDynamicObject.getLong("id"));
                hisAttachmentSourceIdBoList.add(hisAttachmentSourceIdBo);
            }
            // 旧版本放到更新集合里面
            oldReUpdateVersionDys.add(oldDynamicObject);
        }
    }

    /**
     * Handles a range that starts exactly on a version's start. Either the range covers the whole
     * version and it is deleted, or the version's start moves to the day after the range ends.
     */
    private void processEqualsVersion(List<DynamicObject> oldReUpdateVersionDys,
                                      EffStartEndDateBo effStartEndDateBo,
                                      DynamicObject oldDynamicObject,
                                      Map<Long, HisTransVersionBo> mapVersion,
                                      List<HisTransVersionBo> hisTransVersionBoList,
                                      Set<Long> oldDataIdSet) {
        Date effEndDate = effStartEndDateBo.getEffectEndDate();
        Date oldEffStartDate = oldDynamicObject.getDate("bsed");
        Date oldEffEndDate = oldDynamicObject.getDate("bsled");
        Long versionId = oldDynamicObject.getLong("id");
        if (oldDataIdSet.contains(versionId)) {
            // 记录本次影响的版本信息，供异动表使用
            HisTransVersionBo hisTransVersionBo = buildHisTransVersionBo(oldDynamicObject, mapVersion, versionId, oldEffStartDate, oldEffEndDate);
            if (hisTransVersionBo != null) {
                hisTransVersionBoList.add(hisTransVersionBo);
            }
        }
        // The deleted version keeps its dates; only "datastatus" changes.
        if (effEndDate.getTime() >= oldEffEndDate.getTime()) {
            // 生效时间日期在终止日期后面，修改当前版本为已删除
            oldDynamicObject.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
            oldReUpdateVersionDys.add(oldDynamicObject);
        } else {
            // Example: version 2021-01-01..2021-12-31, range 2021-01-01..2021-03-31, so the
            // version now starts 2021-04-01.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(effEndDate);
            calendar.add(Calendar.DATE, 1);
            oldDynamicObject.set("bsed", calendar.getTime());
            // 设置日期的时区
            HisTimeZoneService.getInstance().initPlanBsed(oldDynamicObject);
            // Unlike the processBeforeVersion shift, this branch also recomputes the status from
            // the new start and the unchanged end.
            oldDynamicObject.set("datastatus", HisEffDateCommonService.getInstance().calcDataStatus(oldDynamicObject.getDate("bsed"), oldDynamicObject.getDate("bsled")));
            oldReUpdateVersionDys.add(oldDynamicObject);
        }
    }

    /**
     * Returns null when the version is already in the map, so callers append to the version list
     * at most once per id. The map entry and the returned object are the same instance.
     */
    private HisTransVersionBo buildHisTransVersionBo(DynamicObject oldDynamicObject, Map<Long, HisTransVersionBo> mapVersion, Long versionId, Date oldEffStartDate, Date oldEffEndDate) {
        // 记录历史数据涉及的数据ID集合
        if (mapVersion.containsKey(versionId)) {
            return null;
        }
        HisTransVersionBo hisTransVersionBo = new HisTransVersionBo();
        hisTransVersionBo.setVersionId(versionId);
        hisTransVersionBo.setBeforeEffStartDate(oldEffStartDate);
        hisTransVersionBo.setBeforeEffEndDate(oldEffEndDate);
        mapVersion.put(versionId, hisTransVersionBo);
        String beforeStatus = oldDynamicObject.getString("datastatus");
        hisTransVersionBo.setBeforeStatus(beforeStatus);
        return hisTransVersionBo;
    }

    /**
     * A new set on each call, so callers cannot alter what a later copy skips.
     */
    private Set<String> getBaseIgnoreKeys() {
        Set<String> ignoreKeys = new HashSet<>();
        ignoreKeys.add("id");
        ignoreKeys.add("masterid");
        return ignoreKeys;
    }
}
