// Stand-in for the platform: the ordered column list of a DataSet; names are matched ignoring case.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    /** The index of the column with this alias (or else name); an unknown column is an error. */
    public int getFieldIndex(String name) {
        int index = indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + Arrays.toString(fields));
        }
        return index;
    }

    int indexOf(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias().equalsIgnoreCase(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName() != null && fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
