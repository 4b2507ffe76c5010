// Stand-in for the platform: the entry point that creates in-memory DataSet builders.
package kd.bos.algo;

public class Algo {

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    @Override
    public String toString() {
        return key;
    }
}
