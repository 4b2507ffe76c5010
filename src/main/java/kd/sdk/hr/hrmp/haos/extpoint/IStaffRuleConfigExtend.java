/*
 * Plugin extension point reporting whether skipBURepeatConfigValidator applies.
 */
package kd.sdk.hr.hrmp.haos.extpoint;

import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "编制计划设置服务")
public interface IStaffRuleConfigExtend {
    boolean skipBURepeatConfigValidator();
}
