package kd.hr.hbp.business.service.formula.enums;

/**
 * Keywords of the formula language. ASSIGN is the text an "=" takes once it is read as an
 * assignment; NULL is the keyword that ends the current formula block.
 */
public enum FormulaKeyEnum {
    IF("IF", "if"), THEN("THEN", "then"), ELSE("ELSE", "else"), ELSEIF("ELSEIF", "elseif"),
    ENDIF("ENDIF", "endif"), WHILE("WHILE", "while"), ENDWHILE("ENDWHILE", "endwhile"),
    RESULT("RESULT", "result"), EXPORT("EXPORT", "export"), ASSIGN(":=", "assign"), NULL("EXIT", "exit");

    private final String alias;
    private final String code;

    FormulaKeyEnum(String alias, String code) {
        this.alias = alias;
        this.code = code;
    }

    public String getAlias() {
        return alias;
    }

    public String getCode() {
        return code;
    }

    public static FormulaKeyEnum getByAlias(String alias) {
        for (FormulaKeyEnum key : values()) {
            if (key.alias.equals(alias)) {
                return key;
            }
        }
        return null;
    }
}
