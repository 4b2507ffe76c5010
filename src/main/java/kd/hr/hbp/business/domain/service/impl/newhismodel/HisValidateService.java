/*
 * Checks and prepares history-versioned business rows before they are saved.
 * validateAndProcessTempVersion runs each row through commonValidate, which writes day-truncated
 * bsed and bsled dates back onto the row and fills an open end date. It then assigns generated ids
 * and boid, and marks each row as a temporary version. Rows that change an existing boid are
 * grouped by boid, so their date ranges can be checked against stored history in one call.
 * validateEffVersion applies the same per-row date check, after first refusing personal-data saves
 * that contain pending rows. saveValidate walks entry collections recursively and rejects repeated
 * entry boids.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisValidateRespBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.newhismodel.IHisValidateService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisPersonalDataType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRHisEntryObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 支持his有效期校验校验服务
 */
public class HisValidateService implements IHisValidateService {

    private static final Log LOGGER = LogFactory.getLog(HisValidateService.class);

    /**
     * Lazily created shared instance; it is volatile so that the double-checked locking in
     * getInstance hands other threads a fully built object.
     */
    private static volatile HisValidateService hisValidateService = null;

    public static HisValidateService getInstance() {
        if (hisValidateService == null) {
            synchronized (HisValidateService.class) {
                if (hisValidateService == null) {
                    hisValidateService = new HisValidateService();
                }
            }
        }

        return hisValidateService;
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void validateAndProcessTempVersion(HisVersionParamBo hisVersionParamBo, HRBaseServiceHelper serviceHelper) {
        DynamicObject[] dynamicObjects = hisVersionParamBo.getHisDyns();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            throw new KDBizException(ResManager.loadKDString("业务数据不允许为空。",
                    "HisValidateService_1", "hrmp-hbp-business", new Object[0]));
        }

        String entityNumber = hisVersionParamBo.getEntityNumber();
        int size = dynamicObjects.length;
        Map<Long, List<EffStartEndDateBo>> mapBoIdGroupData = new HashMap<>(size);
        // Ids are reserved for every row up front, but only rows whose id is 0 use one, and index
        // walks the array in row order; with three rows where only the second is new, that row
        // gets ids[0].
        long[] ids = ORM.create().genLongIds(entityNumber, dynamicObjects.length);
        int index = 0;
        // Holds the ids the grouped rows had on entry, so a row that came in with id 0 but a
        // foreign boid contributes 0 rather than its newly generated id.
        List<Long> originalIdList = new ArrayList<>(dynamicObjects.length);
        // Caches the repository lookup per boid, so rows that share a boid query the store only
        // once.
        Map<Long, Boolean> mapBoIdExits = new HashMap<>(4);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");
            // Passing false makes commonValidate write the truncated dates onto the row and turns
            // a missing start date into an error instead of a null result, so the response is
            // never null here.
            HisValidateRespBo hisValidateRespBo = commonValidate(dynamicObject, effStartDate, effEndDate, false);
            if (hisValidateRespBo.isError()) {
                throw new KDBizException(hisValidateRespBo.getMsg());
            }

            EffStartEndDateBo effStartEndDateBo = hisValidateRespBo.getEffStartEndDateBo();
            Long boId = dynamicObject.getLong("boid");
            Long id = dynamicObject.getLong("id");
            Long originalId = id;
            if (id == 0) {
                // 新增数据id
                id = ids[index];
                index++;
                dynamicObject.set("id", id);
            }

            // boid为0-新增数据，先给id，后变更记录ID
            if (boId == 0 || boId.longValue() == id.longValue()) {
                // 变更记录单-新增  --> boid = id
                dynamicObject.set("boid", id);
                // A row whose boid is 0 or equal to its own id starts a business object and is
                // flagged as the current version.
                dynamicObject.set("iscurrentversion", "1");

            } else {
                // 变更记录单-修改 --> boid != id。判断变更记录单上的boid在明细表历史数据中是否存在
                Boolean exitsOldBoIdVersion = mapBoIdExits.get(boId);
                if (exitsOldBoIdVersion == null) {
                    exitsOldBoIdVersion = HisCommonEntityRepository.exitsOldCurrentData(serviceHelper, boId);
                    mapBoIdExits.put(boId, exitsOldBoIdVersion);
                }

                // 历史数据存在，则为更新操作且按boId分组。
                if (!exitsOldBoIdVersion) {
                    // The whole batch fails on the first row whose boid the repository reports as
                    // having no existing data.
                    throw new KDBizException(
                            ResManager.loadKDString("未查询到要撤销的数据。",
                                    "HisValidateService_2", "hrmp-hbp-business", new Object[0]));
                }

                List<EffStartEndDateBo> effStartEndDateBoList = mapBoIdGroupData.get(boId);
                if (effStartEndDateBoList == null) {
                    effStartEndDateBoList = new ArrayList<>(8);
                }

                // The grouped entry records the row's incoming id, not any id generated above, and
                // the same id goes into originalIdList.
                effStartEndDateBo.setId(originalId);
                originalIdList.add(originalId);
                effStartEndDateBoList.add(effStartEndDateBo);
                // Putting the list back is required the first time a boid is seen and harmless
                // afterwards.
                mapBoIdGroupData.put(boId, effStartEndDateBoList);
            }

            // 标记为临时版本
            dynamicObject.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
        }

