/*
 * Tells the formula parser what kind of token a node text is. isItem, isFunction, isDataGrade and
 * isTempVariable look the text up in the maps held by a FormulaInfo, so they answer true only
 * after those maps are filled. Literal checks such as isNumber, isString and isDate look at the
 * text alone, using the patterns below. getItemMapKey builds the same '#category.name#' keys the
 * item maps use, and getTempVariableCode builds the 'tmp_' keys of the temporary variable map.
 */
package kd.hr.hbp.business.service.formula.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.enums.InvokeMethodEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Classifies formula nodes. Items, functions and data grades are written {@code #category.name#}
 * (or {@code #name#} without a category), strings in double quotes, array indexes as {@code [n]}.
 */
public class FormulaUtils {

    /**
     * Unsigned digits only: the minus sign is its own operator node, so "-5" is not an integer.
     */
    private static final Pattern INTEGER = Pattern.compile("^\\d+$");
    /**
     * Requires digits on both sides of the point, which matches what the splitter keeps as one
     * number token.
     */
    private static final Pattern NUMBER = Pattern.compile("^\\d+\\.\\d+$");
    /**
     * A four-digit year, a one- or two-digit month and day, and optionally a space, hour and
     * minute, and then seconds.
     */
    private static final Pattern DATE = Pattern.compile("^\\d{4}-\\d{1,2}-\\d{1,2}( \\d{1,2}:\\d{1,2}(:\\d{1,2})?)?$");
    /**
     * Brackets around one run of ASCII letters, digits, '_' or CJK characters, with spaces allowed
     * inside; group 1 is the index text, so "[ 3 ]" gives "3".
     */
    private static final Pattern ARRAY_INDEX = Pattern.compile("^\\[\\s*([\\u4e00-\\u9fa5_a-zA-Z0-9]+)\\s*]$");
    /**
     * AND and OR match in upper case only, because the set compares exact strings.
     */
    private static final Set<String> OPERATIONS = new HashSet<>(Arrays.asList("+", "-", "*", "/", "=", "<>", ">", "<",
            ">=", "<=", "AND", "OR", "(", ")"));
    private static final String TEMP_VARIABLE_PREFIX = "tmp_";

    private FormulaUtils() {
    }

    public static String getItemMapKey(String itemCategory, String name) {
        // An empty or null category gives the bare form: (null, "pay") yields "#pay#", and ("cat",
        // "pay") yields "#cat.pay#".
        if (HRStringUtils.isEmpty(itemCategory)) {
            return "#" + name + "#";
        }
        return "#" + itemCategory + "." + name + "#";
    }

    /**
     * The text between the item marks, for messages.
     */
    public static String subStringNodeText(String nodeText) {
        // Marks are stripped only when both are present: "#cat.pay#" gives "cat.pay" and "##"
        // gives "", while "#" and "pay" come back unchanged.
        if (nodeText != null && nodeText.length() >= 2 && nodeText.startsWith("#") && nodeText.endsWith("#")) {
            return nodeText.substring(1, nodeText.length() - 1);
        }
        return nodeText;
    }

    public static Set<String> getItemCategorySet(List<? extends TreeNodeItem> items) {
        // Insertion order keeps the categories in the order first seen; null categories are
        // skipped, and a repeated category is kept once.
        Set<String> set = new LinkedHashSet<>(16);
        if (items != null) {
            items.stream().map(TreeNodeItem::getItemCategory).filter(Objects::nonNull).forEach(set::add);
        }
        return set;
    }

    public static Map<String, ConditionEnum> getConditionMap() {
        // Each call builds a new map, keyed by keyword alias.
        Map<String, ConditionEnum> map = new LinkedHashMap<>(8);
        map.put(FormulaKeyEnum.IF.getAlias(), ConditionEnum.IF);
        map.put(FormulaKeyEnum.THEN.getAlias(), ConditionEnum.THEN);
        map.put(FormulaKeyEnum.ELSE.getAlias(), ConditionEnum.ELSE);
        map.put(FormulaKeyEnum.ELSEIF.getAlias(), ConditionEnum.ELSEIF);
        map.put(FormulaKeyEnum.ENDIF.getAlias(), ConditionEnum.ENDIF);
        map.put(FormulaKeyEnum.WHILE.getAlias(), ConditionEnum.WHILE);
        map.put(FormulaKeyEnum.ENDWHILE.getAlias(), ConditionEnum.END_WHILE);
        return map;
    }

    public static Map<String, DataTypeEnum> getDataTypeMap() {
        Map<String, DataTypeEnum> map = new LinkedHashMap<>(16);
        // If two constants share an alias, the later one in declaration order wins.
        for (DataTypeEnum type : DataTypeEnum.values()) {
            map.put(type.getAlias(), type);
        }
        return map;
    }

    /**
     * The Java variable name of a temporary variable.
     */
    public static String getTempVariableCode(String name) {
        // Example: "x" gives "tmp_x"; isTempVariable adds the same prefix before its lookup.
        return TEMP_VARIABLE_PREFIX + name;
    }

    public static boolean isFunction(FormulaInfo formula, String text) {
        return formula.getFcMap().containsKey(text);
    }

    public static boolean isDataGrade(FormulaInfo formula, String text) {
        return formula.getDataGradeMap().containsKey(text);
    }

    public static boolean isCalCustomItem(FormulaInfo formula, String text) {
        // isCalCustomItem and isCalItem split the entries of the calculation item map by the
        // custom flag, and isItem accepts both; text not in the map is false for all three.
        CalItem item = formula.getCalItemMap().get(text);
        return item != null && item.isCustomItem();
    }

    public static boolean isCalItem(FormulaInfo formula, String text) {
        CalItem item = formula.getCalItemMap().get(text);
        return item != null && !item.isCustomItem();
    }

    public static boolean isItem(FormulaInfo formula, String text) {
        return formula.getCalItemMap().containsKey(text);
    }

    public static boolean isTempVariable(FormulaInfo formula, String text) {
        return text != null && formula.getTempVariableMap().containsKey(getTempVariableCode(text));
    }

    /**
     * True when text names a return column of the data grade owner.
     */
    public static boolean isDataGradeResult(FormulaInfo formula, String owner, String text, int index,
                                            List<OriginalNode> nodes) {
        // A missing owner gives false; otherwise text must be a key of that data grade's
        // return-data map.
        DataGradeItem item = formula.getDataGradeMap().get(owner);
        return item != null && item.getReturnDataMap().containsKey(text);
    }

    /**
     * True when the node at index is an item, custom item or temporary variable followed by "=" and
     * standing at the start of a statement (not after an operator, a parenthesis or a comma).
     */
    public static boolean isAssignmentMeaning(FormulaInfo formula, List<OriginalNode> nodes, int index) {
        // There must be a node after index to hold the '='; the last node, or a negative index, is
        // never an assignment.
        if (index < 0 || index + 1 >= nodes.size()) {
            return false;
        }
        String text = nodes.get(index).getNodeText();
        if (!OperatorEnum.EQUAL.getAlias().equals(nodes.get(index + 1).getNodeText())) {
            return false;
        }
        if (!isItem(formula, text) && !isTempVariable(formula, text)) {
            return false;
        }
        // The first node of the formula starts a statement.
        if (index == 0) {
            return true;
        }
        String previous = nodes.get(index - 1).getNodeText();
        // After an operator, a comma, the RESULT or EXPORT keyword or a condition keyword, the '='
        // is not an assignment: in "( #cat.pay# = 1 )" the previous node "(" is an operation, so
        // the result is false.
        return !isOperation(previous) && !OperatorEnum.COMMA.getAlias().equals(previous)
                && !FormulaKeyEnum.RESULT.getAlias().equals(previous)
                && !FormulaKeyEnum.EXPORT.getAlias().equals(previous)
                && !getConditionMap().containsKey(previous);
    }

    /**
     * Custom items and temporary variables can be assigned, and calculation items other than the
     * result item (whose value is set through the result statement).
     */
    public static boolean checkIsCanAssignment(FormulaInfo formula, List<OriginalNode> nodes, int index) {
        // index must lie within nodes, or get throws.
        String text = nodes.get(index).getNodeText();
        // Temporary variables and custom items are accepted before the result item is checked.
        if (isTempVariable(formula, text) || isCalCustomItem(formula, text)) {
            return true;
        }
        CalItem item = formula.getCalItemMap().get(text);
        // The result item is matched by unique code; with no result item, every calculation item
        // may be assigned, and text that is no item gives false.
        return item != null && (formula.getResultItem() == null
                || !Objects.equals(item.getUniqueCode(), formula.getResultItem().getUniqueCode()));
    }

    public static boolean isArrayIndex(OriginalNode node, FormulaInfo formula) {
        Matcher matcher = ARRAY_INDEX.matcher(node.getNodeText());
        if (!matcher.matches()) {
            return false;
        }
        String index = matcher.group(1);
        // The index must be a literal integer or a known temporary variable: "[2]" passes, and
        // "[n]" passes only if "tmp_n" is in the temporary variable map.
        return INTEGER.matcher(index).matches() || isTempVariable(formula, index);
    }

    public static boolean isInvokeMethod(String text) {
        return InvokeMethodEnum.getInvokeMethodEnum(text) != null;
    }

    public static boolean isString(String text) {
        // The length check rejects a lone '"', which both starts and ends with a quote.
        return text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"");
    }

    public static boolean isOperation(String text) {
        return OPERATIONS.contains(text);
    }

    public static boolean isInteger(String text) {
        return text != null && INTEGER.matcher(text).matches();
    }

    public static boolean isNumber(String text) {
        // Integers count as numbers; signs and exponents never match.
        return text != null && (NUMBER.matcher(text).matches() || INTEGER.matcher(text).matches());
    }

    public static boolean isBoolean(String text) {
        // Case-sensitive, so "true" is not a boolean literal.
        return "TRUE".equals(text) || "FALSE".equals(text);
    }

    public static boolean isExit(String text) {
        return FormulaKeyEnum.NULL.getAlias().equals(text);
    }

    public static boolean isNullType(String text) {
        return DataTypeEnum.NULL.getAlias().equals(text);
    }

    public static boolean isDataType(String text) {
        return DataTypeEnum.getByAlias(text) != null;
    }

    public static boolean isNotNullDataType(String text) {
        return isDataType(text) && !isNullType(text);
    }

    public static boolean isFormulaKey(String text) {
        // TRUE and FALSE count as keywords alongside the keyword enum's aliases.
        return FormulaKeyEnum.getByAlias(text) != null || isBoolean(text);
    }

    /**
     * True for a quoted (or bare) yyyy-MM-dd date, optionally with a time.
     */
    public static boolean isDate(String text) {
        if (text == null) {
            return false;
        }
        // Quotes are removed when present, and surrounding spaces are trimmed before matching.
        String value = isString(text) ? text.substring(1, text.length() - 1) : text;
        return DATE.matcher(value.trim()).matches();
    }

    public static boolean isGtMaxInteger(String value) {
        // BigDecimal accepts signs, decimals and exponents, so both "2147483648" and "3e10" are
        // above Integer.MAX_VALUE (2147483647); text that is not a number gives false here and in
        // isLtMinInteger.
        BigDecimal number = toNumber(value);
        return number != null && number.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0;
    }

    public static boolean isLtMinInteger(String value) {
        BigDecimal number = toNumber(value);
        return number != null && number.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) < 0;
    }

    private static BigDecimal toNumber(String value) {
        if (value == null) {
            return null;
        }
        try {
            // The text is trimmed first because the BigDecimal constructor rejects surrounding
            // spaces.
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
