// Stand-in for the platform: a parsed excel-style formula, evaluated against named variables.
package kd.bos.formula.excel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A node of a parsed formula (see {@link ExprParser} for the forms). Numbers are computed as
 * BigDecimal; a null or empty operand counts as 0 in arithmetic and as "" in text; "&" joins
 * text; comparisons give Boolean.
 */
public abstract class Expr implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object eval(Map<String, Object> vars);

    static final class Literal extends Expr {
        private static final long serialVersionUID = 1L;
        private final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Map<String, Object> vars) {
            return value;
        }
    }

    static final class Variable extends Expr {
        private static final long serialVersionUID = 1L;
        private final String name;

        Variable(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Map<String, Object> vars) {
            if (!vars.containsKey(name)) {
                throw new IllegalArgumentException("Unknown variable: " + name);
            }
            return vars.get(name);
        }
    }

    static final class Unary extends Expr {
        private static final long serialVersionUID = 1L;
        private final Expr operand;

        Unary(Expr operand) {
            this.operand = operand;
        }

        @Override
        public Object eval(Map<String, Object> vars) {
            return toNumber(operand.eval(vars)).negate();
        }
    }

    static final class Binary extends Expr {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final Expr left;
        private final Expr right;

        Binary(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public Object eval(Map<String, Object> vars) {
            Object l = left.eval(vars);
            Object r = right.eval(vars);
            switch (op) {
                case "+":
                    return toNumber(l).add(toNumber(r));
                case "-":
                    return toNumber(l).subtract(toNumber(r));
                case "*":
                    return toNumber(l).multiply(toNumber(r));
                case "/":
                    return toNumber(l).divide(toNumber(r), 10, RoundingMode.HALF_UP).stripTrailingZeros();
                case "&":
                    return toText(l) + toText(r);
                default:
                    int cmp = compare(l, r);
                    switch (op) {
                        case "=":
                            return cmp == 0;
                        case "<>":
                            return cmp != 0;
                        case "<":
                            return cmp < 0;
                        case "<=":
                            return cmp <= 0;
                        case ">":
                            return cmp > 0;
                        default:
                            return cmp >= 0;
                    }
            }
        }
    }

    static final class Call extends Expr {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final List<Expr> args;

        Call(String name, List<Expr> args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public Object eval(Map<String, Object> vars) {
            switch (name) {
                case "IF":
                    checkArgs(3);
                    return isTrue(args.get(0).eval(vars)) ? args.get(1).eval(vars) : args.get(2).eval(vars);
                case "AND":
                    for (Expr arg : args) {
                        if (!isTrue(arg.eval(vars))) {
                            return false;
                        }
                    }
                    return true;
                case "OR":
                    for (Expr arg : args) {
                        if (isTrue(arg.eval(vars))) {
                            return true;
                        }
                    }
                    return false;
                case "NOT":
                    checkArgs(1);
                    return !isTrue(args.get(0).eval(vars));
                case "ROUND":
                    checkArgs(2);
                    return toNumber(args.get(0).eval(vars)).setScale(toNumber(args.get(1).eval(vars)).intValue(),
                            RoundingMode.HALF_UP);
                case "ABS":
                    checkArgs(1);
                    return toNumber(args.get(0).eval(vars)).abs();
                default:
                    throw new IllegalArgumentException("Unknown function: " + name);
            }
        }

        private void checkArgs(int count) {
            if (args.size() != count) {
                throw new IllegalArgumentException(name + " takes " + count + " arguments");
            }
        }
    }

    static BigDecimal toNumber(Object value) {
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + value, e);
        }
    }

    static String toText(Object value) {
        return value == null ? "" : value.toString();
    }

    static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return "true".equalsIgnoreCase(text) || (!text.isEmpty() && isNumber(text) && new BigDecimal(text).signum() != 0);
        }
        return value != null && toNumber(value).signum() != 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object left, Object right) {
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        boolean numeric = (left == null || left instanceof Number || isNumber(left.toString()))
                && (right == null || right instanceof Number || isNumber(right.toString()));
        if (numeric) {
            return toNumber(left).compareTo(toNumber(right));
        }
        if (left instanceof Comparable && right != null && left.getClass() == right.getClass()) {
            return ((Comparable) left).compareTo(right);
        }
        return toText(left).compareTo(toText(right));
    }

    private static boolean isNumber(String text) {
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
