/*
 * Per-param-id result holder whose collections are final and created at construction, so callers
 * fill them through the getters rather than by replacing them.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Everything calculated for one param id: item results by unique code, running totals, exported
 * custom item values and the calculation record.
 */
public class CalResultDetailVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set once by the constructor; there is no setter, so the id cannot change afterwards.
     */
    private final String paramId;
    private CalRecordVO calRecord;
    /**
     * LinkedHashMap keeps insertion order on iteration, and putting an existing unique code again
     * replaces its value without moving it. The getters return these live maps, not copies.
     */
    private final Map<String, CalResultVO> sumResultMap = new LinkedHashMap<>(16);
    private final Map<String, AddSumVO> addSumMap = new LinkedHashMap<>(4);
    private final Map<String, Object> outCustomItemResultMap = new LinkedHashMap<>(4);

    public CalResultDetailVO(String paramId) {
        this.paramId = paramId;
    }

    public String getParamId() {
        return paramId;
    }

    public CalRecordVO getCalRecord() {
        return calRecord;
    }

    public void setCalRecord(CalRecordVO calRecord) {
        this.calRecord = calRecord;
    }

    public Map<String, CalResultVO> getSumResultMap() {
        return sumResultMap;
    }

    public Map<String, AddSumVO> getAddSumMap() {
        return addSumMap;
    }

    public Map<String, Object> getOutCustomItemResultMap() {
        return outCustomItemResultMap;
    }
}
