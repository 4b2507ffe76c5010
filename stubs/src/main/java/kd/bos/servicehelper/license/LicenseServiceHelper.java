// Stand-in for the platform: licence checks; this stand-in holds no licence, so every check answers "no licence".
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE);
    }
}
