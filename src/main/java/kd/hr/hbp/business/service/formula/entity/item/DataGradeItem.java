/*
 * Describes a data grade as a tree node with an ordered parameter list and a string-keyed map of
 * return columns.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A data grade: a lookup table chosen by its parameters, returning one of its return columns.
 */
public class DataGradeItem extends TreeNodeItem {

    private static final long serialVersionUID = 1L;

    private List<ParamItem> dataGradeParams = new ArrayList<>(4);
    /**
     * A LinkedHashMap keeps return columns in insertion order when iterated; setReturnDataMap can
     * swap in a map that does not keep that order.
     */
    private Map<String, ReturnItem> returnDataMap = new LinkedHashMap<>(4);

    public List<ParamItem> getDataGradeParams() {
        return dataGradeParams;
    }

    public void setDataGradeParams(List<ParamItem> dataGradeParams) {
        this.dataGradeParams = dataGradeParams;
    }

    public Map<String, ReturnItem> getReturnDataMap() {
        return returnDataMap;
    }

    public void setReturnDataMap(Map<String, ReturnItem> returnDataMap) {
        this.returnDataMap = returnDataMap;
    }
}
