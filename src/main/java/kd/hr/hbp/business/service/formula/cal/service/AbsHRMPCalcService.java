/*
 * Runs a formula-engine calculation. calc turns the formula and proportion-formula lists of a
 * CalAllParamVO into FormulaParse templates, lets the subclass prepare proportions and item base
 * data through the two abstract hooks, and then hands everything to HRMPCalcServiceHelper to
 * compute results per item id. Templates sit in one static map shared by every instance and
 * thread, keyed by a hash of the formula and function lists, and each key is built under a per-key
 * lock. The finally block of calc removes the keys it used, so templates built for a call are
 * dropped from the cache when that call ends.
 */
package kd.hr.hbp.business.service.formula.cal.service;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.cal.FormulaAnalysis;
import kd.hr.hbp.business.service.formula.cal.helper.HRMPCalcServiceHelper;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.common.util.HRLockObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections.CollectionUtils;

/**
 * 公式引擎抽象类
 */
@SdkPublic
public abstract class AbsHRMPCalcService implements IHRMPCalcService {

    private static final Log LOG = LogFactory.getLog(AbsHRMPCalcService.class);

    // 计算公式模板缓存
    private static volatile Map<String, FormulaParse> formulaParseTemplateCache = new ConcurrentHashMap<>();

    /**
     * Passes no prebuilt templates, so the four-argument calc builds both of them from paramVO.
     */
    public Map<String, CalResultDetailVO> calc(CalAllParamVO paramVO, List<String> paramIdList) throws Exception {
        return calc(null, null, paramVO, paramIdList);
    }

    @Override
    public Map<String, CalResultDetailVO> calc(FormulaParse formulaParse, FormulaParse calProportionClass, CalAllParamVO paramVO, List<String> paramIdList) throws Exception {
        // Order matters here: the main template must exist first, and both hooks run before
        // handleCal. The hooks return nothing, so whatever they prepare reaches the helper only
        // through paramVO.
        try {
            // 需要进行计算项目计算
            if (null == formulaParse) {
                // 表达式和自定义函数生成结合
                formulaParse = createBizClassImpl(null, paramVO);
            }
            // No main formulas means no result: null is returned before any hook runs, and the
            // finally block then has nothing to clear.
            if (null == formulaParse) {
                return null;
            }
            // A null proportion template is allowed; it stays null when paramVO has no proportion
            // formulas and is passed on that way.
            if (null == calProportionClass) {
                // 计算比例-表达式和自定义函数生成结合
                calProportionClass = createBizProportionClassImpl(null, paramVO);
            }
            // 处理计算比例
            handleCalProportion(paramVO);
            // 获取计算项目基础数据
            getCalItemData(paramVO);
            // 处理计算逻辑
            return handleCal(formulaParse, calProportionClass, paramVO, paramIdList);
        } catch (Exception ex) {
            // The trace id ties the log entry to the request, and the exception is rethrown
            // unchanged so callers still see it.
            LOG.error("deal_calc_error_traceId={}", paramVO.getTraceId(), ex);
            throw ex;
        } finally {
            // 清除本次计算的公式模板
            if (null != formulaParse) {
                // Templates passed in by the caller are removed too, since their classNameKey is
                // the same cache key.
                this.clear(formulaParse.getClassNameKey());
            }
            if (null != calProportionClass) {
                this.clear(calProportionClass.getClassNameKey());
            }
        }
    }

    @Override
    public FormulaParse createBizClassImpl(String className, CalAllParamVO paramVO) throws Exception {
        return createClassImpl(className, paramVO.getFormulaVOList(), paramVO.getFunctionVOList());
    }

    @Override
    public FormulaParse createBizProportionClassImpl(String className, CalAllParamVO paramVO) throws Exception {

        List<FormulaVO> proportionFormulaVOList = paramVO.getProportionFormulaVOList();
        // Returns null without logging for a missing or empty list, so a calculation without
        // proportions does not reach the error log in createClassImpl.
        if (Objects.isNull(proportionFormulaVOList) || proportionFormulaVOList.isEmpty()) {
            return null;
        }

        return createClassImpl(className, proportionFormulaVOList, paramVO.getFunctionVOList());
    }

    @Override
    public FormulaParse createClassImpl(String className, List<FormulaVO> formulaInfoList,
        List<FunctionVO> fcDetailList) throws Exception {
        if (CollectionUtils.isEmpty(formulaInfoList)) {
            LOG.error("className_or_formulaInfoList_is_empty");
            return null;
        }
        // 生成一个唯一的类名
        className = buildClassNameHash(formulaInfoList, fcDetailList);

        // 锁对象，避免重复生成
        Object lockObject = HRLockObjectUtils.getLockObject(className);

        // The cache lookup and the insert happen under the same per-key lock, so concurrent calls
        // with the same key build the template once and the later ones take the cached instance.
        synchronized (lockObject) {
            // 校验缓存中是否存在类信息，如果有则直接拿出使用
            FormulaParse cachedFormulaParse = formulaParseTemplateCache.get(className);
            if (Objects.nonNull(cachedFormulaParse)) {
                return cachedFormulaParse;
            }
            LOG.info("formula parse begin,start time is:{}", System.currentTimeMillis());
            FormulaParse formulaParse =
                FormulaAnalysis.getFormulaExecuteInstance(className, formulaInfoList, fcDetailList);
            // The key is stored on the template so that calc's finally block can remove it later
            // through clear.
            formulaParse.setClassNameKey(className);
            // 将解析缓存到内存中
            formulaParseTemplateCache.put(className, formulaParse);
            LOG.info("formula parse end,end time is:{}", System.currentTimeMillis());
            return formulaParse;
        }
    }

    /**
     * 获取类名唯一标识符
     */
    private static String buildClassNameHash(List<FormulaVO> formulaInfoList, List<FunctionVO> fcDetailList)
        throws Exception {
        return FormulaAnalysis.generateClassNameHash(formulaInfoList, fcDetailList);
    }

    // 处理计算比例
    @Override
    public abstract void handleCalProportion(CalAllParamVO paramVO);

    // 获取计算项目基础数据
    @Override
    public abstract void getCalItemData(CalAllParamVO paramVO);

    // 处理计算逻辑
    @Override
    public Map<String, CalResultDetailVO> handleCal(FormulaParse formulaParse, FormulaParse calProportionClass,
        CalAllParamVO paramVO, List<String> paramIdList) {
        LOG.info("handleCal_CalAllParamVO_{}", paramVO);
        HRMPCalcServiceHelper calServiceHelper = new HRMPCalcServiceHelper(paramVO);
        // The helper is already built at this point, but a null or empty id list returns null
        // rather than an empty map.
        if (CollectionUtils.isEmpty(paramIdList)) {
            return null;
        }
        // 对计算项目进行执行计算
        calServiceHelper.itemCal(formulaParse, calProportionClass, paramIdList);
        return calServiceHelper.getResultMap();
    }

    /**
     * 清缓存
     */
    @Override
    public void clear(String formulaCode) {
        // Null and empty keys are skipped; ConcurrentHashMap.remove throws on a null key.
        if (HRStringUtils.isNotEmpty(formulaCode)) {
            formulaParseTemplateCache.remove(formulaCode);
        }
    }

}
