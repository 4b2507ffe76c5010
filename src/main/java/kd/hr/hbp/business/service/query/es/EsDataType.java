/*
 * Lists the type names used for es field mappings, and each constant holds a lowercase label that
 * toString returns. getValueByDes finds a constant by that label, while getTypeOf finds it by
 * constant name ignoring case and maps STRING to TEXT; both return null when nothing matches.
 */
package kd.hr.hbp.business.service.query.es;

/**
 * 简单封装的es类型
 */
public enum EsDataType {
    STRING("string"),
    TEXT("text"),
    KEYWORD("keyword"),
    NESTED("nested"),
    DATE("date"),
    BOOLEAN("boolean"),
    LONG("long"),
    SHORT("short"),
    BYTE("byte"),
    INTEGER("integer"),
    FLOAT("float"),
    DOUBLE("double"),
    RANGE("range"),
    OBJECT("object"),
    ARRAY("array"),
    ATTACHMENT("attachment"),
    COMPLETION("completion");

    private String des;

    EsDataType(String des){
        this.des = des;
    }

    @Override
    public String toString() {
        return des;
    }

    public static EsDataType getValueByDes(String des) {
        for (EsDataType esDataType : values()) {
            // The match is case-sensitive, so "Text" gives null, and a null argument also gives
            // null.
            if (esDataType.des.equals(des)) {
                return esDataType;
            }
        }
        return null;
    }

    /**
     * 获取type，string 映射为 text
     *
     * @param properTyType
     * @return
     */
    public static EsDataType getTypeOf(String properTyType) {
        // For example, "String" or "string" returns TEXT rather than STRING, so STRING can only be
        // reached through getValueByDes.
        if (EsDataType.STRING.name().equalsIgnoreCase(properTyType)) {
            return EsDataType.TEXT;
        }

        for (EsDataType esDataType : values()) {
            if (esDataType.name().equalsIgnoreCase(properTyType)) {
                return esDataType;
            }
        }
        return null;
    }
}
