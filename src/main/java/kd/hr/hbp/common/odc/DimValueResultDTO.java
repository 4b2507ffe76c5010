package kd.hr.hbp.common.odc;

import java.io.Serializable;
import java.util.List;

/**
 * The orgs a user may see on a dimension: all of them, or the listed ones.
 */
public class DimValueResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean all;

    private List<Long> orgIds;

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
