/*
 * Lists the tokenizers with the name string Elasticsearch uses for each; toString returns that
 * name, and getValueOf maps a name back to its constant.
 */
package kd.hr.hbp.business.service.query.es;

/**
 * @description ES分词器定义
 */
public enum EsTokenizerType {

    STANDARD("standard"),
    IKMAXWORD("ik_max_word"),
    IKSMART("ik_smart"),
    KEYWORD("keyword");

    private String des;

    EsTokenizerType(String des) {
        this.des = des;
    }

    @Override
    public String toString() {
        return des;
    }

    /**
     * Scans every constant for an exact, case-sensitive match, so getValueOf("ik_smart") gives
     * IKSMART; unknown or null input returns null.
     */
    public static EsTokenizerType getValueOf(String des) {
        EsTokenizerType[] types = EsTokenizerType.values();
        for (EsTokenizerType type : types) {
            if (type.des.equals(des)) {
                return type;
            }
        }
        return null;
    }

}
