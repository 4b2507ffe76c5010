/*
 * Turns formula text into a flat list of OriginalNode tokens. getOriginalNodes splits the text
 * into lines and passes each line, with its index, to splitLine. splitLine scans the line left to
 * right, picks a token kind from the first character and appends nodes to the shared list in text
 * order. Items between '#' marks go through checkCategory as they are read. An unmatched mark, an
 * unknown symbol or a disallowed category stops the split with a KDBizException that reports the
 * 1-based line and column.
 */
package kd.hr.hbp.business.service.formula.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * Splits formula text into nodes with 0-based line and column. Tokens: {@code #...#} items,
 * functions and data grades; {@code "..."} strings; {@code [...]} array indexes; {@code //}
 * comments to the end of the line (annotation nodes); numbers; words (letters, digits, '_' and
 * CJK); {@code .word} method calls; and the operators {@code + - * / ( ) , = <> > < >= <=}.
 */
public class FormulaSplitHelper {

    /**
     * @param code the formula text; null or blank gives an empty list
     * @param itemCategories the categories an item may name; null accepts any
     */
    public List<OriginalNode> getOriginalNodes(String code, Set<String> itemCategories) {
        List<OriginalNode> nodes = new ArrayList<>(32);
        if (code == null) {
            return nodes;
        }
        // The limit -1 keeps trailing empty lines, so each node's line index equals its 0-based
        // line in the text; both \n and \r\n end a line.
        String[] lines = code.split("\r?\n", -1);
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            splitLine(lines[lineIndex], lineIndex, itemCategories, nodes);
        }
        return nodes;
    }

    private void splitLine(String line, int lineIndex, Set<String> itemCategories, List<OriginalNode> nodes) {
        int i = 0;
        int len = line.length();
        while (i < len) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int start = i;
            // A '//' comment takes the rest of the line as one annotation node, so nothing after
            // it on that line is split into tokens.
            if (c == '/' && i + 1 < len && line.charAt(i + 1) == '/') {
                nodes.add(new OriginalNode(line.substring(i), lineIndex, start, true));
                return;
            }
            if (c == '#' || c == '"' || c == '[') {
                char end = c == '[' ? ']' : c;
                // The closing mark is searched for only on the same line, so an item, string or
                // index cannot span lines, and the first matching mark ends the token.
                int close = line.indexOf(end, i + 1);
                if (close < 0) {
                    throw new KDBizException(MessageFormat.format(ResManager.loadKDString(
                            "第{0}行，第{1}列存在不匹配的符号“{2}”。", "FormulaSplitHelper_0", "hrmp-hbp-business"),
                            lineIndex + 1, start + 1, String.valueOf(c)));
                }
                String text = line.substring(i, close + 1);
                if (c == '#') {
                    checkCategory(text, lineIndex, start, itemCategories);
                }
                nodes.add(new OriginalNode(text, lineIndex, start, false));
                i = close + 1;
                continue;
            }
            // A number is a run of digits that takes a '.' only when a digit follows it: "3.5" is
            // one node, while in "3.abs" the number stops at "3" and ".abs" becomes a method-call
            // word.
            if (Character.isDigit(c)) {
                i++;
                while (i < len && (Character.isDigit(line.charAt(i))
                        || (line.charAt(i) == '.' && i + 1 < len && Character.isDigit(line.charAt(i + 1))))) {
                    i++;
                }
                nodes.add(new OriginalNode(line.substring(start, i), lineIndex, start, false));
                continue;
            }
            // A word may start with '.' only when a word character follows, which marks a method
            // call on the token before it.
            if (isWordChar(c) || (c == '.' && i + 1 < len && isWordChar(line.charAt(i + 1)))) {
                i++;
                while (i < len && isWordChar(line.charAt(i))) {
                    i++;
                }
                nodes.add(new OriginalNode(line.substring(start, i), lineIndex, start, false));
                continue;
            }
            // A two-character operator wins over its first character: for "<=1" the node is "<=",
            // and i then advances by 2.
            String op = String.valueOf(c);
            if (i + 1 < len) {
                String two = line.substring(i, i + 2);
                if ("<>".equals(two) || ">=".equals(two) || "<=".equals(two) || ":=".equals(two)) {
                    op = two;
                }
            }
            // A single character outside the operator set is rejected; two-character operators,
            // including ":=", pass because op is longer than one.
            if ("+-*/(),=<>".indexOf(c) < 0 && op.length() == 1) {
                throw new KDBizException(MessageFormat.format(ResManager.loadKDString(
                        "第{0}行，第{1}列，存在未定义的关键字[{2}]。", "FormulaParseService_1", "hrmp-hbp-business"),
                        lineIndex + 1, start + 1, op));
            }
            nodes.add(new OriginalNode(op, lineIndex, start, false));
            i += op.length();
        }
    }

    private void checkCategory(String text, int lineIndex, int start, Set<String> itemCategories) {
        // An empty set, like null, accepts every category.
        if (itemCategories == null || itemCategories.isEmpty()) {
            return;
        }
        // Only the text before the first '.' is the category: "#cat.pay#" checks "cat", while
        // "#pay#" and "#.pay#" (dot at index 0) have no category and pass.
        String inner = text.substring(1, text.length() - 1);
        int dot = inner.indexOf('.');
        if (dot > 0 && !itemCategories.contains(inner.substring(0, dot))) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString(
                    "第{0}行，第{1}列，存在未定义的关键字[{2}]。", "FormulaParseService_1", "hrmp-hbp-business"),
                    lineIndex + 1, start + 1, inner));
        }
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || (c >= '\u4e00' && c <= '\u9fa5');
    }
}
