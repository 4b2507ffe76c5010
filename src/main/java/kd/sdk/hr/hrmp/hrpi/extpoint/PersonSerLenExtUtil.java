/*
 * Static entry points that forward each service-length calculation to IPersonSerLenExtService
 * plugins through an HRPluginProxy. Each call builds a new proxy, then runs the matching interface
 * method via callReplace, and results travel only through the PersonSerLenDto because the lambdas
 * return null.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.hr.hrmp.hrpi.extpoint.dto.PersonSerLenDto;

/**
 * Description: 人员服务年限扩展工具
 *
 */
public class PersonSerLenExtUtil  {

    public static void empSocialWorkAgeCal(PersonSerLenDto personSerLenDto) {
        HRPluginProxy<IPersonSerLenExtService> pluginProxy = getPluginProxy();
//      调用扩展服务
        pluginProxy.callReplace(iperSerLenExtService -> {
            // Whatever the extension computes must be written onto personSerLenDto, the caller's
            // own object.
            iperSerLenExtService.empSocialWorkAgeCal(personSerLenDto);
            // The lambda must return a value, and null is returned because the extension method is
            // void.
            return null;
        });
    }

    public static void empCompanyWorkAgeCal(PersonSerLenDto personSerLenDto) {
        HRPluginProxy<IPersonSerLenExtService> pluginProxy = getPluginProxy();
//      调用扩展服务
        pluginProxy.callReplace(iperSerLenExtService -> {
            iperSerLenExtService.empCompanyWorkAgeCal(personSerLenDto);
            return null;
        });
    }
    public static void empComSerCountCal(PersonSerLenDto personSerLenDto) {
        HRPluginProxy<IPersonSerLenExtService> pluginProxy = getPluginProxy();
//      调用扩展服务
        pluginProxy.callReplace(iperSerLenExtService -> {
            iperSerLenExtService.empComSerCountCal(personSerLenDto);
            return null;
        });
    }

    /**
     * A fresh proxy is built on every call, so nothing is cached between calls.
     */
    public static HRPluginProxy<IPersonSerLenExtService> getPluginProxy() {
        return new HRPluginProxy<>(null, IPersonSerLenExtService.class, IPersonSerLenExtService.EXT_CODE, null);
    }
}
