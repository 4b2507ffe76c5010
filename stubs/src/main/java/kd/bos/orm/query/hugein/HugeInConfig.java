// Stand-in for the platform: the size limit of an "in" list.
package kd.bos.orm.query.hugein;

public final class HugeInConfig {

    /** The largest number of values an "in" list may hold. */
    public static final int MAX_IN_SIZE = 1000000;

    private HugeInConfig() {
    }

    public static void limitInSize(int size) {
        if (size > MAX_IN_SIZE) {
            throw new IllegalArgumentException("Too many values in an in-list: " + size);
        }
    }
}
