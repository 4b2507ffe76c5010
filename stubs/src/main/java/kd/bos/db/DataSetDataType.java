// Stand-in for the platform: the algo column type for a Java value class.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

public class DataSetDataType {

    /** Classes with no column type of their own (e.g. references) give StringType; rows keep their values as they are. */
    public static DataType getDataType(Class<?> type) {
        if (type == Long.class || type == long.class) {
            return DataType.LongType;
        }
        if (type == Integer.class || type == int.class || type == Short.class || type == short.class) {
            return DataType.IntegerType;
        }
        if (type == BigDecimal.class || type == Double.class || type == double.class
                || type == Float.class || type == float.class) {
            return DataType.BigDecimalType;
        }
        if (type == Boolean.class || type == boolean.class) {
            return DataType.BooleanType;
        }
        if (type != null && Date.class.isAssignableFrom(type)) {
            return DataType.TimestampType;
        }
        return DataType.StringType;
    }
}
