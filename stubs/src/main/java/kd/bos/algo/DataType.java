// Stand-in for the platform: the column types of an algo DataSet.
package kd.bos.algo;

import java.io.Serializable;

public final class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType TimestampType = new DataType("Timestamp");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    private Object readResolve() {
        for (DataType type : new DataType[]{StringType, LongType, IntegerType, BigDecimalType, BooleanType, TimestampType}) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
