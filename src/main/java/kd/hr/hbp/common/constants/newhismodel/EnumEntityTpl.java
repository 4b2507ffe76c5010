package kd.hr.hbp.common.constants.newhismodel;

/**
 * The root history templates an entity can inherit: line time sequence (continuous versions) and
 * non-line time sequence.
 */
public enum EnumEntityTpl {

    /** 线性时间序列 */
    LINETIMESEQ_TPL("hbp_linetimeseqtpl"),
    /** 非线性时间序列 */
    NONLINETIMESEQ_TPL("hbp_nonlinetimeseqtpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
