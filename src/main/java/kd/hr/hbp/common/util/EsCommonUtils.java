package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Settings of the search server. The address of a region is read from the system properties
 * {@code es.<region>.ip} and {@code es.<region>.port}, and where the region has none, from
 * {@code es.ip} and {@code es.port}.
 */
public class EsCommonUtils {

    private EsCommonUtils() {
    }

    /**
     * The address of the search server of the region: keys "ip" and "port".
     */
    public static Map<String, String> getServerConfig(String region) {
        String ip = setting(region, "ip");
        String port = setting(region, "port");
        if (HRStringUtils.isEmpty(ip) || HRStringUtils.isEmpty(port)) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("未配置ES服务器地址：%s。",
                "EsCommonUtils_0", "hrmp-hbp-common", new Object[0]), region));
        }
        Map<String, String> config = new HashMap<>(2);
        config.put("ip", ip);
        config.put("port", port);
        return config;
    }

    private static String setting(String region, String key) {
        String value = HRStringUtils.isEmpty(region) ? null : System.getProperty("es." + region + "." + key);
        return HRStringUtils.isEmpty(value) ? System.getProperty("es." + key) : value;
    }
}
