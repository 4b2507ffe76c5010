// Stand-in for the platform: the key of an application's parameters (application and org).
package kd.bos.entity.param;

import java.io.Serializable;
import java.util.Objects;

public class AppParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private Long orgId;

    public AppParam() {
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppParam)) {
            return false;
        }
        AppParam other = (AppParam) o;
        return Objects.equals(appId, other.appId) && Objects.equals(orgId, other.orgId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, orgId);
    }
}