        // The overlap check is optional and covers only grouped rows; rows that start a new
        // business object never enter mapBoIdGroupData.
        if (hisVersionParamBo.isNeedValidateDate()) {

            // 校验时间段交叉问题
            // 根据分组的基boid数据，判断记录单上相关时间段范围内，是否与待生效的数据交叉。
            List<HisValidateRespBo> hisValidateRespBoList = HisEffDateCommonService.getInstance().validateTempVersionDateSection(serviceHelper, mapBoIdGroupData, true, originalIdList);
            // Each result carries a pair of row positions, and only the first result's message is
            // kept. It is thrown as soon as any position in any pair is non-negative, so results
            // made only of negative pairs such as (-1, -1) let the save go on.
            if (hisValidateRespBoList != null && hisValidateRespBoList.size() > 0) {
                Set<Integer> rowIndexSet = new HashSet<>(8);
                String msg = null;
                for (HisValidateRespBo hisValidateRespBo : hisValidateRespBoList) {
                    if (msg == null) {
                        msg = hisValidateRespBo.getMsg();
                    }

                    rowIndexSet.add(hisValidateRespBo.getRowPair().getKey());
                    rowIndexSet.add(hisValidateRespBo.getRowPair().getValue());
                }

                for (Integer rowIndex : rowIndexSet) {
                    // 存在有效行号即抛出首条错误信息
                    if (rowIndex >= 0) {
                        throw new KDBizException(msg);
                    }
                }
            }
        }

    }

    /**
     * Checks rows without assigning ids or status, though commonValidate still rewrites each row's
     * dates to the day. The personal-data check runs over all rows first, so one pending row
     * rejects the batch before any date is rewritten.
     */
    @Override
    public void validateEffVersion(HisVersionParamBo hisVersionParamBo) {
        DynamicObject[] dynamicObjects = hisVersionParamBo.getHisDyns();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            throw new KDBizException(ResManager.loadKDString("业务数据不允许为空。",
                    "HisValidateService_1", "hrmp-hbp-business", new Object[0]));
        }

        // 1、 个性化数据不允许保存待生效数据
        if (EnumHisPersonalDataType.PERSONAL_DATA_SAVE.getType().equals(hisVersionParamBo.getPersonalDataType())) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The status comes from the dates as passed, before commonValidate cuts them to
                // the day. A row without a start is left to commonValidate; an open end runs to 2999.
                Date effStartDate = dynamicObject.getDate("bsed");
                if (effStartDate == null) {
                    continue;
                }
                Date effEndDate = dynamicObject.getDate("bsled");
                String dataStatus = HisEffDateCommonService.getInstance().calcDataStatus(effStartDate,
                        effEndDate == null ? HisEffDateCommonService.getInstance().getDate2999(null) : effEndDate);
                if (EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(dataStatus)) {
                    throw new KDBizException(
                            ResManager.loadKDString("不允许个性化待生效数据。",
                                    "HisValidateService_3", "hrmp-hbp-business", new Object[0]));
                }
            }
        }

        // 2、 校验实体本身有效期字段开始、结束日期是否合理。
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");
            HisValidateRespBo hisValidateRespBo = commonValidate(dynamicObject, effStartDate, effEndDate, false);
            if (hisValidateRespBo.isError()) {
                throw new KDBizException(hisValidateRespBo.getMsg());
            }
        }

    }

    /**
     * Returns null only when the start date is missing and fromValidator is true; otherwise it
     * returns a response whose error flag and message tell the caller whether to abort. The checks
     * run in order: missing start, start after the 2999 limit, then start after end. The last
     * check uses the day-truncated values, so a start and an end on the same day pass even when
     * the start time is later.
     */
    @ExcludeFromJacocoGeneratedReport
    public HisValidateRespBo commonValidate(DynamicObject dynamicObject, Date effStartDate, Date effEndDate, boolean fromValidator) {

        HisValidateRespBo hisValidateRespBo = new HisValidateRespBo();

        if (effStartDate == null) {
            // 非校验场景下，生效日期为必录项
            if (!fromValidator) {
                hisValidateRespBo.setError(true);
                hisValidateRespBo.setMsg(ResManager.loadKDString("业务数据生效时间不允许为空。",
                        "HisValidateService_4", "hrmp-hbp-business", new Object[0]));
                return hisValidateRespBo;
            } else {
                return null;
            }
        }

        Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);
        // The raw start is compared with the limit, so a start equal to the limit passes.
        if (effStartDate.getTime() > date2999.getTime()) {
            hisValidateRespBo.setError(true);
            // The message template receives the limit formatted in the user's date pattern.
            String userPatternDate = HRDateTimeUtils.getUserSettingFormat().format(date2999);
            hisValidateRespBo.setMsg(String.format(ResManager.loadKDString("生效日期不得晚于2999-12-31。",
                    "HisValidateService_5", "hrmp-hbp-business", new Object[0]), userPatternDate));
            return hisValidateRespBo;
        }

        // An open end becomes the 2999 limit unchanged, while a given end is truncated to the day.
        Date dayEffEndDate;
        if (effEndDate == null) {
            dayEffEndDate = date2999; // 默认2999
        } else {
            dayEffEndDate = HRDateTimeUtils.splitYYYY_MM_DD(effEndDate);
        }

        Date dayEffStartDate = HRDateTimeUtils.splitYYYY_MM_DD(effStartDate);

        // 如果是校验，不需要设值，只关注错误信息就可以。
        if (!fromValidator) {
            // The write-back happens before the start-after-end check, so a row that then fails
            // still carries the truncated dates.
            dynamicObject.set("bsed", dayEffStartDate);
            dynamicObject.set("bsled", dayEffEndDate);
        }

        if (dayEffEndDate != null && dayEffStartDate.getTime() > dayEffEndDate.getTime()) {
            hisValidateRespBo.setError(true);
            hisValidateRespBo.setMsg(ResManager.loadKDString("生效日期不得晚于失效日期。",
                    "HisValidateService_6", "hrmp-hbp-business", new Object[0]));

            // The failing row is logged with its entity name, number and id. Number and id stay
            // empty strings when the row type lacks those properties, so no missing property is
            // read.
            String entityNumber = dynamicObject.getDynamicObjectType().getName();

            String id = "";
            if (dynamicObject.getDynamicObjectType().getProperties().containsKey("id")) {
                id = String.valueOf(dynamicObject.getLong("id"));
            }

            String number = "";
            if (dynamicObject.getDynamicObjectType().getProperties().containsKey("number")) {
                number = dynamicObject.getString("number");
            }

            LOGGER.error(
                    String.format(Locale.ROOT,
                            ResManager.loadKDString("生效日期不得晚于失效日期：实体编码： %1$s，编码： %2$s，ID: %3$s。",
                                    "HisValidateService_8", "hrmp-hbp-business", new Object[0]), entityNumber, number,
                            id));

            return hisValidateRespBo;
        }

        hisValidateRespBo.setError(false);
        EffStartEndDateBo effStartEndDateBo = new EffStartEndDateBo();
        // The entity index is fixed at 0, and the range carries the truncated dates that the
        // caller groups by boid.
        effStartEndDateBo.setDataEntityIndex(0);
        effStartEndDateBo.setEffectStartDate(dayEffStartDate);
        effStartEndDateBo.setEffectEndDate(dayEffEndDate);

        hisValidateRespBo.setEffStartEndDateBo(effStartEndDateBo);
        return hisValidateRespBo;
    }

    /**
     * Null or empty input does nothing; otherwise each row is checked in turn, and the first
     * failure throws.
     */
    @Override
    public void saveValidate(DynamicObject[] dys) {

        if (dys == null || dys.length < 1) {
            return;
        }

        entryValidate(dys);
    }

    private void entryValidate(DynamicObject[] dys) {
        for (DynamicObject dy : dys) {
            this.entryBoidValidate(dy);
        }
    }

    /**
     * Checks every entry collection of a row and rejects a collection whose non-zero entry boids
     * repeat. It skips collections whose item type has no alias, is not an EntryType, or is a
     * LinkEntryType, and it skips empty collections. Zeros are dropped before counting distinct
     * values, so several new rows with boid 0 pass, while boids 5, 7, 5 give three values but only
     * two distinct ones and throw. Each row is then checked in turn for nested entries.
     */
    @ExcludeFromJacocoGeneratedReport
    private void entryBoidValidate(DynamicObject dy) {
        List<ICollectionProperty> collectionProperties = dy.getDataEntityType().getProperties().getCollectionProperties(false);
        for (ICollectionProperty property : collectionProperties) {

            if (HRStringUtils.isEmpty(property.getItemType().getAlias())) {
                continue;
            }

            if (!(property.getItemType() instanceof EntryType) || (property.getItemType() instanceof LinkEntryType)) {
                continue;
            }

            DynamicObjectCollection entry = (DynamicObjectCollection) property.getValueFast(dy);
            if (entry == null || entry.size() < 1) {
                continue;
            }

            HRHisEntryObjectUtils.validateEntry(entry);

            String entryBoid = HRHisEntryObjectUtils.getEntryBoIdFiledName(entry);

            List<Long> entryBoIds = entry.stream().filter(e -> e.getLong(entryBoid) != 0)
                    .map(e -> e.getLong(entryBoid)).collect(Collectors.toList());

            if (entryBoIds.size() != entryBoIds.stream().distinct().count()) {
                throw new KDBizException(ResManager.loadKDString("单据体中的“entryboid”字段不允许复制，请清空该字段值。",
                        "HisValidateService_7", "hrmp-hbp-business", new Object[0]));
            }

            for (DynamicObject rowData : entry) {
                this.entryBoidValidate(rowData);
            }

        }

    }
}
