/*
 * Declares how two DynamicObject records are checked for changes over a given field set, with
 * switches for case-insensitive string comparison and multilingual fields, and in the longer
 * overload whether null and empty strings count as equal. isNewData and isNewDataBatch take a
 * single or batch input parameter and return a list of per-item outputs wrapped in HrApiResponse.
 */
package kd.hr.hbp.business.domain.service.comparediff;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiBatchInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam;
import kd.hr.hbp.common.api.HrApiResponse;

public interface IHrCompareDiffService {

    /**
     * 判断是否变化
     */
    boolean isDiff(DynamicObject newDy, DynamicObject oldDy, Set<String> fieldSet, boolean stringIgnoreCase, boolean checkMultiLang);

    /**
     * 判断是否变化
     */
    boolean isDiff(DynamicObject newDy, DynamicObject oldDy, Set<String> fieldSet, boolean stringIgnoreCase, boolean checkMultiLang, boolean stringNullEqualsEmpty);

    /**
     * 比对参数解析出数据进行比对
     */
    HrApiResponse<List<CompareDiffApiOutPutParam>> isNewData(CompareDiffApiInputParam compareDiffApiInputParam);

    /**
     * 比对批量参数解析出数据进行比对
     */
    HrApiResponse<List<CompareDiffApiOutPutParam>> isNewDataBatch(CompareDiffApiBatchInputParam compareDiffApiBatchInputParam);
}
