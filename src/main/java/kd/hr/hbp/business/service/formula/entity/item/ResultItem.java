/*
 * Extends CalItem with a proportion flag and the length and scale of the result value, all plain
 * mutable fields.
 */
package kd.hr.hbp.business.service.formula.entity.item;

/**
 * The item a formula writes its result to.
 */
public class ResultItem extends CalItem {

    private static final long serialVersionUID = 1L;

    private boolean calProportionItem;
    /**
     * Both int fields start at 0 when never set, and neither setter checks the range of its value.
     */
    private int dataLength;
    private int scale;

    public boolean isCalProportionItem() {
        return calProportionItem;
    }

    public void setCalProportionItem(boolean calProportionItem) {
        this.calProportionItem = calProportionItem;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
