/*
 * Holds one item's result as a tree: a result can carry sub-period results and section results,
 * each of which is itself a CalResultVO. CalUtils.cloneCalResultProp copies every field here
 * except the value and the two sub-result lists; the copy gets its own fresh, empty lists.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * The result of one item: its value and proportion, with the results of its sub-periods (time) and
 * of its sections (item).
 */
public class CalResultVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemProrateDetailId;
    private String paramId;
    private String uniqueCode;
    private Long itemId;
    private DataTypeEnum dataType;
    /**
     * Typed Object, so the Java type of the value is not enforced. It is null until set, and
     * cloneCalResultProp leaves it null.
     */
    private Object calResultValue;
    /**
     * Null until set. cloneCalResultProp hands the same immutable BigDecimal to the copy.
     */
    private BigDecimal proportion;
    /**
     * Final lists are created per instance, so a clone never shares them with its source. The
     * getters return the live list, and the add methods append without checking for duplicates or
     * null. Adding one sub-result of 500 twice therefore leaves two entries, which anything
     * summing the list would read as 1000.
     */
    private final List<CalResultVO> timeSubResults = new ArrayList<>(4);
    private final List<CalResultVO> itemSubResults = new ArrayList<>(4);

    public String getItemProrateDetailId() {
        return itemProrateDetailId;
    }

    public void setItemProrateDetailId(String itemProrateDetailId) {
        this.itemProrateDetailId = itemProrateDetailId;
    }

    public String getParamId() {
        return paramId;
    }

    public void setParamId(String paramId) {
        this.paramId = paramId;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Object getCalResultValue() {
        return calResultValue;
    }

    public void setCalResultValue(Object calResultValue) {
        this.calResultValue = calResultValue;
    }

    public BigDecimal getProportion() {
        return proportion;
    }

    public void setProportion(BigDecimal proportion) {
        this.proportion = proportion;
    }

    public List<CalResultVO> getTimeSubResults() {
        return timeSubResults;
    }

    public void addTimeSubResult(CalResultVO result) {
        timeSubResults.add(result);
    }

    public List<CalResultVO> getItemSubResults() {
        return itemSubResults;
    }

    public void addItemSubResult(CalResultVO result) {
        itemSubResults.add(result);
    }
}
