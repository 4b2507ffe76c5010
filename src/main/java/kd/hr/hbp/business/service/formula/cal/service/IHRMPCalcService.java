package kd.hr.hbp.business.service.formula.cal.service;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;

/**
 * The formula calculation service: compile formulas into a calculator class and run a batch.
 */
public interface IHRMPCalcService {

    Map<String, CalResultDetailVO> calc(FormulaParse formulaParse, FormulaParse calProportionClass,
                                        CalAllParamVO paramVO, List<String> paramIdList) throws Exception;

    FormulaParse createBizClassImpl(String className, CalAllParamVO paramVO) throws Exception;

    FormulaParse createBizProportionClassImpl(String className, CalAllParamVO paramVO) throws Exception;

    FormulaParse createClassImpl(String className, List<FormulaVO> formulaInfoList, List<FunctionVO> fcDetailList)
            throws Exception;

    /**
     * Computes the section proportion inputs of the batch into paramVO.
     */
    void handleCalProportion(CalAllParamVO paramVO);

    /**
     * Loads the calculation item values of the batch into paramVO.
     */
    void getCalItemData(CalAllParamVO paramVO);

    Map<String, CalResultDetailVO> handleCal(FormulaParse formulaParse, FormulaParse calProportionClass,
                                             CalAllParamVO paramVO, List<String> paramIdList);

    void clear(String formulaCode);
}
