package kd.hr.hbp.business.servicehelper;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ISVInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;

public class HRMServiceHelper {

    /**
     * 远程调用人力业务服务
     *
     * @param appId           业务应用编码，例如：hpdi
     * @param serviceName     具体服务名，例如：IPersonService
     * @param methodName      方法名,例如：getPersonInfoIdByUserId
     * @param paras           方法调用参数，跟方法参数保持一致。
     * @param <T>             返回值类型，跟方法返回值类型保持一致
     * @return 远程调用返回值
     */
    public static <T> T invokeHRService(String appId, String serviceName, String methodName, Object... paras) {
        // Same as invokeBizService with the cloud code fixed to "hr". The ODC and HRMP variants
        // below fix "odc" and "hrmp".
        return invokeBizService("hr", appId, serviceName, methodName, paras);
    }

    /**
     * 远程调用odc云服务
     *
     * @param appId           业务应用编码，例如：hpdi
     * @param serviceName     具体服务名，例如：IPersonService
     * @param methodName      方法名,例如：getPersonInfoIdByUserId
     * @param paras           方法调用参数，跟方法参数保持一致。
     * @param <T>             返回值类型，跟方法返回值类型保持一致
     * @return 远程调用返回值
     */
    public static <T> T invokeODCService(String appId, String serviceName, String methodName, Object... paras) {
        return invokeBizService("odc", appId, serviceName, methodName, paras);
    }

    /**
     * 远程调用hrmp云服务
     *
     * @param appId           业务应用编码，例如：perm
     * @param serviceName     具体服务名，例如：ILoginService
     * @param methodName      方法名,例如：getCurrentMenuItems
     * @param paras           方法调用参数，跟方法参数保持一致。
     * @param <T>             返回值类型，跟方法返回值类型保持一致
     * @return 远程调用返回值
     */
    public static <T> T invokeHRMPService(String appId, String serviceName, String methodName, Object... paras) {
        return invokeBizService("hrmp", appId, serviceName, methodName, paras);
    }

    /**
     * DispatchServiceHelper.invokeBizService 方法的简单封装
     *
     * @param cloudId         云编码
     * @param appId           应用编码
     * @param serviceName     服务名称
     * @param methodName      方法名称
     * @param paras           方法参数
     * @param <T>             方法返回值类型
     * @return 方法返回值
     */
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        // Thin pass-through. Adds no checks or conversion on the arguments or the result.
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paras);
    }


    // 以"ISV标识.云编码.应用编码"为工厂前缀调用服务
    public static <T> T invokeService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        // The ISV id must be present, because it is the first part of the factory prefix.
        ISVInfo isvInfo=ISVServiceHelper.getISVInfo();
        if (isvInfo == null) {
            // The message names the service and method, so a missing ISV id can be traced to the
            // failing call.
            String format = String.format(Locale.ROOT, ResManager.loadKDString("%1$s. %2$s获取ISV供应商标识为空。", "HRMServiceHelper_0", "hrmp-hbp-business", new Object[0]), serviceName, methodName);
            throw new KDBizException(format);
        }

        // For example, ISV id "isv", cloud "hr" and app "hpdi" give the prefix "isv.hr.hpdi".
        String factoryQualifiedPrefix = String.join(".", new String[]{isvInfo.getId(), cloudId, appId});
        return DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appId,serviceName, methodName, paras);
    }
}
