// Stand-in for the platform: ids from a counter and the in-memory entity store (one per entity number).
package kd.bos.orm;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * The store keeps one copy of each saved object per entity number, keyed by primary key. Reads
 * return copies whose references are filled from the referenced entity's store (three levels
 * deep), so callers may change, save or delete while they iterate. Filters are evaluated on those
 * filled copies: a path is read through references and entry rows and a condition holds when it
 * holds for any value the path reaches; a path ending on a reference compares its id; booleans
 * equal 1/"1"/'1' and 0/"0"/'0'; numbers compare by value; a missing text compares as empty; AND
 * binds tighter than OR.
 */
public class ORM {

    private static final int REF_DEPTH = 3;
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    /**
     * All saved objects live in this static map for the life of the JVM, or until clear or restore
     * replaces them, unlike the platform's ORM, which writes to and reads from each entity's
     * database tables, so nothing stored here survives a restart or is shared between processes.
     */
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> STORE = new HashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        // The entity number is ignored: every entity draws from one per-JVM counter that starts
        // after 1,000,000, so the first id handed out is 1,000,001. The platform's ORM takes its
        // ids from its own generator, not from a counter that restarts with each process.
        return IDS.incrementAndGet();
    }

    public long[] genLongIds(String entityNumber, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    // ---------------------------------------------------------------- store (stand-in machinery)

    /** Empties the store. */
    public static synchronized void clear() {
        STORE.clear();
    }

    /** A copy of the whole store, for {@link #restore}. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> e : STORE.entrySet()) {
            LinkedHashMap<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> r : e.getValue().entrySet()) {
                rows.put(r.getKey(), copy(r.getValue(), r.getValue().getDynamicObjectType()));
            }
            copy.put(e.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        STORE.clear();
        STORE.putAll((Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot);
    }

    /** Saves the objects (insert or update by primary key); missing keys get new ids, also in entry rows. */
    public synchronized Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject obj = objects[i];
            assignIds(obj);
            String entity = obj.getDataEntityType().getName();
            DynamicObjectType full = fullType(entity, obj.getDataEntityType());
            LinkedHashMap<Object, DynamicObject> rows = STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>());
            Object pk = key(obj.getPkValue());
            DynamicObject stored = rows.get(pk);
            if (stored == null) {
                stored = new DynamicObject(full);
                rows.put(pk, stored);
            }
            copyInto(obj, stored);
            pks[i] = obj.getPkValue();
        }
        return pks;
    }

    /** Deletes the matching objects of an entity and returns how many were deleted. */
    public synchronized int delete(String entity, QFilter[] filters) {
        LinkedHashMap<Object, DynamicObject> rows = STORE.get(entity);
        if (rows == null) {
            return 0;
        }
        List<Object> gone = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> e : rows.entrySet()) {
            if (matches(resolved(e.getValue(), REF_DEPTH), filters)) {
                gone.add(e.getKey());
            }
        }
        gone.forEach(rows::remove);
        return gone.size();
    }

    /**
     * Copies of the matching objects, in store order or by orderBy ("f1 asc, f2 desc"), at most top
     * (negative: all). With selectFields (top-level names, comma separated) the copies have a type
     * holding only those properties and the key; null or empty selects all.
     */
    public synchronized DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy,
        int top) {
        List<DynamicObject> found = select(entity, filters, orderBy, top);
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            return found.toArray(new DynamicObject[0]);
        }
        List<String> names = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            if (!f.trim().isEmpty()) {
                names.add(f.trim());
            }
        }
        MainEntityType sub = EntityMetadataCache.getSubDataEntityType(entity, names);
        DynamicObject[] result = new DynamicObject[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = copy(found.get(i), sub);
        }
        return result;
    }

    /**
     * Flat rows of the matching objects: one column per selected field ("path" or "path as name"),
     * a reference read as its id. A field through an entry or multi-select base data gives one row
     * per entry row (one row with empty values when there is none).
     */
    public synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy,
        int top) {
        List<DynamicObject> found = select(entity, filters, orderBy, -1);
        MainEntityType meta = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> columns = columns(fields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        String collection = null;
        for (String[] c : columns) {
            DynamicSimpleProperty p = new DynamicSimpleProperty(c[1], valueType(meta, c[0]), null);
            rowType.addProperty(p);
            if (collection == null) {
                collection = collectionPrefix(meta, c[0]);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : found) {
            List<Object> entryRows = new ArrayList<>();
            if (collection != null) {
                Object v = obj.get(collection);
                if (v instanceof DynamicObjectCollection) {
                    entryRows.addAll((DynamicObjectCollection) v);
                }
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (Object entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (String[] c : columns) {
                    Object value;
                    if (collection != null && (c[0].equals(collection) || c[0].startsWith(collection + "."))) {
                        String rest = c[0].length() > collection.length() ? c[0].substring(collection.length() + 1) : "";
                        value = entryRow == null ? null : rest.isEmpty() ? idOf(entryRow) : first(entryRow, rest);
                    } else {
                        value = first(obj, c[0]);
                    }
                    row.set(c[1], value);
                }
                rows.add(row);
                if (top >= 0 && rows.size() >= top) {
                    return rows;
                }
            }
        }
        return rows;
    }

    /** [path, name] per selected field. */
    private static List<String[]> columns(String fields) {
        List<String[]> columns = new ArrayList<>();
        for (String f : fields.split(",")) {
            String[] parts = f.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String name = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2]
                : parts.length == 2 ? parts[1] : parts[0];
            columns.add(new String[] {parts[0], name});
        }
        return columns;
    }

    private static String collectionPrefix(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        DynamicObjectType cur = type;
        StringBuilder prefix = new StringBuilder();
        for (String seg : segs) {
            DynamicProperty p = cur == null ? null : cur.getProperty(seg);
            if (p == null) {
                return null;
            }
            prefix.append(prefix.length() == 0 ? "" : ".").append(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                return prefix.toString();
            }
            cur = p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
        }
        return null;
    }

    /** The value class of a path: a reference gives the class of its key. */
    private static Class<?> valueType(DynamicObjectType type, String path) {
        DynamicObjectType cur = type;
        DynamicProperty p = null;
        for (String seg : path.split("\\.")) {
            p = cur == null ? null : cur.getProperty(seg);
            if (p == null) {
                return Object.class;
            }
            if (p instanceof DynamicComplexProperty) {
                cur = ((DynamicComplexProperty) p).getComplexType();
            } else if (p instanceof DynamicCollectionProperty) {
                cur = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            } else {
                cur = null;
            }
        }
        if (cur != null) {
            if (p instanceof DynamicCollectionProperty && cur.getProperty("fbasedataid") != null) {
                cur = ((DynamicComplexProperty) cur.getProperty("fbasedataid")).getComplexType();
            }
            ISimpleProperty pk = cur.getPrimaryKey();
            return pk == null ? Object.class : pk.getPropertyType();
        }
        return p.getPropertyType();
    }

    private static Object first(Object from, String path) {
        List<Object> values = new ArrayList<>();
        resolve(from, path, values);
        return values.isEmpty() ? null : values.get(0);
    }

    private List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        LinkedHashMap<Object, DynamicObject> rows = STORE.get(entity);
        List<DynamicObject> found = new ArrayList<>();
        if (rows != null) {
            for (DynamicObject stored : rows.values()) {
                DynamicObject copy = resolved(stored, REF_DEPTH);
                if (matches(copy, filters)) {
                    found.add(copy);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(comparator(orderBy));
        }
        if (top >= 0 && found.size() > top) {
            return new ArrayList<>(found.subList(0, top));
        }
        return found;
    }

    /** Orders by "f1 asc, f2 desc" on the values the paths reach; empty values first (last when descending). */
    public static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] tokens = part.trim().split("\\s+");
            if (tokens[0].isEmpty()) {
                continue;
            }
            String path = tokens[0];
            boolean desc = tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]);
            Comparator<DynamicObject> c = (a, b) -> {
                Object x = first(a, path);
                Object y = first(b, path);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return compare(x, y);
            };
            if (desc) {
                c = c.reversed();
            }
            result = result == null ? c : result.thenComparing(c);
        }
        return result == null ? (a, b) -> 0 : result;
    }

    private static DynamicObjectType fullType(String entity, DynamicObjectType given) {
        try {
            return EntityMetadataCache.getDataEntityType(entity);
        } catch (RuntimeException e) {
            return given;
        }
    }

    private static Object key(Object pk) {
        if (pk instanceof Number && !(pk instanceof BigDecimal)) {
            return ((Number) pk).longValue();
        }
        return pk;
    }

    private static boolean isEmptyKey(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)
            || (pk instanceof String && ((String) pk).trim().isEmpty());
    }

    /** Gives new ids to the object and its entry rows where the key is empty. */
    private void assignIds(DynamicObject obj) {
        ISimpleProperty pk = obj.getDataEntityType().getPrimaryKey();
        if (pk != null && isEmptyKey(obj.get(pk))) {
            long id = IDS.incrementAndGet();
            obj.set(pk, String.class.equals(pk.getPropertyType()) ? String.valueOf(id) : id);
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p)) {
                    assignIds(row);
                }
            }
        }
    }

    /** Copies the values of the source's properties into the target (same-named properties only). */
    private static void copyInto(DynamicObject src, DynamicObject target) {
        DynamicObjectType targetType = target.getDataEntityType();
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            DynamicProperty tp = targetType.getProperty(p.getName());
            if (tp == null) {
                continue;
            }
            Object v = src.get(p);
            if (v instanceof DynamicObjectCollection && tp instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) tp).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = ((DynamicCollectionProperty) tp).newCollection(target);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject copy = copy(row, itemType == null ? row.getDataEntityType() : itemType);
                    copy.setParent(target);
                    rows.add(copy);
                }
                target.set(tp, rows);
            } else if (v instanceof DynamicObject) {
                target.set(tp, copy((DynamicObject) v, ((DynamicObject) v).getDataEntityType()));
            } else if (v instanceof Date) {
                target.set(tp, ((Date) v).clone());
            } else {
                target.set(tp, v);
            }
        }
    }

    private static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject target = new DynamicObject(type);
        copyInto(src, target);
        return target;
    }

    /** A copy of a stored object whose references are replaced by copies of the stored referenced objects. */
    private static DynamicObject resolved(DynamicObject stored, int depth) {
        DynamicObject copy = copy(stored, stored.getDataEntityType());
        fillReferences(copy, depth);
        return copy;
    }

    private static void fillReferences(DynamicObject obj, int depth) {
        if (depth <= 0) {
            return;
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p);
            if (p instanceof BasedataProp && v instanceof DynamicObject) {
                LinkedHashMap<Object, DynamicObject> target = STORE.get(((BasedataProp) p).getBaseEntityId());
                Object pk = key(((DynamicObject) v).getPkValue());
                DynamicObject stored = target == null || pk == null ? null : target.get(pk);
                if (stored != null) {
                    obj.set(p, resolved(stored, depth - 1));
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    fillReferences(row, depth);
                }
            }
        }
    }

    // ---------------------------------------------------------------- filter evaluation

    /** True when the object passes every filter (null filters are skipped). */
    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !matches(obj, f)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject obj, QFilter filter) {
        boolean or = false;
        boolean and = matchesRoot(obj, filter);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            boolean v = matches(obj, nest.getFilter());
            if (nest.isAnd()) {
                and = and && v;
            } else {
                or = or || and;
                and = v;
            }
        }
        return or || and;
    }

    /**
     * Conditions are tested in Java against the resolved copies rather than translated to SQL as
     * on the platform, so results that depend on the database, such as collation, trimming or null
     * handling, can differ from a real query.
     */
    private static boolean matchesRoot(DynamicObject obj, QFilter f) {
        String property = f.getProperty().trim();
        String cp = f.getCP().trim().toLowerCase();
        List<Object> left;
        if (property.matches("-?\\d+(\\.\\d+)?")) {
            left = Collections.singletonList(new BigDecimal(property));
        } else {
            left = new ArrayList<>();
            resolve(obj, property, left);
        }
        if ("is null".equals(cp)) {
            return left.isEmpty() || left.stream().anyMatch(v -> v == null);
        }
        if ("is not null".equals(cp)) {
            return left.stream().anyMatch(v -> v != null);
        }
        for (Object l : left) {
            if (test(l, cp, f.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** Collects the values a dotted path reaches (through references and rows); a reference gives its id. */
    private static void resolve(Object cur, String path, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                resolve(row, path, out);
            }
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        DynamicProperty p = obj.getDynamicObjectType().getProperty(path);
        if (p != null) {
            Object v = obj.get(p);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    out.add(idOf(row));
                }
            } else {
                out.add(idOf(v));
            }
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(idOf(obj.get(path)));
            return;
        }
        Object head = obj.get(path.substring(0, dot));
        if (head == null) {
            out.add(null);
            return;
        }
        resolve(head, path.substring(dot + 1), out);
    }

    /** A reference gives its id; a multi-select base data row gives the referenced id. */
    private static Object idOf(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            if (obj.containsProperty("fbasedataid")) {
                return idOf(obj.get("fbasedataid"));
            }
            return obj.getPkValue();
        }
        return v;
    }

    /** Whether "left cp right" holds; cp is a compare operator in lower case. */
    public static boolean test(Object left, String cp, Object right) {
        switch (cp) {
            case "=":
                return compare(left, right) == 0;
            case "!=":
            case "<>":
                return compare(left, right) != 0;
            case ">":
                return left != null && right != null && compare(left, right) > 0;
            case ">=":
                return left != null && right != null && compare(left, right) >= 0;
            case "<":
                return left != null && right != null && compare(left, right) < 0;
            case "<=":
                return left != null && right != null && compare(left, right) <= 0;
            case "in":
                return values(right).stream().anyMatch(r -> compare(left, r) == 0);
            case "not in":
                return values(right).stream().noneMatch(r -> compare(left, r) == 0);
            case "like":
                return like(left, right, false);
            case "not like":
                return !like(left, right, false);
            case "ilike":
            case "ftlike":
                return like(left, right, true);
            default:
                throw new UnsupportedOperationException("Unsupported compare operator: " + cp);
        }
    }

    private static boolean like(Object left, Object right, boolean ignoreCase) {
        if (left == null || right == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : right.toString().toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
        return Pattern.compile(re.toString(), flags).matcher(left.toString()).matches();
    }

    /** The values of an in-list: a collection, an array or one value. */
    public static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    /** Compares two values; 0 means equal. */
    private static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBool(a);
            Boolean y = toBool(b);
            if (x == null || y == null) {
                return a == b ? 0 : 1;
            }
            return Boolean.compare(x, y);
        }
        if (a == null && b instanceof String) {
            a = "";
        }
        if (b == null && a instanceof String) {
            b = "";
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null && (a instanceof BigDecimal || b instanceof BigDecimal)) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).trim().compareTo(((String) b).trim());
        }
        if (a.equals(b)) {
            return 0;
        }
        int c = a.toString().compareTo(b.toString());
        return c == 0 ? 1 : c;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    private static Boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            int i = ((BigDecimal) v).intValue();
            return i == 1 ? Boolean.TRUE : i == 0 ? Boolean.FALSE : null;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
                return Boolean.FALSE;
            }
        }
        return null;
    }
}
