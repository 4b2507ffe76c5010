// Stand-in for the platform: a property holding a plain value.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    private static final long serialVersionUID = 1L;

    private boolean primaryKey;

    public DynamicSimpleProperty() {
        super();
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    /**
     * A number (or numeric text) given to a Long, Integer or BigDecimal property takes that type;
     * 1/"1"/'1'/"true" and 0/"0"/'0'/"false"/"" given to a Boolean property become true and false.
     */
    @Override
    public Object convertValue(Object value) {
        Class<?> type = getPropertyType();
        if (type == Boolean.class && value != null && !(value instanceof Boolean)) {
            String flag = value.toString().trim();
            if ("1".equals(flag) || "true".equalsIgnoreCase(flag)) {
                return Boolean.TRUE;
            }
            if ("0".equals(flag) || "false".equalsIgnoreCase(flag) || flag.isEmpty()) {
                return Boolean.FALSE;
            }
            return value;
        }
        if (value == null || type.isInstance(value)
            || !(value instanceof Number || value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?"))) {
            return value;
        }
        String text = value.toString().trim();
        if (type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValue();
        }
        if (type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(text).intValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        return value;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
