/*
 * Looks up, by the exact text of a method that follows a value in a formula, the type that the
 * method returns and the value types it may be called on. Lookup is a linear scan of the
 * constants.
 */
package kd.hr.hbp.business.service.formula.enums;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Methods that may follow a value in a formula, e.g. {@code #a.list#.length}.
 */
public enum InvokeMethodEnum {
    /**
     * LENGTH returns INT and is allowed on TEXT and on every array type listed here.
     */
    LENGTH(".length", DataTypeEnum.INT, DataTypeEnum.TEXT, DataTypeEnum.ARRAY_NUM, DataTypeEnum.ARRAY_STRING,
            DataTypeEnum.ARRAY_BOOLEAN, DataTypeEnum.ARRAY_INT, DataTypeEnum.ARRAY_DATE, DataTypeEnum.ARRAY_OBJECT);

    private final String alias;
    private final DataTypeEnum returnType;
    private final Collection<DataTypeEnum> invokeDataType;

    InvokeMethodEnum(String alias, DataTypeEnum returnType, DataTypeEnum... invokeDataType) {
        this.alias = alias;
        this.returnType = returnType;
        // Wrapping the varargs array as an unmodifiable list keeps callers of the getter from
        // changing the allowed types.
        this.invokeDataType = Collections.unmodifiableList(Arrays.asList(invokeDataType));
    }

    public String getAlias() {
        return alias;
    }

    public DataTypeEnum getReturnType() {
        return returnType;
    }

    /**
     * Types of the value the method may be called on.
     */
    public Collection<DataTypeEnum> getInvokeDataType() {
        return invokeDataType;
    }

    /**
     * Matches the alias exactly and case-sensitively, including its leading dot, so ".length"
     * matches and "length" or ".LENGTH" do not. Returns null when no constant has that alias.
     */
    public static InvokeMethodEnum getInvokeMethodEnum(String alias) {
        for (InvokeMethodEnum method : values()) {
            if (method.alias.equals(alias)) {
                return method;
            }
        }
        return null;
    }
}
