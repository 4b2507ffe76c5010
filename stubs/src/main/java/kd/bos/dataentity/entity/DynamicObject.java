// Stand-in for the platform: a data entity whose values are read and written by property name or dotted path.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        if (type == null) {
            throw new IllegalArgumentException("DynamicObject needs a type");
        }
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The object (or collection owner) this row belongs to, for entry rows. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty p = (DynamicProperty) property;
        String key = p.getName();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = ((DynamicCollectionProperty) p).newCollection(this);
            values.put(key, rows);
            return rows;
        }
        return p.getDefaultValue();
    }

    public void set(IDataEntityProperty property, Object value) {
        DynamicProperty p = (DynamicProperty) property;
        Object v = p.convertValue(value);
        if (v instanceof DynamicObjectCollection && p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            rows.setParent(this);
            for (DynamicObject row : rows) {
                row.setParent(this);
            }
        }
        values.put(p.getName(), v);
    }

    /**
     * The value of a property, or of a dotted path through references ({@code org.id}). A name
     * {@code x_id} of a reference x gives the referenced id. A path through an empty reference gives null.
     */
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return null;
        }
        if (name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                Object obj = get(ref);
                return obj instanceof DynamicObject ? ((DynamicObject) obj).getPkValue() : null;
            }
        }
        throw new KDException(BosErrorCode.fieldNotExist, type.getName(), name);
    }

    /** Sets a property, or the last property of a dotted path through references. */
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            set(p, value);
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String headName = name.substring(0, dot);
            Object head = get(headName);
            if (head == null) {
                DynamicProperty headProp = type.getProperty(headName);
                if (headProp instanceof DynamicComplexProperty) {
                    head = new DynamicObject(((DynamicComplexProperty) headProp).getComplexType());
                    set(headProp, head);
                }
            }
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
        }
        if (name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                Object current = get(ref);
                if (current instanceof DynamicObject && value != null
                    && String.valueOf(((DynamicObject) current).getPkValue()).equals(String.valueOf(value))) {
                    return;
                }
                set(ref, value == null || (value instanceof Number && ((Number) value).longValue() == 0L)
                    ? null : value);
                return;
            }
        }
        throw new KDException(BosErrorCode.fieldNotExist, type.getName(), name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    /** True for true, 1, '1', "1" and "true". */
    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** A missing value reads as zero. */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The value of the primary key property, or null. */
    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public void setPkValue(Object pk) {
        ISimpleProperty key = type.getPrimaryKey();
        if (key == null) {
            throw new IllegalArgumentException(
                String.format("Entity %s has no primary key", type.getName()));
        }
        set(key, pk);
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() == 1;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
