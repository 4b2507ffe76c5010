package kd.sdk.hr.hrmp.hbpm.extpoint;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;
import kd.sdk.annotation.SdkPlugin;

/**
 * @description
 * 标准岗位校验器sdk扩展服务
 */
@SdkPlugin(name = "标准岗位校验器sdk服务")
public interface IValidatorExtend {

    /**
     * 获取扩展操作校验器
     *
     * @return 扩展校验器
     */
    List<AbstractValidator> getExtendValidator();
}
