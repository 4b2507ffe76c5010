/*
 * Runs formula calculations for a batch of parameter ids and collects one CalResultDetailVO per id
 * in resultMap. itemCal clones the formula and proportion templates once, then processes each id:
 * when calParamIdRelationMap lists sub ids (period breakpoints), every sub id is calculated in
 * order and merged into one total; otherwise the id is calculated on its own. Each pass first runs
 * the proportion clone to derive per-section ratios, then loads the formula clone with that pass's
 * maps and runs it. The first failing pass stops the id and records the error on its CalRecordVO.
 * All lookup maps come from the CalAllParamVO given to the constructor and are only read, while
 * resultMap grows with each itemCal call.
 */
package kd.hr.hbp.business.service.formula.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.utils.CalUtils;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalRecordVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.ProportionRuleVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class HRMPCalcServiceHelper {
    private static final Log logger = LogFactory.getLog(HRMPCalcServiceHelper.class);
    private final String traceId;
    private boolean openLog;
    /**
     * Per param id, the item-to-section mapping handed to the proportion calculation; a non-null
     * entry is one of the two triggers for computing proportions.
     */
    private final Map<String, Map<String, List<String>>> paramIdToConvertSectionMap;
    /**
     * Per param id, then per item unique code, then per date-range key, the rule giving numerator
     * item, denominator item, scale and rounding mode.
     */
    private final Map<String, Map<String, Map<String, ProportionRuleVO>>> itemSectionProportionRuleMap;
    /**
     * Main param id to its ordered list of sub param ids; the order decides which sub-result
     * counts as FIRST or LAST when merging.
     */
    private final Map<String, List<String>> calParamIdRelationMap;
    private final Map<String, Map<String, Object>> paramIdToParamMap;
    private final Map<String, Map<String, Map<String, Object>>> paramIdToSectionParamMap;
    private final Map<String, Map<String, List<String>>> itemSectionMap;
    private final Map<String, Map<String, Map<String, Object>>> sectionPriorResultMap;
    private final Map<String, Object> customCalItemMap;
    private final Map<String, CalItemVO> uniqueCodeCalItemMap;
    private final Map<String, Map<String, AddSumVO>> paramIdAddSumMap;
    private final Map<String, DataGradeVO> dataGradeVOMap;
    /**
     * Filled by itemCal, keyed by the main param id; an id that fails parameter validation gets no
     * entry.
     */
    private final Map<String, CalResultDetailVO> resultMap = Maps.newHashMapWithExpectedSize(16);
    /** 脚本最大循环限制值 */
    private int loopLimit = 100;

    /**
     * Stores the references held by paramVO as they are; loopLimit replaces its default of 100
     * with whatever paramVO supplies.
     */
    public HRMPCalcServiceHelper(CalAllParamVO paramVO) {
        this.traceId = paramVO.getTraceId();
        this.openLog = paramVO.isOpenLog();
        this.paramIdToConvertSectionMap = paramVO.getParamIdToConvertSectionMap();
        this.itemSectionProportionRuleMap = paramVO.getItemSectionProportionRuleMap();
        this.calParamIdRelationMap = paramVO.getCalParamIdRelationMap();
        this.paramIdToParamMap = paramVO.getParamIdToParamMap();
        this.paramIdToSectionParamMap = paramVO.getParamIdToSectionParamMap();
        this.itemSectionMap = paramVO.getItemSectionMap();
        this.sectionPriorResultMap = paramVO.getSectionPriorResultMap();
        this.customCalItemMap = paramVO.getCustomCalItemMap();
        this.uniqueCodeCalItemMap = paramVO.getUniqueCodeCalItemMap();
        this.paramIdAddSumMap = paramVO.getParamIdAddSumMap();
        this.dataGradeVOMap = paramVO.getDataGradeVOMap();
        this.loopLimit = paramVO.getLoopLimit();
    }

    private void addSumResultIntoMap(String paramId, CalResultDetailVO resultDetail) {
        resultMap.put(paramId, resultDetail);
    }

    /**
     * Returns the live map, so results added by later itemCal calls show up in a map obtained
     * earlier.
     */
    public Map<String, CalResultDetailVO> getResultMap() {
        return resultMap;
    }

    public void itemCal(FormulaParse formulaCalTemplate, FormulaParse calProportionTemplate, List<String> paramIdList) {
        // A missing formula template or an empty id list does nothing; a null proportion template
        // is allowed and just disables proportion work.
        if (Objects.isNull(formulaCalTemplate) || Objects.isNull(paramIdList) || paramIdList.isEmpty()) {
            return;
        }
        // Both clones are made once and reused for every id in the list, so each pass must reset
        // their per-run state, as setFormulaCalImplProp and calItemProportion do.
        FormulaParse calProportionObj = getActualCalClass(calProportionTemplate);
        FormulaParse formulaCalObj = getActualCalClass(formulaCalTemplate);
        if (null != calProportionObj) {
            calProportionObj.setOpenLog(this.openLog);
        }
        if (null != formulaCalObj) {
            formulaCalObj.setOpenLog(this.openLog);
        }
        for (String paramId : paramIdList) {
            this.itemCal(formulaCalObj, calProportionObj, paramId);
        }
    }

    /**
     * Calculates one main param id. The same CalRecordVO is shared by every sub pass, so after the
     * loop it holds the outcome of the last pass that ran.
     */
    private void itemCal(FormulaParse formulaCalImpl, FormulaParse calProportionImpl, String paramId) {
        CalResultDetailVO result = new CalResultDetailVO(paramId);
        CalRecordVO calRecord = new CalRecordVO();
        result.setCalRecord(calRecord);
        calRecord.setParamId(String.valueOf(paramId));
        // 校验参数必须
        if (!this.checkParamValidate(calRecord, formulaCalImpl, calProportionImpl)) {
            return;
        }
        // With no sub ids the id is calculated once as its own period and isPeriodProportion is
        // false, which makes calculateDetail store results directly instead of merging them.
        boolean isPeriodProportion = true;
        List<String> tempParamIdList = this.calParamIdRelationMap.get(paramId);
        if (CollectionUtils.isEmpty(tempParamIdList)) {
            tempParamIdList = Lists.newArrayList();
            tempParamIdList.add(paramId);
            isPeriodProportion = false;
        }
        // Sub ids run in list order; a proportion or formula failure breaks out, leaving later sub
        // periods uncalculated while the partial result is still stored below.
        for (String tempParamId : tempParamIdList) {
            if (!this.calItemProportion(calProportionImpl, isPeriodProportion, tempParamId, calRecord)) {
                break;
            }
            // 同一个计算项目类，循环适用于多次计算的周期，设置新周期下的计算参数
            this.setFormulaCalImplProp(formulaCalImpl, calProportionImpl, isPeriodProportion, tempParamId);
            // 计算完成
            if (!this.calculate(formulaCalImpl, tempParamId, isPeriodProportion, result, calRecord)) {
                break;
            }
        }
        // 放入到结果集合
        this.addSumResultIntoMap(paramId, result);
    }

    /**
     * Loads the formula clone for one pass. Result and item-section result maps are replaced with
     * new empty maps so values from the previous sub period cannot leak into this one.
     */
    private void setFormulaCalImplProp(final FormulaParse formulaCalImpl, FormulaParse calProportionImpl,
        boolean isPeriodProportion, String paramId) {
        formulaCalImpl.setParams(paramIdToParamMap.get(paramId));
        formulaCalImpl.setSectionPriorResultMap(this.sectionPriorResultMap.get(paramId));
        // Takes the proportion map just built by calItemProportion; with no proportion template an
        // empty map is used, so every proportion later resolves to zero.
        formulaCalImpl.setProportionMap(Objects.nonNull(calProportionImpl) ? calProportionImpl.getProportionMap() : new HashMap<>(16));
        formulaCalImpl.setSectionParamMap(this.paramIdToSectionParamMap.get(paramId));
        formulaCalImpl.setItemSectionMap(this.itemSectionMap.get(paramId));
        formulaCalImpl.setUniqueCodeCalItemMap(this.uniqueCodeCalItemMap);
        formulaCalImpl.setCustomCalItemMap(this.customCalItemMap);
        // 在每次循环前初始化传入KDFormula的map
        formulaCalImpl.setItemSectionResultMap(new HashMap<>(16));
        formulaCalImpl.setResultMap(new HashMap<>(16));
        formulaCalImpl.setAddSumMap(this.paramIdAddSumMap.get(paramId));
        formulaCalImpl.setDataGradeMap(this.dataGradeVOMap);
        // Section mode is on for any period-breakpoint pass or when this id has item sections of
        // its own.
        formulaCalImpl.setSection(isPeriodProportion || !CollectionUtils.isEmpty(this.itemSectionMap.get(paramId)));
        // Cleared here because the proportion clone is the one that runs with this flag set to
        // true.
        formulaCalImpl.setCalProportion(false);
        formulaCalImpl.setLoopLimit(this.loopLimit);
    }

    /**
     * Returns false only when the proportion calculation throws; when proportions are not needed
     * it returns true with an empty proportion map so the formula pass still runs.
     */
    private boolean calItemProportion(FormulaParse calProportionImpl, boolean isPeriodProportion, String paramId,
        CalRecordVO calRecord) {
        Map<String, Map<String, BigDecimal>> proportionMap = new HashMap<>(16);
        boolean isSuccess = true;
        String errorMsg = null;
        String errorTraceInfo = null;
        // Proportions are computed only when a proportion clone exists and either this is a
        // breakpoint pass or the id has a converted section setup.
        if (null != calProportionImpl && (isPeriodProportion || !Objects.isNull(this.paramIdToConvertSectionMap.get(paramId)))) {
            //至少有一个计算项目存在分段设置（含周期断点），触发计算项目分段占比
            calProportionImpl.setItemSectionMap(this.paramIdToConvertSectionMap.get(paramId));
            calProportionImpl.setParams(paramIdToParamMap.get(paramId));
            calProportionImpl.setSectionParamMap(this.paramIdToSectionParamMap.get(paramId));

            calProportionImpl.setSection(true);
            calProportionImpl.setCalProportion(true);
            // Fresh result maps for every call, since the same clone serves every id and sub id.
            calProportionImpl.setResultMap(new HashMap<>(16));
            calProportionImpl.setSectionPriorResultMap(new HashMap<>(16));
            calProportionImpl.setItemSectionResultMap(new HashMap<>(16));
            calProportionImpl.setCustomCalItemMap(this.customCalItemMap);
            calProportionImpl.setUniqueCodeCalItemMap(this.uniqueCodeCalItemMap);
            //设置脚本最大循环次数
            calProportionImpl.setLoopLimit(loopLimit);
            try {
                calProportionImpl.calculate();
                Map<String, LinkedHashMap<String, Object>> itemSectionResultMap = calProportionImpl.getItemSectionResultMap();
                Map<String, Map<String, ProportionRuleVO>> sectionProportionRuleMap = itemSectionProportionRuleMap.get(paramId);
                // 设置占比
                setCalProportionMap(proportionMap, itemSectionResultMap, sectionProportionRuleMap);
                calProportionImpl.setProportionMap(proportionMap);

            } catch (KDBizException kdBizException) {
                logger.error("cal_error_traceId={},paramId={}", traceId, paramId, kdBizException);
                errorMsg = kdBizException.getMessage();
                errorTraceInfo = ExceptionUtils.getStackTrace(kdBizException);
                // 异常，没有设置占比值，接下来的计算无意义
                isSuccess = false;
            } catch (Exception e) {
                logger.error("cal_error_traceId={},paramId={}", traceId, paramId, e);
                errorMsg = e.getMessage();
                errorTraceInfo = ExceptionUtils.getStackTrace(e);
                if (errorMsg == null) {
                    errorMsg = ResManager.loadKDString("计算项目分段占比失败，未知异常。", "HRMPCalcServiceHelper_01",
                        "hrmp-hbp-business");
                }
                // 异常，没有设置占比值，接下来的计算无意义
                isSuccess = false;
            } finally {
                // The record is written in finally on success and failure alike; a later calculate
                // call on the same record overwrites these fields.
                calRecord.setSuccess(isSuccess);
                calRecord.setErrorMsg(errorMsg);
                calRecord.setErrorTraceInfo(errorTraceInfo);
                calRecord.setResultLog(calProportionImpl.getResultLog());
            }
        } else {
            // Resetting the map keeps a previous id's ratios from being picked up by
            // setFormulaCalImplProp.
            if (Objects.nonNull(calProportionImpl)) {
                // 对应的占比设置为空
                calProportionImpl.setProportionMap(new HashMap<>());
            }
        }
        return isSuccess;
    }

    /**
     * Builds item code to date range to ratio. For each rule the numerator and denominator items'
     * section values for that date range are looked up; if either item has no section results the
     * rule is skipped rather than failing.
     */
    private void setCalProportionMap(Map<String, Map<String, BigDecimal>> proportionMap,
                                     Map<String, LinkedHashMap<String, Object>> itemSectionResultMap, Map<String, Map<String, ProportionRuleVO>> sectionProportionRuleMap) {
        for (Map.Entry<String, Map<String, ProportionRuleVO>> entry : sectionProportionRuleMap.entrySet()) {
            for (Map.Entry<String, ProportionRuleVO> temp : entry.getValue().entrySet()) {
                ProportionRuleVO tempProportionRule = temp.getValue();
                LinkedHashMap<String, Object> tempMap = itemSectionResultMap.get(tempProportionRule.getNumeratorId().toString());
                if (null == tempMap) {
                    continue;
                }
                // The inner key of the rule map is the date-range key, which is also the key of
                // the item's section result map.
                BigDecimal numerator = (BigDecimal) tempMap.get(temp.getKey());
                if (Objects.isNull(numerator)) {
                    throw new KDBizException(String.format(Locale.ROOT,
                        ResManager.loadKDString("计算分段占比失败。分子为空。计算项目唯一编码为“%1$s”，日期区间为“%2$s”。",
                            "HRMPCalcServiceHelper_02", "hrmp-hbp-business"), entry.getKey(), temp.getKey()));
                }
                tempMap = itemSectionResultMap.get(tempProportionRule.getDenominatorId().toString());
                if (null == tempMap) {
                    continue;
                }
                BigDecimal denominator = (BigDecimal) tempMap.get(temp.getKey());
                // compareTo is used so a zero with any scale, such as 0.00, is rejected as well as
                // null.
                if (Objects.isNull(denominator) || BigDecimal.ZERO.compareTo(denominator) == 0) {
                    throw new KDBizException(String.format(Locale.ROOT,
                        ResManager.loadKDString("计算分段占比失败。分母为空或者为零。计算项目唯一编码为“%1$s”，日期区间为“%2$s”。",
                            "HRMPCalcServiceHelper_03", "hrmp-hbp-business"), entry.getKey(), temp.getKey()));
                }
                // Example: numerator 10, denominator 30, scale 4 and HALF_UP rounding give 0.3333,
                // stored under the item code and that date range.
                BigDecimal result = numerator.divide(denominator, tempProportionRule.getScale(),
                    tempProportionRule.getRoundingMode());
                Map<String, BigDecimal> dateRangeMap = proportionMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
                dateRangeMap.put(temp.getKey(), result);
            }
        }
    }

    /**
     * Runs one formula pass and turns any exception into a failed record; returns false so itemCal
     * stops the remaining sub periods.
     */
    private boolean calculate(FormulaParse formulaCalImpl, String paramId, boolean isPeriodProportion,
            CalResultDetailVO result, CalRecordVO calRecord) {
        boolean isSuccess = true;
        String errorMsg = null;
        String errorTraceInfo = null;
        try {
            this.calculateDetail(formulaCalImpl, paramId, isPeriodProportion, result, calRecord);
        } catch (KDBizException kdBizException) {
            errorTraceInfo = ExceptionUtils.getStackTrace(kdBizException);
            logger.error("cal_error_traceDetail{}", errorTraceInfo);
            logger.error("cal_error_traceId={},paramId={}", traceId, paramId, kdBizException);
            isSuccess = false;
            // The business error code's message is the base text; a NullPointerException cause
            // wraps it in the null-pointer template, otherwise a non-empty cause message is
            // appended after a space, so "A" with cause "B" becomes "A B".
            errorMsg = kdBizException.getErrorCode().getMessage();
            Throwable cause = kdBizException.getCause();
            String causeMessage = cause == null ? null : cause.getMessage();
            if (kdBizException.getCause() instanceof NullPointerException) {
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0} 空指针异常。", "HRMPCalcServiceHelper_10", "hrmp-hbp-business"), errorMsg);
            } else {
                if (HRStringUtils.isNotEmpty(causeMessage)) {
                    errorMsg = errorMsg + " " + causeMessage;
                }
            }
            calRecord.setException(kdBizException);
        } catch (Exception exception) {
            errorTraceInfo = ExceptionUtils.getStackTrace(exception);
            logger.error("cal_error_traceId={},paramId={}", traceId, paramId, exception);
            logger.error("cal_error_traceDetail{}", errorTraceInfo);
            errorMsg = exception.getMessage();
            if (exception instanceof NullPointerException) {
                // The null-pointer template is applied before the null check, so after wrapping
                // the message is never null and the fallback text below applies only to other
                // exceptions without a message.
                errorMsg = MessageFormat.format(ResManager.loadKDString("{0} 空指针异常。", "HRMPCalcServiceHelper_10", "hrmp-hbp-business"), errorMsg);
            }
            if (Objects.isNull(errorMsg)) {
                errorMsg = ResManager.loadKDString("计算失败，未知异常。", "HRMPCalcServiceHelper_04",
                    "hrmp-hbp-business");
            }
            calRecord.setException(exception);
            isSuccess = false;
        } finally {
            calRecord.setErrorMsg(errorMsg);
            calRecord.setErrorTraceInfo(errorTraceInfo);
            calRecord.setSuccess(isSuccess);
            // The formula log is saved whether the pass succeeded or not.
            calRecord.setResultLog(formulaCalImpl.getResultLog());
        }
        return isSuccess;
    }

    /**
     * Order matters: the formula runs first, the add-sum totals are computed only after all items
     * are done, and only then are the result maps read.
     */
    private void calculateDetail(FormulaParse formulaCalImpl, String paramId, boolean isPeriodProportion,
        CalResultDetailVO result, CalRecordVO calRecord) {
        Map<String, CalResultVO> sumResultMap = result.getSumResultMap();
        CalResultVO sumResult;
        // 公式计算
        formulaCalImpl.calculate();
        // 迟补发汇总计算
        formulaCalImpl.calAddSumValueAfterAllCal();
        // 计算结果
        Map<String, Object> calResultMap = formulaCalImpl.getResultMap();
        Map<String, LinkedHashMap<String, Object>> itemSectionResultMap = formulaCalImpl.getItemSectionResultMap();
        // Each calculated item yields one CalResultVO; in a single pass it goes straight into
        // sumResultMap, while in breakpoint passes it becomes a time sub-result merged into the
        // running total.
        for (Map.Entry<String, Object> entry : calResultMap.entrySet()) {
            String itemUniqueCode = entry.getKey();
            CalResultVO calResult = new CalResultVO();
            // 如果是周期断点，需要获取到合计结果，否则使用本期结果
            sumResult = sumResultMap.get(itemUniqueCode);
            // Without breakpoints the item result itself is the total, so no merging happens.
            if (!isPeriodProportion) {
                sumResult = calResult;
            }
            CalItemVO tempCalItem = this.uniqueCodeCalItemMap.get(itemUniqueCode);
            // 计算结果值赋到结果列表
            this.setCalResult(formulaCalImpl, paramId, entry, calResult, tempCalItem);
            // 周期断点需要合并数值
            if (isPeriodProportion) {
                // Uses the main param id from the record, not the sub id, so the merged total
                // carries the main id.
                this.mergeCalResultValue(sumResultMap, calResult, calRecord.getParamId(), tempCalItem);
            }
            // 获取分段值
            LinkedHashMap<String, Object> itemResultMap = itemSectionResultMap.get(itemUniqueCode);
            // Section values become sub-results of this item result, each keyed by its date range.
            if (!CollectionUtils.isEmpty(itemResultMap)) {
                for (Map.Entry<String, Object> itemEntry : itemResultMap.entrySet()) {
                    try {
                        calResult.addItemSubResult(this.getItemSubCalResult(formulaCalImpl, paramId, itemUniqueCode, tempCalItem, itemEntry));
                    } catch (KDBizException kdBizException) {
                        // Any sub-result failure is rethrown with the segment-result prefix around
                        // its message, which calculate then records.
                        throw new KDBizException(
                                MessageFormat.format(ResManager.loadKDString("分段项目结果获取失败：{0}。", "HRMPCalcServiceHelper_05",
                                                        "hrmp-hbp-business"),
                                        kdBizException.getMessage()));
                    }
                }
            }
            // 非周期断点需要加入结果集
            if (!isPeriodProportion) {
                sumResultMap.put(itemUniqueCode, sumResult);
            }
        }
        // 当次迟补发结果
        result.getAddSumMap().putAll(formulaCalImpl.getAddSumMap());
        // 当次客户化运算函数返回对象
        Map<String, Object> outCustomItemResultMap = result.getOutCustomItemResultMap();
        Map<String, Object> outputCustomCalItemValueMap = formulaCalImpl.getOutputCustomCalItemValueMap();
        outCustomItemResultMap.putAll(outputCustomCalItemValueMap);
    }

    /**
     * Fills the item-level result. The unknown-item check comes before any value handling, so an
     * item code missing from uniqueCodeCalItemMap fails the whole pass.
     */
    private void setCalResult(FormulaParse formulaCalImpl, String paramId, Map.Entry<String, Object> entry, CalResultVO calResult,
        CalItemVO tempCalItem) {
        String itemUniqueCode = entry.getKey();
        calResult.setItemProrateDetailId(paramId);
        // 参数id
        calResult.setParamId(paramId);
        calResult.setUniqueCode(itemUniqueCode);
        if (Objects.isNull(tempCalItem)) {
            throw new KDBizException(ResManager.loadKDString("唯一编码获取的计算项目详情为空。",
                    "HRMPCalcServiceHelper_06", "hrmp-hbp-business"));
        }
        calResult.setItemId(tempCalItem.getId());
        calResult.setDataType(tempCalItem.getDataType());
        this.dealDataAccuracy(tempCalItem, entry.getValue(), calResult);
        // 在结果放入后计算占比
        this.setProportionValue(getPeriodDateRange(formulaCalImpl.getItemSectionMap(), itemUniqueCode), calResult,
                formulaCalImpl.getProportionMap().get(itemUniqueCode));
    }

    /**
     * Builds one section sub-result; its prorate detail id is the date-range key and that same key
     * selects its proportion.
     */
    private CalResultVO getItemSubCalResult(FormulaParse formulaCalImpl, String paramId, String itemUniqueCode,
        CalItemVO tempCalItem, Map.Entry<String, Object> itemEntry) {
        CalResultVO itemSubResult = new CalResultVO();
        itemSubResult.setParamId(paramId);
        itemSubResult.setItemProrateDetailId(itemEntry.getKey());
        itemSubResult.setUniqueCode(itemUniqueCode);
        itemSubResult.setItemId(tempCalItem.getId());
        itemSubResult.setDataType(tempCalItem.getDataType());
        this.dealDataAccuracy(tempCalItem, itemEntry.getValue(), itemSubResult);
        // 在结果放入后计算占比
        this.setProportionValue(itemEntry.getKey(), itemSubResult,
                formulaCalImpl.getProportionMap().get(itemUniqueCode));
        return itemSubResult;
    }

    /**
     * A null value leaves the result value unset. The length check runs before conversion, so its
     * limit applies to the raw value.
     */
    private void dealDataAccuracy(CalItemVO calItem, Object value, CalResultVO calResult) throws KDBizException {
        if (value == null) {
            return;
        }
        this.checkResultValueLength(calItem, value);
        if (DataTypeEnum.NUM == calItem.getDataType() || DataTypeEnum.MONEY == calItem.getDataType()) {
            // Going through String.valueOf keeps the decimal text as written, so a Double 1.5
            // becomes BigDecimal 1.5 rather than its binary expansion.
            BigDecimal calAmountValue = new BigDecimal(String.valueOf(value));
            calResult.setCalResultValue(calAmountValue);
        } else if (DataTypeEnum.INT == calItem.getDataType()) {
            // 校验整数的最大值(2147483647)最小值(-2147483648)
            if (FormulaUtils.isGtMaxInteger(String.valueOf(value))) {
                String msg = ResManager.loadKDString("项目“%s”的计算结果数据过大，超出了整数的最大值(2147483647)。",
                    "HRMPCalcServiceHelper_07", "hrmp-hbp-business");
                throw new KDBizException(String.format(msg, calItem.getName()));
            }
            if (FormulaUtils.isLtMinInteger(String.valueOf(value))) {
                String msg = ResManager.loadKDString("项目“%s”的计算结果数据过小，小于整数的最小值(-2147483648)。",
                    "HRMPCalcServiceHelper_08", "hrmp-hbp-business");
                throw new KDBizException(String.format(msg, calItem.getName()));
            }
            calResult.setCalResultValue(value);
        } else {
            calResult.setCalResultValue(value);
        }
    }

    /**
     * Any missing map, empty map or missing date range yields a proportion of zero, never null.
     */
    private void setProportionValue(String dateRange, CalResultVO calResult, Map<String, BigDecimal> itemProportionMap) {
        if (null == itemProportionMap || itemProportionMap.size() == 0) {
            calResult.setProportion(BigDecimal.ZERO);
        } else {
            BigDecimal tempProportionValue = itemProportionMap.get(dateRange);
            if (null == tempProportionValue) {
                calResult.setProportion(BigDecimal.ZERO);
            } else {
                calResult.setProportion(tempProportionValue);
            }
        }
    }

    /**
     * Returns the first date range listed for the item, or null when there is no section data for
     * it.
     */
    private String getPeriodDateRange(Map<String, List<String>> itemSectionMap, String uniqueCode) {
        if (null == itemSectionMap || itemSectionMap.size() == 0) {
            return null;
        }
        List<String> dateRangeList = itemSectionMap.get(uniqueCode);
        if (null == dateRangeList || dateRangeList.size() == 0) {
            return null;
        }
        return dateRangeList.get(0);
    }

    /**
     * 合并计算值
     *
     * @param sumResultMap  总结果
     * @param timeSubResult 本次结果
     */
    private void mergeCalResultValue(Map<String, CalResultVO> sumResultMap, CalResultVO timeSubResult, String mainParamId,
        CalItemVO tempCalItem) {
        // The first sub period for an item seeds the total by cloning its result and switching the
        // param id to the main id; later periods find that total and merge into it.
        CalResultVO sumResult = sumResultMap.get(timeSubResult.getUniqueCode());
        if (null == sumResult) {
            sumResult = CalUtils.cloneCalResultProp(timeSubResult);
            // 周期断点取主参数id
            sumResult.setParamId(mainParamId);
            sumResultMap.put(timeSubResult.getUniqueCode(), sumResult);
        }
        // 获取计算项目的数值结果
        if (DataTypeEnum.NUM == tempCalItem.getDataType() || DataTypeEnum.MONEY == tempCalItem.getDataType()) {
            switch (tempCalItem.getSummaryType()) {
                case FIRST:
                    setFirstOrLastItemValue(mainParamId, timeSubResult, sumResult, true);
                    break;
                case LAST:
                    setFirstOrLastItemValue(mainParamId, timeSubResult, sumResult, false);
                    break;
                default:
                    sumItemValue(timeSubResult, sumResult);
                    break;
            }
        } else {
            sumResult.setCalResultValue(timeSubResult.getCalResultValue());
        }
        // 把周期结果放入到本期结果中
        sumResult.addTimeSubResult(timeSubResult);
    }

    /**
     * 用时间段结果合并本期结果
     */
    private void sumItemValue(CalResultVO calResult, CalResultVO resultVO) {
        // The casts hold because dealDataAccuracy stores NUM and MONEY values as BigDecimal. Null
        // counts as zero, so 100 plus a period with no value stays 100.
        BigDecimal existCalValue = (BigDecimal) resultVO.getCalResultValue();
        BigDecimal newCalValue = (BigDecimal) calResult.getCalResultValue();
        if (existCalValue == null) {
            existCalValue = BigDecimal.ZERO;
        }
        if (newCalValue == null) {
            newCalValue = BigDecimal.ZERO;
        }
        resultVO.setCalResultValue(existCalValue.add(newCalValue));
    }

    /**
     * 取第一个或最后一个子周期的结果作为本期结果
     *
     * @param calResult  时间段结果
     * @param resultVO   本期结果
     * @param isFirst    是否取第一个子周期
     */
    private void setFirstOrLastItemValue(String mainParamId, CalResultVO calResult, CalResultVO resultVO,
        boolean isFirst) {
        // The first or last position is taken from the main id's ordered sub id list. With sub ids
        // a, b, c and LAST, only the result whose param id is c writes the total; a and b are
        // ignored.
        List<String> paramSubIdList = calParamIdRelationMap.get(mainParamId);
        int index;
        if (isFirst) {
            index = 0;
        } else {
            index = paramSubIdList.size() - 1;
        }
        String calSubParamId = paramSubIdList.get(index);
        // The sub-result's param id is the sub id set in setCalResult, which is what makes this
        // comparison match.
        if (!calResult.getParamId().equals(calSubParamId)) {
            return;
        }
        resultVO.setCalResultValue(calResult.getCalResultValue());
    }

    /**
     * 校验计算参数
     *
     * @param recordVO             记录
     * @param calFormulaImpl       计算实现
     * @return 参数是否有效
     */
    private boolean checkParamValidate(CalRecordVO recordVO, FormulaParse calFormulaImpl,
            FormulaParse calProportionImpl) {
        // Collects every missing input into one message, for example
        // "calParamIdRelationMap,calFormulaImpl_is_null" when both are null.
        boolean isValidate = true;
        StringBuilder msg = new StringBuilder();
        boolean isFirst = true;
        if (Objects.isNull(this.calParamIdRelationMap)) {
            msg.append("calParamIdRelationMap");
            isFirst = false;
            isValidate = false;
        }
        if (Objects.isNull(calFormulaImpl)) {
            if (!isFirst) {
                msg.append(',');
            }
            msg.append("calFormulaImpl");
            isFirst = false;
            isValidate = false;
        }
        if (!isValidate) {
            msg.append("_is_null");
            recordVO.setSuccess(false);
            recordVO.setErrorMsg(msg.toString());
        }
        return isValidate;
    }

    /**
     * 获取真实的计算类（模板的克隆），供计算占比及具体项目计算使用
     *
     * @return 真实的计算类
     */
    private FormulaParse getActualCalClass(FormulaParse template) {
        // A null template gives null, which itemCal treats as no proportion calculation; otherwise
        // the caller works on whatever template.clone() returns.
        if (Objects.isNull(template)) {
            return null;
        }
        return (FormulaParse) template.clone();
    }

    /**
     * 校验计算结果的长度
     *
     * @param calItem 计算项目信息
     * @param value 计算结果
     */
    private void checkResultValueLength(final CalItemVO calItem, final Object value) {
        // No configured length means no check.
        Integer dataLength = calItem.getDataLength();
        if (Objects.isNull(dataLength)) {
            return;
        }
        String msg = ResManager.loadKDString("项目“{0}”的计算结果“{1}”数据长度过长，超出了项目设置的数据长度“{2}”。",
            "HRMPCalcServiceHelper_09", "hrmp-hbp-business");
        // Scalars are measured by their text length, so BigDecimal -12.50 counts as 6 characters
        // including sign and point.
        if ((value instanceof String) || (value instanceof Integer) || (value instanceof BigDecimal)) {
            // 暂不考虑日期的长度
            if (String.valueOf(value).length() > dataLength) {
                throw new KDBizException(MessageFormat.format(msg, calItem.getName(), String.valueOf(value), dataLength));
            }
        } else if (value instanceof String[]) {
            if (((String[]) value).length > dataLength) {
                throw new KDBizException(MessageFormat.format(msg, calItem.getName(), ((String[]) value).length, dataLength));
            }
        } else if (value instanceof Boolean[]) {
            if (((Boolean[]) value).length > dataLength) {
                throw new KDBizException(MessageFormat.format(msg, calItem.getName(), ((Boolean[]) value).length, dataLength));
            }
        } else if (value instanceof Date[]) {
            if (((Date[])value).length > dataLength) {
                throw new KDBizException(MessageFormat.format(msg, calItem.getName(), ((Date[])value).length, dataLength));
            }
        } else if (value instanceof Integer[]) {
            if (((Integer[])value).length > dataLength) {
                throw new KDBizException(MessageFormat.format(msg, calItem.getName(), ((Integer[])value).length, dataLength));
            }
        } else if (value instanceof BigDecimal[]) {
            if (((BigDecimal[])value).length > dataLength) {
                throw new KDBizException(MessageFormat.format(msg, calItem.getName(), ((BigDecimal[])value).length, dataLength));
            }
        }
    }
}
