/*
 * Plugin extension point returning the sort condition used for both job and job-class trees.
 */
package kd.sdk.hr.hrmp.hbjm.extpoint;

import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "职位树排序sdk服务")
public interface IJobTreeSortConditionExtend {

	/**
	 * 获取职位树与职位族树的排序字段
	 *
	 * @return 排序字段串
	 */
	String getJobTreeAndJobClassTreeSortCondition();

}
