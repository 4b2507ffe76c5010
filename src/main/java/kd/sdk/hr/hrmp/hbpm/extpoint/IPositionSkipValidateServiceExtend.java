/*
 * Plugin extension point naming which position batch add, delete and modify validations to skip.
 */
package kd.sdk.hr.hrmp.hbpm.extpoint;

import java.util.List;

import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "岗位跳过校验服务")
public interface IPositionSkipValidateServiceExtend {
    /**
     * 跳过岗位批量新增、批量删除、批量修改校验
     * @return
     */
    List<String> getSkipValidateMethods() ;
}
