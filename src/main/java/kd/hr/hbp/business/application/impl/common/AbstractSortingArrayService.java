package kd.hr.hbp.business.application.impl.common;

/**
 * Sorts an array in place, ascending, by the order its subclass defines. Every element is compared
 * with its neighbours through {@link #compareEqual} before {@link #compareLarge}, so a subclass can
 * refuse ties.
 */
public abstract class AbstractSortingArrayService {

    /**
     * True when obj1 sorts after obj2.
     */
    public abstract boolean compareLarge(Object obj1, Object obj2);

    /**
     * True when obj1 and obj2 sort alike; a subclass may throw instead.
     */
    public abstract boolean compareEqual(Object obj1, Object obj2);

    /**
     * Sorts the array in place, ascending; elements that compare equal keep their order.
     */
    public void quickSort(Object[] array) {
        if (array == null || array.length < 2) {
            return;
        }
        for (int i = 1; i < array.length; i++) {
            int j = i;
            while (j > 0) {
                Object left = array[j - 1];
                Object right = array[j];
                if (compareEqual(left, right) || !compareLarge(left, right)) {
                    break;
                }
                array[j - 1] = right;
                array[j] = left;
                j--;
            }
        }
    }
}
