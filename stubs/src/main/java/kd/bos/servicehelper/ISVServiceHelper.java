// Stand-in for the platform: the ISV of the environment (none until set).
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public class ISVServiceHelper {

    private static volatile ISVInfo isvInfo;

    public static ISVInfo getISVInfo() {
        return isvInfo;
    }

    public static void setISVInfo(ISVInfo info) {
        isvInfo = info;
    }
}
