// Stand-in for the platform: an in-memory, already computed set of rows with the algo operations.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every operation reads all rows (not only those left to the cursor) and returns a new,
 * materialised DataSet, so one DataSet may feed several operations and may be closed before
 * the result is read.
 */
public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {

    private static final Pattern IN_FILTER = Pattern.compile("^\\s*([\\w.$]+)\\s+(not\\s+)?in\\s*\\((.*)\\)\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    /** The DataSet is its own cursor. */
    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** True when no row is left to read. */
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public DataSet map(MapFunction function) {
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            result.add(function.map(new Row(rowMeta, values)));
        }
        return new DataSet(function.getResultRowMeta(), result);
    }

    public DataSet filter(FilterFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rows) {
            if (function.test(new Row(rowMeta, values))) {
                result.add(values);
            }
        }
        return new DataSet(rowMeta, result);
    }

    public DataSet filter(String expression) {
        return filter(expression, Collections.emptyMap());
    }

    /**
     * Evaluates {@code column [not] in (items)}: items are quoted strings, numbers or names of
     * variables in {@code vars} (a collection variable stands for its elements).
     */
    public DataSet filter(String expression, Map<String, Object> vars) {
        Matcher matcher = IN_FILTER.matcher(expression);
        // Only the form "column [not] in (...)" is understood here, and any other expression, such
        // as a comparison with = or >, throws. The platform's DataSet evaluates general filter
        // expressions.
        if (!matcher.matches()) {
            throw new UnsupportedOperationException("filter expression not supported: " + expression);
        }
        int index = rowMeta.getFieldIndex(matcher.group(1));
        boolean negate = matcher.group(2) != null;
        Set<Object> items = new LinkedHashSet<>();
        for (String item : splitItems(matcher.group(3))) {
            if (item.startsWith("'")) {
                items.add(item.substring(1, item.length() - 1).replace("''", "'"));
            } else if (!item.isEmpty() && (Character.isDigit(item.charAt(0)) || item.charAt(0) == '-')) {
                items.add(key(new BigDecimal(item)));
            } else if (vars != null && vars.containsKey(item)) {
                Object var = vars.get(item);
                if (var instanceof Collection) {
                    ((Collection<?>) var).forEach(v -> items.add(key(v)));
                } else if (var instanceof Object[]) {
                    for (Object v : (Object[]) var) {
                        items.add(key(v));
                    }
                } else {
                    items.add(key(var));
                }
            } else {
                throw new IllegalArgumentException("unknown variable " + item + " in filter: " + expression);
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rows) {
            Object value = key(values[index]);
            if (value != null && items.contains(value) != negate) {
                result.add(values);
            }
        }
        return new DataSet(rowMeta, result);
    }

    private static List<String> splitItems(String text) {
        List<String> items = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                items.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (current.toString().trim().length() > 0 || !items.isEmpty()) {
            items.add(current.toString().trim());
        }
        return items;
    }

    /** Columns "x", "x as y" or "x y" of this DataSet. */
    public DataSet select(String[] fields) {
        Field[] newFields = new Field[fields.length];
        int[] indexes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] exprAlias = splitAlias(fields[i]);
            indexes[i] = rowMeta.getFieldIndex(exprAlias[0]);
            newFields[i] = new Field(exprAlias[1], rowMeta.getDataType(indexes[i]));
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        for (Object[] values : rows) {
            Object[] newValues = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                newValues[i] = values[indexes[i]];
            }
            result.add(newValues);
        }
        return new DataSet(new RowMeta(newFields), result);
    }

    static String[] splitAlias(String field) {
        String[] parts = field.trim().split("\\s+");
        if (parts.length == 3 && "as".equalsIgnoreCase(parts[1])) {
            return new String[]{parts[0], parts[2]};
        }
        if (parts.length == 2) {
            return parts;
        }
        if (parts.length == 1) {
            return new String[]{parts[0], parts[0]};
        }
        throw new IllegalArgumentException("select field not supported: " + field);
    }

    /** Sorts by "column [asc|desc]" items; nulls first (last when descending), stable for equal keys. */
    public DataSet orderBy(String[] orders) {
        Comparator<Object[]> comparator = (a, b) -> 0;
        for (String order : orders) {
            String[] parts = order.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(parts[0]);
            Comparator<Object[]> one = (a, b) -> compare(a[index], b[index]);
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                one = one.reversed();
            }
            comparator = comparator.thenComparing(one);
        }
        List<Object[]> result = new ArrayList<>(rows);
        result.sort(comparator);
        return new DataSet(rowMeta, result);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rows) {
            List<Object> keys = new ArrayList<>(values.length);
            for (Object value : values) {
                keys.add(key(value));
            }
            if (seen.add(keys)) {
                result.add(values);
            }
        }
        return new DataSet(rowMeta, result);
    }

    /** Appends the other DataSet's rows by position; the columns are this DataSet's. */
    public DataSet union(DataSet other) {
        if (other.rowMeta.getFieldCount() != rowMeta.getFieldCount()) {
            throw new IllegalArgumentException("union of DataSets with different column counts: "
                    + rowMeta + " / " + other.rowMeta);
        }
        List<Object[]> result = new ArrayList<>(rows);
        result.addAll(other.rows);
        return new DataSet(rowMeta, result);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, false);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, true);
    }

    List<Object[]> rows() {
        return rows;
    }

    /**
     * The value as compared by joins, filters and distinct: numbers by value (so 5, 5L, 5.0 and
     * "5" meet), dates by instant, everything else by its text.
     */
    static Object key(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value.toString();
    }
}
