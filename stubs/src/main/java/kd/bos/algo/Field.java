// Stand-in for the platform: one column of a RowMeta (name, alias, type).
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String alias;
    private final DataType dataType;
    private final boolean nullable;

    public Field(String alias, DataType dataType) {
        this(alias, alias, dataType, true);
    }

    public Field(String name, String alias, DataType dataType, boolean nullable) {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return alias + ":" + dataType;
    }
}
