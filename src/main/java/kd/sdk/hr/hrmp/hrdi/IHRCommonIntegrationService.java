/*
 * Microservice contract that syncs a list of data objects for a given entity id with extra
 * parameters and reports the outcome as an HRMServiceResult.
 */
package kd.sdk.hr.hrmp.hrdi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.sdk.annotation.SdkService;

/**
 * Description HRHDTC提供给其它组件使用的微服务
 */
@SdkService(name = "数据集成中心通用微服务")
public interface IHRCommonIntegrationService {
    HRMServiceResult sync(List<DynamicObject> dataList, String entityId, Map<String, Object> params);
}
