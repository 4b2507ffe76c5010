/*
 * Service extension that validates platform positions in batch, taking a list of validation
 * requests and returning a list of results.
 */
package kd.sdk.hr.hrmp.hbpm.extpoint;

import java.util.List;

import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.sdk.annotation.SdkService;

@SdkService(name = "平台岗位校验扩展服务")
public interface IBosPositionValidateServiceExt {

	/**
	 * 校验平台岗位
	 *
	 * @param reqList 校验参数
	 * @return 校验结果
	 */
	List<BosPositionValidateResult> bosPositionValidate(List<BosPositionValidateReq> reqList);

}
