// Stand-in for the platform: the parser of excel-style formulas.
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a formula into an {@link Expr}. Forms: numbers, "text" or 'text', TRUE/FALSE,
 * variables (letters, digits, '_', '.', starting with a letter or '_'), parentheses, unary '-',
 * '*' '/' over '+' '-' over '&' over comparisons (= == <> != < <= > >=), and the functions IF,
 * AND, OR, NOT, ROUND, ABS (names ignore case).
 */
public final class ExprParser {

    private final String text;

    private int pos;

    private ExprParser(String text) {
        this.text = text;
    }

    public static Expr parse(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty formula");
        }
        String text = formula.trim();
        if (text.startsWith("=")) {
            text = text.substring(1);
        }
        ExprParser parser = new ExprParser(text);
        Expr expr = parser.comparison();
        parser.skipSpaces();
        if (parser.pos < text.length()) {
            throw parser.error("Unexpected '" + text.charAt(parser.pos) + "'");
        }
        return expr;
    }

    private Expr comparison() {
        Expr left = concat();
        String[] ops = {"<=", ">=", "<>", "!=", "==", "=", "<", ">"};
        for (String op : ops) {
            if (accept(op)) {
                String name = "!=".equals(op) ? "<>" : "==".equals(op) ? "=" : op;
                return new Expr.Binary(name, left, concat());
            }
        }
        return left;
    }

    private Expr concat() {
        Expr left = additive();
        while (accept("&")) {
            left = new Expr.Binary("&", left, additive());
        }
        return left;
    }

    private Expr additive() {
        Expr left = term();
        while (true) {
            if (accept("+")) {
                left = new Expr.Binary("+", left, term());
            } else if (accept("-")) {
                left = new Expr.Binary("-", left, term());
            } else {
                return left;
            }
        }
    }

    private Expr term() {
        Expr left = unary();
        while (true) {
            if (accept("*")) {
                left = new Expr.Binary("*", left, unary());
            } else if (accept("/")) {
                left = new Expr.Binary("/", left, unary());
            } else {
                return left;
            }
        }
    }

    private Expr unary() {
        if (accept("-")) {
            return new Expr.Unary(unary());
        }
        if (accept("+")) {
            return unary();
        }
        return primary();
    }

    private Expr primary() {
        skipSpaces();
        if (pos >= text.length()) {
            throw error("Unexpected end");
        }
        char c = text.charAt(pos);
        if (accept("(")) {
            Expr inner = comparison();
            expect(")");
            return inner;
        }
        if (c == '"' || c == '\'') {
            int end = text.indexOf(c, pos + 1);
            if (end < 0) {
                throw error("Unclosed text");
            }
            String value = text.substring(pos + 1, end);
            pos = end + 1;
            return new Expr.Literal(value);
        }
        if (Character.isDigit(c) || c == '.') {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new Expr.Literal(new BigDecimal(text.substring(start, pos)));
        }
        if (Character.isLetter(c) || c == '_') {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
                    || text.charAt(pos) == '.')) {
                pos++;
            }
            String name = text.substring(start, pos);
            if (accept("(")) {
                List<Expr> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(comparison());
                    } while (accept(","));
                    expect(")");
                }
                return new Expr.Call(name.toUpperCase(), args);
            }
            if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
                return new Expr.Literal(Boolean.valueOf(name.toLowerCase()));
            }
            return new Expr.Variable(name);
        }
        throw error("Unexpected '" + c + "'");
    }

    private boolean accept(String token) {
        skipSpaces();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw error("Expected '" + token + "'");
        }
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at " + pos + " in formula: " + text);
    }
}
