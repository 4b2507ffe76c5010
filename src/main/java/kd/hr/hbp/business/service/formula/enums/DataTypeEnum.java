package kd.hr.hbp.business.service.formula.enums;

/**
 * Data types of formula items and expressions. The alias is the keyword written in a formula and
 * shown in messages; the code is what item records store.
 */
public enum DataTypeEnum {
    NUM("NUM"), MONEY("MONEY"), INT("INT"), TEXT("TEXT"), BOOLEAN("BOOLEAN"), DATE("DATE"),
    DATETIME("DATETIME"), BASE("BASE"), OBJECT("OBJECT"), NULL("NULL"), ARRAY_NUM("ARRAY_NUM"),
    ARRAY_STRING("ARRAY_STRING"), ARRAY_BOOLEAN("ARRAY_BOOLEAN"), ARRAY_INT("ARRAY_INT"),
    ARRAY_DATE("ARRAY_DATE"), ARRAY_OBJECT("ARRAY_OBJECT");

    private final String alias;

    DataTypeEnum(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public String getCode() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Reads a stored type code, ignoring case; null for an unknown or empty code.
     */
    public static DataTypeEnum getDataType(String code) {
        if (code == null) {
            return null;
        }
        for (DataTypeEnum type : values()) {
            if (type.name().equalsIgnoreCase(code.trim())) {
                return type;
            }
        }
        return null;
    }

    public static DataTypeEnum getByAlias(String alias) {
        for (DataTypeEnum type : values()) {
            if (type.alias.equals(alias)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isArrayType(DataTypeEnum type) {
        return type != null && type.name().startsWith("ARRAY_");
    }

    /**
     * The element type of an array type, or null for a type that is not an array.
     */
    public static DataTypeEnum getElementType(DataTypeEnum type) {
        if (!isArrayType(type)) {
            return null;
        }
        switch (type) {
            case ARRAY_NUM:
                return NUM;
            case ARRAY_STRING:
                return TEXT;
            case ARRAY_BOOLEAN:
                return BOOLEAN;
            case ARRAY_INT:
                return INT;
            case ARRAY_DATE:
                return DATE;
            default:
                return OBJECT;
        }
    }
}
