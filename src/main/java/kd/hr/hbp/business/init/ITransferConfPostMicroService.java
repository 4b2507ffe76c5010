package kd.hr.hbp.business.init;

import java.util.Map;

import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.sdk.annotation.SdkService;

/**
 * Post-sync hook for transfer configuration, given the method parameter string and the transfer
 * rule map.
 */
@SdkService(name = "传输配置后置服务接口")
public interface ITransferConfPostMicroService {

    /**
     * 同步
     *
     * @param methodParam      方法参数
     * @param transferRuleMap map
     * @return hr result
     */
    HRMServiceResult postSync(String methodParam, Map<Object, String> transferRuleMap);

}
