/*
 * Plugin extension point supplying organisation ids that filter the position F7 left tree.
 */
package kd.sdk.hr.hrmp.hbpm.extpoint;

import java.util.List;

import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "岗位F7左树组织过滤条件服务")
public interface IPositionF7OrgTreeOrgIdsServiceExtend {

	/**
	 * 获取过滤组织ids
	 * @return
	 */
	List<Long> getPositionF7TreeOrgIds();

}
