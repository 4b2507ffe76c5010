package kd.hr.hbp.business.service.formula.enums;

/**
 * Condition keywords that open, continue or close a block.
 */
public enum ConditionEnum {
    IF("if"), THEN("then"), ELSE("else"), ELSEIF("elseif"), ENDIF("endif"), WHILE("while"), END_WHILE("endwhile");

    private final String name;

    ConditionEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
