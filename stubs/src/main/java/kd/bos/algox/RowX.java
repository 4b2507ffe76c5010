// Stand-in for the platform: a mutable row of the AlgoX engine, addressed by column index.
package kd.bos.algox;

import java.io.Serializable;
import java.util.Arrays;

public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
