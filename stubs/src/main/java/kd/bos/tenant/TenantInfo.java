// Stand-in for the platform: a tenant of the environment.
package kd.bos.tenant;

import java.io.Serializable;

public class TenantInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    public TenantInfo() {
    }

    public TenantInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
