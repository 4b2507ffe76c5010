// Stand-in for the platform: a filter condition "property op value" with AND/OR nests chained onto it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.ORM;

/**
 * A root condition plus a list of nests, each an AND or OR with another filter (which may have
 * nests of its own, so it counts as one parenthesised group). {@code and}/{@code or} add a nest to
 * this filter and return it. A chain is evaluated with AND binding tighter than OR.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern SIMPLE =
        Pattern.compile("^\\s*(\\S+?)\\s*(!=|<>|>=|<=|=|>|<|\\s+not\\s+in\\s+|\\s+in\\s+|\\s+like\\s+)\\s*(.+?)\\s*$",
            Pattern.CASE_INSENSITIVE);

    private String property;
    private String cp;
    private Object value;
    private List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * A filter from a simple expression "property op value", where value is a number, a quoted
     * string or {@code ?} (taken from params in order).
     */
    public static QFilter of(String expression, Object... params) {
        Matcher m = SIMPLE.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter expression: " + expression);
        }
        String op = m.group(2).trim().replaceAll("\\s+", " ").toLowerCase();
        String text = m.group(3);
        Object v;
        if ("?".equals(text)) {
            v = params != null && params.length > 0 ? params[0] : null;
        } else if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            v = text.substring(1, text.length() - 1);
        } else if (text.matches("-?\\d+")) {
            v = text.length() > 9 ? (Object) Long.valueOf(text) : (Object) Integer.valueOf(text);
        } else {
            v = text;
        }
        return new QFilter(m.group(1), op, v);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The value as it was given. */
    public Object getOriginValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(true, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(false, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The nests of this filter; with recursive, those of the nested filters too (depth first). */
    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** A deep copy: the nests are copied too. */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            c.nests.add(new QFilterNest(nest.isAnd(), nest.getFilter().copy()));
        }
        return c;
    }

    /** Applies the function to this filter and, recursively, to the filters of its nests. */
    public QFilter trans(Function<QFilter, QFilter> function) {
        List<QFilterNest> old = nests;
        QFilter root = function.apply(this);
        if (root == null) {
            root = this;
        }
        List<QFilterNest> transformed = new ArrayList<>();
        for (QFilterNest nest : old) {
            transformed.add(new QFilterNest(nest.isAnd(), nest.getFilter().trans(function)));
        }
        root.nests = transformed;
        return root;
    }

    /** The root condition as text, e.g. {@code id = 1}, {@code name = 'a'}, {@code id in (1,2)}. */
    @Override
    public String toString() {
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return property + " " + cp;
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            StringBuilder s = new StringBuilder();
            for (Object v : ORM.values(value)) {
                if (s.length() > 0) {
                    s.append(',');
                }
                s.append(literal(v));
            }
            return property + " " + cp + " (" + s + ")";
        }
        return property + " " + cp + " " + literal(value);
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof String || v instanceof Character || v instanceof Date) {
            return "'" + v + "'";
        }
        return String.valueOf(v);
    }

    /** One AND or OR link from a filter to another. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean and;
        private final QFilter filter;

        QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return and;
        }

        public String getOp() {
            return and ? "AND" : "OR";
        }

        @Override
        public String toString() {
            return getOp() + " " + filter;
        }
    }
}
