// Stand-in for the platform: evaluates QFilters on in-memory DynamicObjects (used by the stand-in's entity store).
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A path is read through references and entry rows; a condition holds when it holds for any value
 * the path reaches. A path ending on a reference compares the reference's id. Booleans compare
 * equal to 1/"1"/'1' and 0/"0"/'0'; numbers compare by value; a missing text compares as empty.
 */
public final class QFilterMatcher {

    private QFilterMatcher() {
    }

    /** True when the object passes every filter (null filters are skipped). */
    public static boolean matches(DynamicObject obj, QFilter... filters) {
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

    /** Evaluates a filter with its nests, AND binding tighter than OR. */
    public static boolean matches(DynamicObject obj, QFilter filter) {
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

    private static boolean matchesRoot(DynamicObject obj, QFilter f) {
        String property = f.getProperty().trim();
        String cp = f.getCP();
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

    /** Collects the values a dotted path reaches from a value (through references and rows). */
    static void resolve(Object cur, String path, List<Object> out) {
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
                    out.add(row.containsProperty("fbasedataid") ? idOf(row.get("fbasedataid")) : row.getPkValue());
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

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean test(Object left, String cp, Object right) {
        switch (cp) {
            case "=":
                return compare(left, right) == 0;
            case "!=":
            case "<>":
                return compare(left, right) != 0;
            case ">":
                return ordered(left, right) && compare(left, right) > 0;
            case ">=":
                return ordered(left, right) && compare(left, right) >= 0;
            case "<":
                return ordered(left, right) && compare(left, right) < 0;
            case "<=":
                return ordered(left, right) && compare(left, right) <= 0;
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

    private static boolean ordered(Object left, Object right) {
        return left != null && right != null;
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
        Pattern p = Pattern.compile(re.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL);
        return p.matcher(left.toString()).matches();
    }

    /** The values of an in-list: a collection, an array or one value. */
    static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v == null) {
            return list;
        }
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            int n = Array.getLength(v);
            for (int i = 0; i < n; i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    /** Compares two values; 0 means equal. Incomparable values are unequal. */
    static int compare(Object a, Object b) {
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
            return a == b ? 0 : 1;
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
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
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
