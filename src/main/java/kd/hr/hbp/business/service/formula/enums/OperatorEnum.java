package kd.hr.hbp.business.service.formula.enums;

/**
 * Operators of the formula language: the alias is the text in a formula. RESULT names the result
 * keyword once it is read as the result operator, with the same text as FormulaKeyEnum.RESULT's
 * code.
 */
public enum OperatorEnum {
    PLUS("+", "plus", 4), MINUS("-", "subtract", 4), MULTIPLY("*", "multiply", 5), DIVIDE("/", "divide", 5),
    EQUAL("=", "isEqual", 3), UNEQUAL("<>", "unEqual", 3), GT(">", "gt", 3), LT("<", "lt", 3),
    GTOREQUAL(">=", "gtOrEqual", 3), LTOREQUAL("<=", "ltOrEqual", 3), AND("AND", "and", 2), OR("OR", "or", 1),
    LPARENTHESES("(", "lparentheses", 0), RPARENTHESES(")", "rparentheses", 0), COMMA(",", "comma", 0),
    RESULT("RESULT", "result", 0);

    private final String alias;
    private final String name;
    private final int priority;

    OperatorEnum(String alias, String name, int priority) {
        this.alias = alias;
        this.name = name;
        this.priority = priority;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    /**
     * Binding strength of a binary operator, higher binds tighter; 0 for the others.
     */
    public int getPriority() {
        return priority;
    }

    public static OperatorEnum getByAlias(String alias) {
        for (OperatorEnum op : values()) {
            if (op != RESULT && op.alias.equals(alias)) {
                return op;
            }
        }
        return null;
    }
}
