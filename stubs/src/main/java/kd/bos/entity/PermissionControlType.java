// Stand-in for the platform: an entity's permission control settings, stored as JSON in the entity metadata.
package kd.bos.entity;

import java.io.Serializable;

public class PermissionControlType implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean controlFunction = true;

    /** Whether function permissions are checked for the entity; true unless the JSON says otherwise. */
    public boolean isControlFunction() {
        return controlFunction;
    }

    public void setControlFunction(boolean controlFunction) {
        this.controlFunction = controlFunction;
    }
}
