package kd.hr.hbp.business.service.query.ksql;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;

/**
 * Turns filters already translated to alias.column form into the conditions of a WHERE clause,
 * each preceded by " and ". Large in-lists may go to temporary tables, which are registered in the
 * temporary table map for the caller to close.
 */
public class CriteriaBuilder {
    private static final int DEFAULT_TMP_TABLE_THRESH = 10000;

    private final QFilter[] filters;

    private final DBRoute dbRoute;

    private boolean bTmpTable;

    private Map<String, PKTempTable> tmpTableMap;

    private int tmpTableThresh = DEFAULT_TMP_TABLE_THRESH;

    public CriteriaBuilder(QFilter[] filters, DBRoute dbRoute) {
        this(filters, dbRoute, false, null);
    }

    public CriteriaBuilder(QFilter[] filters, DBRoute dbRoute, boolean bTmpTable, Map<String, PKTempTable> tmpTableMap) {
        this.filters = filters;
        this.dbRoute = dbRoute;
        this.bTmpTable = bTmpTable;
        this.tmpTableMap = tmpTableMap;
    }

    public void setTmpTableThresh(int tmpTableThresh) {
        this.tmpTableThresh = tmpTableThresh;
    }

    public void setbTmpTable(boolean bTmpTable) {
        this.bTmpTable = bTmpTable;
    }

    public void setTmpTableMap(Map<String, PKTempTable> tmpTableMap) {
        this.tmpTableMap = tmpTableMap;
    }

    public Map<String, PKTempTable> getTmpTableMap() {
        return tmpTableMap;
    }

    /**
     * " and c1 and c2", or "" without filters. Null filters are skipped.
     */
    public String qFilterToString() {
        if (bTmpTable && tmpTableMap == null) {
            tmpTableMap = new HashMap<>(16);
        }
        StringBuilder where = new StringBuilder();
        if (filters == null) {
            return "";
        }
        for (QFilter filter : filters) {
            if (filter != null) {
                where.append(" and ").append(
                    QFilterUtilHR.toQFilterString(filter, true, bTmpTable, tmpTableMap, dbRoute, tmpTableThresh));
            }
        }
        return where.toString();
    }
}
