// Stand-in for the platform: whether the built-in instant-messaging service is enabled (a setting, off by default).
package kd.bos.yzj.config;

public class YzjConfigServiceHelper {

    private static volatile boolean enable;

    public static boolean isEnable() {
        return enable;
    }

    public static void setEnable(boolean enable) {
        YzjConfigServiceHelper.enable = enable;
    }
}
