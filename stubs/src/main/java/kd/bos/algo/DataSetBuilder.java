// Stand-in for the platform: collects rows and builds an in-memory DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] row) {
        if (row.length != rowMeta.getFieldCount()) {
            throw new IllegalArgumentException("row has " + row.length + " values, meta has " + rowMeta.getFieldCount());
        }
        rows.add(row.clone());
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, rows);
    }
}
