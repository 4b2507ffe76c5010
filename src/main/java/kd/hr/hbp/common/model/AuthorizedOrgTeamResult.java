package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The org teams a user may manage: all of them, or the org ids per team type.
 */
public class AuthorizedOrgTeamResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean hasAllOrgPerm;

    private Map<String, List<Long>> hasPermOrgTeamMap = new HashMap<>();

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public Map<String, List<Long>> getHasPermOrgTeamMap() {
        return hasPermOrgTeamMap;
    }

    public void setHasPermOrgTeamMap(Map<String, List<Long>> hasPermOrgTeamMap) {
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }
}
