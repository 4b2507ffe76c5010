/*
 * Converts between the complex-object type enum and algo column types in both directions. Five
 * types are paired one to one, and everything else falls back to string, so only those five
 * survive a round trip unchanged.
 */
package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.algo.DataType;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/**
 * Maps complex-object data types to algo column types and back.
 */
public class AlgoDataTypeTransUtil {

    private AlgoDataTypeTransUtil() {
    }

    public static DataType getDataType(DataTypeEnum dataTypeEnum) {
        // A missing type is read as a string column instead of failing.
        if (dataTypeEnum == null) {
            return DataType.StringType;
        }
        switch (dataTypeEnum) {
            case LONG:
                return DataType.LongType;
            case INTEGER:
                return DataType.IntegerType;
            case BIGDECIMAL:
                return DataType.BigDecimalType;
            case BOOLEAN:
                return DataType.BooleanType;
            // DATETIME becomes a timestamp column, and TimestampType maps back to DATETIME below.
            case DATETIME:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    public static DataTypeEnum getDataTypeEnum(DataType dataType) {
        if (DataType.LongType.equals(dataType)) {
            return DataTypeEnum.LONG;
        } else if (DataType.IntegerType.equals(dataType)) {
            return DataTypeEnum.INTEGER;
        } else if (DataType.BigDecimalType.equals(dataType)) {
            return DataTypeEnum.BIGDECIMAL;
        } else if (DataType.BooleanType.equals(dataType)) {
            return DataTypeEnum.BOOLEAN;
        } else if (DataType.TimestampType.equals(dataType)) {
            return DataTypeEnum.DATETIME;
        }
        // Null and every unlisted algo type come back as STRING.
        return DataTypeEnum.STRING;
    }
}
