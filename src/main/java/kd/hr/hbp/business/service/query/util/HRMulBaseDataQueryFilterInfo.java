package kd.hr.hbp.business.service.query.util;

import java.io.Serializable;
import java.util.List;

/**
 * The value of an "in" filter on a multi-select base data field: a sub-select over the field's
 * item table, with the placeholder "$hrMultiBaseDataInTag$" where the base data ids go, and those
 * ids.
 */
public class HRMulBaseDataQueryFilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String selectFieldFilterSql;

    private List<Object> idList;

    public String getSelectFieldFilterSql() {
        return selectFieldFilterSql;
    }

    public void setSelectFieldFilterSql(String selectFieldFilterSql) {
        this.selectFieldFilterSql = selectFieldFilterSql;
    }

    public List<Object> getIdList() {
        return idList;
    }

    public void setIdList(List<Object> idList) {
        this.idList = idList;
    }
}
