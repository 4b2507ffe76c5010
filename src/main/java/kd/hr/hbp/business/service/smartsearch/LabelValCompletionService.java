/*
 * Fetches label value completions from the hrss label completion service and wraps them in an
 * HrApiResponse. A null result becomes NOT_FOUND. A KDBizException carrying the parameter-error
 * code becomes PARAM_ERROR with the exception message, and any other failure becomes NOT_FOUND.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.enums.smartsearch.SearchRespCodeEnum;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompParam;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompResp;

/**
 * label值自动补全服务
 */
public class LabelValCompletionService {
    private static final Log LOGGER = LogFactory.getLog(LabelValCompletionService.class);

    /**
     * 获取补全信息
     * @param compParam
     * @return
     */
    public static HrApiResponse<List<LabelValCompResp>> completion(LabelValCompParam compParam){
        LOGGER.info("completion param[compParam:{}]",compParam);
        HrApiResponse<List<LabelValCompResp>> response = null;
        try {
            // The remote result is cast without a check, so its element type rests on what the
            // remote service returns.
            List<LabelValCompResp> compRespList = (List<LabelValCompResp>) HRMServiceHelper
                    .invokeBizService("hrmp", "hrss", "IHRSSLabelCompService",
                            "completion", compParam);
            if (compRespList == null) {
                response  =  HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(), SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
            }else {

                response  = HrApiResponse.success(compRespList);
            }
        } catch (Exception exp) {
            LOGGER.error(exp);
            if (exp instanceof KDBizException){
                KDBizException kdBizException = (KDBizException) exp;
                // Only the parameter-error code maps to PARAM_ERROR; other business error codes
                // leave response null and fall through to NOT_FOUND.
                if (BosErrorCode.paramError.getCode().equals(kdBizException.getErrorCode().getCode())){
                    response  = HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), exp.getMessage());
                }
            }
            // 其他异常统一返回未找到
            if (response == null){
                // Returns early, so the result log below is skipped on this path.
                return  HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(), SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
            }

        }
        // The response is serialized to JSON only for logging.
        LOGGER.info("completion result:{}", SerializationUtils.toJsonString(response));
        return response;

    }
}
