package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.RoundingMode;

/**
 * A section proportion: the prorate formulas computing its numerator and denominator (their ids,
 * the keys of the proportion template's results), and the scale and rounding of the quotient.
 */
public class ProportionRuleVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long numeratorId;
    private Long denominatorId;
    private int scale;
    private RoundingMode roundingMode = RoundingMode.HALF_UP;

    public ProportionRuleVO() {
    }

    public ProportionRuleVO(Long numeratorId, Long denominatorId, int scale, RoundingMode roundingMode) {
        this.numeratorId = numeratorId;
        this.denominatorId = denominatorId;
        this.scale = scale;
        this.roundingMode = roundingMode;
    }

    public Long getNumeratorId() {
        return numeratorId;
    }

    public Long getDenominatorId() {
        return denominatorId;
    }

    public int getScale() {
        return scale;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }
}
