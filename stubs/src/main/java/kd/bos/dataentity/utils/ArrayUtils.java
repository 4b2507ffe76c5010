// Stand-in for the platform: array helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    /** A new array with the elements of a then those of b; a null array counts as empty. */
    @SafeVarargs
    public static <T> T[] addAll(T[] a, T... b) {
        if (a == null) {
            return b == null ? null : b.clone();
        }
        if (b == null) {
            return a.clone();
        }
        T[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
