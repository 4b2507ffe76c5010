package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A running total of an item: the total before this calculation and, once calculated, the total
 * including this calculation's result.
 */
public class AddSumVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uniqueCode;
    private BigDecimal priorValue = BigDecimal.ZERO;
    private BigDecimal sumValue;

    public AddSumVO() {
    }

    public AddSumVO(String uniqueCode, BigDecimal priorValue) {
        this.uniqueCode = uniqueCode;
        this.priorValue = priorValue;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public BigDecimal getPriorValue() {
        return priorValue;
    }

    public BigDecimal getSumValue() {
        return sumValue;
    }

    public void setSumValue(BigDecimal sumValue) {
        this.sumValue = sumValue;
    }
}
