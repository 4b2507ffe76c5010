package kd.hr.hbp.business.service.formula.cal.utils;

import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;

/**
 * Helpers of the calculation batch.
 */
public class CalUtils {

    private CalUtils() {
    }

    /**
     * A new result with the same identity (ids, unique code, type, proportion) but no value and no
     * sub-results, so merging sub-period values into it counts each of them once.
     */
    public static CalResultVO cloneCalResultProp(CalResultVO source) {
        CalResultVO target = new CalResultVO();
        target.setItemProrateDetailId(source.getItemProrateDetailId());
        target.setParamId(source.getParamId());
        target.setUniqueCode(source.getUniqueCode());
        target.setItemId(source.getItemId());
        target.setDataType(source.getDataType());
        target.setProportion(source.getProportion());
        return target;
    }
}
