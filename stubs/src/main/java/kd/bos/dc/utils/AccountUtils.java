// Stand-in for the platform: the tenants of the current environment (one by default, settable).
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.tenant.TenantInfo;

public class AccountUtils {

    private static final List<TenantInfo> TENANTS = new ArrayList<>();

    static {
        TENANTS.add(new TenantInfo("tenant", "tenant"));
    }

    public static synchronized List<TenantInfo> getAllTenantsByCurrentEnv() {
        return new ArrayList<>(TENANTS);
    }

    /** Replaces the tenants of the environment. */
    public static synchronized void setAllTenantsByCurrentEnv(List<TenantInfo> tenants) {
        TENANTS.clear();
        TENANTS.addAll(tenants);
    }
}
