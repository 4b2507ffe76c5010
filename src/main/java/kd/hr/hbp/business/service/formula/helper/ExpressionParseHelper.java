/*
 * Turns one statement, together with the IF, ELSEIF or WHILE node that encloses it if there is
 * one, into a ResultExpression that holds Java source and the type of its value. compile sorts the
 * statement into export, exit, bare variable, assignment at the first ":=", or plain expression.
 * The last two go through the inner Parser, which builds Value objects bottom-up, checks operand
 * types and throws KDBizException with a 1-based line and column when they clash. While compiling
 * it writes into the shared FormulaInfo the exported items, the standard items that get assigned,
 * and the base-data and enum codes of select items.
 */
package kd.hr.hbp.business.service.formula.helper;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ArrayIndexExpression;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.BooleanExpression;
import kd.hr.hbp.business.service.formula.entity.expression.CalExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DateExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DateTimeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ExitExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ExportExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.FunExpression;
import kd.hr.hbp.business.service.formula.entity.expression.IntExpression;
import kd.hr.hbp.business.service.formula.entity.expression.InvokeMethodExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NullExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NumExpression;
import kd.hr.hbp.business.service.formula.entity.expression.OperatorExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ResultExpression;
import kd.hr.hbp.business.service.formula.entity.expression.SelectItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.StrExpression;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.item.ReturnItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;

/**
 * Compiles one parsed statement into Java source for the calculation template (FormulaParse).
 * Operators become calls of the template's typed functions (plus, gt, isEqual...), so the code
 * never relies on autoboxing: javassist compiles it as written. Boolean tests stay primitive inside
 * IF/ELSEIF/WHILE and become Boolean objects elsewhere.
 */
public class ExpressionParseHelper {

    /**
     * Shared output of compilation: the export maps, the value-change map and the select-item code
     * sets are filled in here as a side effect of compile.
     */
    private final FormulaInfo formula;
    /**
     * Statement being compiled; its node is also where an empty right-hand side or empty argument
     * is reported.
     */
    private final Expression expression;
    /**
     * Keyword node enclosing the statement, null outside any block; only its text is read, to
     * decide whether a boolean result stays primitive.
     */
    private final OriginalNode conditionNode;

    public ExpressionParseHelper(FormulaInfo formula, Expression expression, OriginalNode conditionNode) {
        this.formula = formula;
        this.expression = expression;
        this.conditionNode = conditionNode;
    }

    /**
     * @return the compiled statement; null only for a lone operator
     */
    public ResultExpression compile() {
        // A lone operator has no value of its own, so no code is produced and the caller gets
        // null.
        if (expression instanceof OperatorExpression) {
            return null;
        }
        OriginalNode node = expression.getNode();
        // Each export item is cast to AssExpression and filed by unique code in the custom or the
        // standard output map, so exporting the same item twice keeps one entry. The compiled code
        // is empty.
        if (expression instanceof ExportExpression) {
            for (Expression item : ((ExportExpression) expression).getExportItems()) {
                CalItem calItem = ((AssExpression) item).getCalItem();
                if (calItem.isCustomItem()) {
                    formula.getOutputCustomCalItemMap().put(calItem.getUniqueCode(), calItem);
                } else {
                    formula.getOutputCalItemMap().put(calItem.getUniqueCode(), calItem);
                }
            }
            return new ResultExpression(node, ExpressionNodeTypeEnum.EXPORT, null, "", expression);
        }
        if (expression instanceof ExitExpression) {
            // Exit compiles to setting the template's isExit flag.
            return new ResultExpression(node, ExpressionNodeTypeEnum.EXIT, null, "isExit = true", expression);
        }
        // A bare assignable of type ASS that is not an ItemExpression compiles to its variable
        // name alone, typed with its declared data type.
        if (expression instanceof AssExpression && !(expression instanceof ItemExpression)
                && ((AssExpression) expression).getType() == ExpressionNodeTypeEnum.ASS) {
            AssExpression ass = (AssExpression) expression;
            return new ResultExpression(node, ExpressionNodeTypeEnum.ASS, ass.getDataType(), variableName(ass), ass);
        }
        // A CalExpression's parameters are the flat list of the statement's parts; any other
        // expression is parsed as a one-part list.
        List<Expression> parts = expression instanceof CalExpression ? ((CalExpression) expression).getParameter()
                : Collections.singletonList(expression);
        // Only the first ":=" counts. A second one stays in the right-hand side, where
        // peekOperator does not recognise it and the parser reports it as a misplaced keyword.
        int assignIndex = -1;
        for (int i = 0; i < parts.size(); i++) {
            Expression part = parts.get(i);
            if (part instanceof OperatorExpression
                    && FormulaKeyEnum.ASSIGN.getAlias().equals(part.getNode().getNodeText())) {
                assignIndex = i;
                break;
            }
        }
        // An index of 0, meaning the statement starts with ":=", is not treated as an assignment;
        // the parser then rejects the leading operator.
        if (assignIndex > 0) {
            return compileAssignment(parts, assignIndex);
        }
        Value value = new Parser(parts).parseAll();
        // Inside IF, ELSEIF or WHILE a boolean is emitted as a primitive test. Everywhere else,
        // and for non-boolean values in a condition, toObject boxes only primitive code and leaves
        // other code unchanged.
        String code = isConditionContext() && value.type == DataTypeEnum.BOOLEAN ? toPrimitive(value) : toObject(value);
        return new ResultExpression(node, ExpressionNodeTypeEnum.RESULT, value.type, code, expression);
    }

    private boolean isConditionContext() {
        if (conditionNode == null) {
            return false;
        }
        String text = conditionNode.getNodeText();
        // The comparison is exact and case-sensitive against the upper-case aliases, so a
        // lower-case "if" node would not count as a condition.
        return FormulaKeyEnum.IF.getAlias().equals(text) || FormulaKeyEnum.ELSEIF.getAlias().equals(text)
                || FormulaKeyEnum.WHILE.getAlias().equals(text);
    }

    private ResultExpression compileAssignment(List<Expression> parts, int assignIndex) {
        Expression first = parts.get(0);
        OriginalNode assignNode = parts.get(assignIndex).getNode();
        // Accepts "target := expr" (":=" at 1) or "target [index] := expr" (":=" at 2). Anything
        // else before ":=", or a second part that is not an index, is rejected at the ":=" node.
        if (!(first instanceof AssExpression) || assignIndex > 2
                || (assignIndex == 2 && !(parts.get(1) instanceof ArrayIndexExpression))) {
            throw error("第{0}行，第{1}列，赋值语句必须满足格式：“计算项目 = 表达式”。", "ExpressionParseHelper_1", assignNode);
        }
        AssExpression target = (AssExpression) first;
        DataTypeEnum targetType = target.getDataType();
        String targetCode = variableName(target);
        // With an index the value is checked against the array's element type, and the target code
        // gets the index appended, for example "x" with "[2]" becomes "x[2]".
        if (assignIndex == 2) {
            targetType = DataTypeEnum.getElementType(targetType);
            targetCode = targetCode + arrayIndexCode(parts.get(1).getNode());
        }
        CalItem calItem = target.getCalItem();
        // Only standard (non-custom) calculation items written through an ItemExpression are
        // recorded as changed, keyed by unique code.
        if (first instanceof ItemExpression && calItem != null && !calItem.isCustomItem()) {
            formula.getCalItemValueChangeMap().put(calItem.getUniqueCode(), calItem);
        }
        // The right-hand side is everything after ":="; if nothing follows, parseAll raises the
        // incomplete-expression error.
        Value value = new Parser(parts.subList(assignIndex + 1, parts.size())).parseAll();
        // A type clash between value and target is reported at the ":=" node.
        String code = targetCode + "=" + convert(value, targetType, assignNode);
        return new ResultExpression(first.getNode(), ExpressionNodeTypeEnum.ASS, targetType, code, target);
    }

    /**
     * Name resolution order: the calculation item's unique code, then the node's unique key, then
     * a temporary-variable code that FormulaUtils builds from the node text.
     */
    private String variableName(AssExpression ass) {
        if (ass.getCalItem() != null) {
            return ass.getCalItem().getUniqueCode();
        }
        OriginalNode node = ass.getNode();
        return node.getUniqueKey() != null ? node.getUniqueKey() : FormulaUtils.getTempVariableCode(node.getNodeText());
    }

    private String arrayIndexCode(OriginalNode indexNode) {
        String text = indexNode.getNodeText();
        // The node text includes the brackets, so "[ 3 ]" yields "3" and compiles to "[3]".
        String index = text.substring(1, text.length() - 1).trim();
        if (index.chars().allMatch(Character::isDigit)) {
            return "[" + index + "]";
        }
        // A non-digit index such as "[i]" is read as a temporary variable holding an Integer and
        // is unboxed for Java array access. A sign also fails the digit test, so "[-1]" takes this
        // branch.
        return "[" + FormulaUtils.getTempVariableCode(index) + ".intValue()]";
    }

    /**
     * A primitive value is used as it is; a boxed Boolean gets booleanValue(), for example "flag"
     * becomes "(flag).booleanValue()".
     */
    private static String toPrimitive(Value value) {
        if (value.primitive) {
            return value.code;
        }
        return "(" + value.code + ").booleanValue()";
    }

    /**
     * Only primitive boolean code needs boxing; every other value's code already denotes an
     * object.
     */
    private static String toObject(Value value) {
        if (value.primitive) {
            return "Boolean.valueOf(" + value.code + ")";
        }
        return value.code;
    }

    private static boolean isNumeric(DataTypeEnum type) {
        return type == DataTypeEnum.INT || type == DataTypeEnum.NUM || type == DataTypeEnum.MONEY;
    }

    private static boolean isDecimal(DataTypeEnum type) {
        return type == DataTypeEnum.NUM || type == DataTypeEnum.MONEY;
    }

    private static boolean isDate(DataTypeEnum type) {
        return type == DataTypeEnum.DATE || type == DataTypeEnum.DATETIME;
    }

    private static String decimal(Value value) {
        // NUM and MONEY code is already a BigDecimal; any other type, such as INT or OBJECT, goes
        // through the template's toBigDecimal.
        return isDecimal(value.type) ? value.code : "toBigDecimal(" + toObject(value) + ")";
    }

    /**
     * Code of the value converted to the target type, or an error naming the node when it cannot
     * be converted.
     */
    private String convert(Value value, DataTypeEnum target, OriginalNode node) {
        DataTypeEnum source = value.type;
        // No target type (an argument beyond a function's declared parameters), an OBJECT target
        // or equal types need no conversion, only boxing.
        if (target == null || target == DataTypeEnum.OBJECT || source == target) {
            return toObject(value);
        }
        // The null literal is accepted for any other target.
        if (source == DataTypeEnum.NULL) {
            return "null";
        }
        // NUM with MONEY, and DATE with DATETIME, are used interchangeably without conversion
        // code.
        if ((isDecimal(target) && isDecimal(source)) || (isDate(target) && isDate(source))) {
            return value.code;
        }
        // OBJECT and TEXT sources are loose: the checks below let them convert at run time to
        // numbers, integers, booleans or dates.
        boolean loose = source == DataTypeEnum.OBJECT || source == DataTypeEnum.TEXT;
        if (isDecimal(target) && (source == DataTypeEnum.INT || loose)) {
            return "toBigDecimal(" + value.code + ")";
        }
        if (target == DataTypeEnum.INT && (isDecimal(source) || loose)) {
            return "toInteger(" + value.code + ")";
        }
        // Any source may become TEXT through toStr.
        if (target == DataTypeEnum.TEXT) {
            return "toStr(" + toObject(value) + ")";
        }
        if (target == DataTypeEnum.BOOLEAN && loose) {
            return "toBoolean(" + value.code + ")";
        }
        if (isDate(target) && loose) {
            return "toDate(" + value.code + ")";
        }
        // Only an OBJECT source can be cast to a base-data DynamicObject; TEXT into BASE, for
        // example, fails here.
        if (target == DataTypeEnum.BASE && source == DataTypeEnum.OBJECT) {
            return "((DynamicObject) " + value.code + ")";
        }
        // Reached, for example, by a BOOLEAN value assigned to a NUM target, or a DATE passed
        // where INT is declared.
        throw typeError(node, target, source);
    }

    /**
     * A null expected or actual type prints as an empty string in the message.
     */
    private KDBizException typeError(OriginalNode node, DataTypeEnum expected, DataTypeEnum actual) {
        String msg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”处的数据类型不匹配：需要{3}，实际为{4}。",
                "ExpressionParseHelper_0", "hrmp-hbp-business");
        return new KDBizException(MessageFormat.format(msg, line(node), column(node), text(node),
                expected == null ? "" : expected.getAlias(), actual == null ? "" : actual.getAlias()));
    }

    /**
     * The Chinese text is the default for the resource key. Each such message takes line, column
     * and node text as {0}, {1} and {2}.
     */
    private KDBizException error(String text, String key, OriginalNode node) {
        String msg = ResManager.loadKDString(text, key, "hrmp-hbp-business");
        return new KDBizException(MessageFormat.format(msg, line(node), column(node), text(node)));
    }

    private static int line(OriginalNode node) {
        // Node positions are zero-based and messages are one-based; without a node the position is
        // printed as 0.
        return node == null ? 0 : node.getLineIndex() + 1;
    }

    private static int column(OriginalNode node) {
        return node == null ? 0 : node.getStartColumnIndex() + 1;
    }

    private static String text(OriginalNode node) {
        return node == null ? "" : node.getNodeText();
    }

    /**
     * Escapes only backslash and double quote, for example a"b becomes "a\"b" with the surrounding
     * quotes added.
     */
    private static String javaString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2).append('"');
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * Drops the first and last characters, the literal's quote marks, so the text must be at least
     * two characters long.
     */
    private static String unquote(String text) {
        return text.substring(1, text.length() - 1);
    }

    /**
     * A compiled value: code, type and whether the code is a primitive boolean.
     */
    private static final class Value {
        private final String code;
        private final DataTypeEnum type;
        /**
         * True when code is a primitive boolean expression, such as a literal, an && or || chain,
         * or a comparison call.
         */
        private final boolean primitive;
        /**
         * Digits of an integer literal, kept so that negation can fold into a literal. It is
         * dropped as soon as the value is wrapped or combined.
         */
        private final String intLiteral;

        private Value(String code, DataTypeEnum type, boolean primitive, String intLiteral) {
            this.code = code;
            this.type = type;
            this.primitive = primitive;
            this.intLiteral = intLiteral;
        }

        private Value(String code, DataTypeEnum type) {
            this(code, type, false, null);
        }
    }

    /**
     * Precedence climbing over one statement's expressions: OR, AND, comparisons, + -, * /, then
     * unary minus, parentheses and postfix indexes or method calls.
     */
    private final class Parser {
        /**
         * Parts of one expression; pos is the index of the next unread part and only moves
         * forward.
         */
        private final List<Expression> parts;
        private int pos;

        private Parser(List<Expression> parts) {
            this.parts = parts;
        }

        /**
         * The whole list must be consumed. A leftover part, such as an unmatched ")" or a stray
         * ":=", is reported as a misplaced keyword at that part.
         */
        private Value parseAll() {
            if (parts.isEmpty()) {
                throw error("第{0}行，第{1}列，表达式“{2}”不完整。", "FormulaParseService_47", expression.getNode());
            }
            Value value = parseBinary(1);
            if (pos < parts.size()) {
                throw error("第{0}行，第{1}列，关键字“{2}”维护不正确。", "ExpressionParseHelper_2", parts.get(pos).getNode());
            }
            return value;
        }

        /**
         * Returns null for a non-operator part and for operator text OperatorEnum does not know,
         * such as ":=".
         */
        private OperatorEnum peekOperator() {
            if (pos < parts.size() && parts.get(pos) instanceof OperatorExpression) {
                return OperatorEnum.getByAlias(parts.get(pos).getNode().getNodeText());
            }
            return null;
        }

        /**
         * Precedence climbing: operators of priority 0, meaning parentheses and comma, end the
         * loop. The right side is parsed with priority + 1, so equal priorities group to the left:
         * "a - b - c" becomes subtract(subtract(a, b), c), and "1 + 2 * 3" becomes plus(1,
         * multiply(2, 3)).
         */
        private Value parseBinary(int minPriority) {
            Value left = parseUnary();
            while (true) {
                OperatorEnum op = peekOperator();
                if (op == null || op.getPriority() < minPriority || op.getPriority() == 0) {
                    return left;
                }
                OriginalNode opNode = parts.get(pos).getNode();
                pos++;
                Value right = parseBinary(op.getPriority() + 1);
                left = binary(op, opNode, left, right);
            }
        }

        private Value parseUnary() {
            if (pos >= parts.size()) {
                // Running out of parts, as in "a +", is reported at the last part.
                throw error("第{0}行，第{1}列，表达式“{2}”不完整。", "FormulaParseService_47",
                        parts.get(parts.size() - 1).getNode());
            }
            Expression part = parts.get(pos);
            OperatorEnum op = peekOperator();
            Value value;
            if (op == OperatorEnum.MINUS) {
                OriginalNode node = part.getNode();
                pos++;
                // Unary minus recurses, so "--x" negates twice.
                return negate(parseUnary(), node);
            } else if (op == OperatorEnum.LPARENTHESES) {
                pos++;
                value = parseBinary(1);
                if (peekOperator() != OperatorEnum.RPARENTHESES) {
                    // A missing ")" is reported at the "(" that opened the group.
                    throw error("第{0}行，第{1}列存在不匹配的符号“{2}”。", "FormulaParseService_27", part.getNode());
                }
                pos++;
                // The group keeps its type and primitive flag but not intLiteral, so "-(5)"
                // compiles to subtract(Integer.valueOf(0), (Integer.valueOf(5))) rather than a
                // folded literal.
                value = new Value("(" + value.code + ")", value.type, value.primitive, null);
            } else if (part instanceof OperatorExpression) {
                // Any other operator in operand position, such as "*", "," or ":=", is an error.
                throw error("第{0}行，第{1}列，关键字“{2}”维护不正确。", "ExpressionParseHelper_2", part.getNode());
            } else {
                pos++;
                value = operand(part);
            }
            // Postfix parts apply left to right. An index gives the element type; a method call is
            // boxed with Integer.valueOf and takes its type from the enum, which is INT for
            // LENGTH.
            while (pos < parts.size()) {
                Expression next = parts.get(pos);
                if (next instanceof ArrayIndexExpression) {
                    value = new Value(value.code + arrayIndexCode(next.getNode()), DataTypeEnum.getElementType(value.type));
                } else if (next instanceof InvokeMethodExpression) {
                    // Only array types use the length field; any other type, TEXT included, gets
                    // the length() method.
                    String length = DataTypeEnum.isArrayType(value.type) ? ".length" : ".length()";
                    value = new Value("Integer.valueOf(" + value.code + length + ")",
                            ((InvokeMethodExpression) next).getMethodEnum().getReturnType());
                } else {
                    break;
                }
                pos++;
            }
            return value;
        }

        private Value negate(Value value, OriginalNode node) {
            if (value.intLiteral != null) {
                // Folding keeps a literal: "-5" compiles to Integer.valueOf(-5).
                return new Value("Integer.valueOf(-" + value.intLiteral + ")", DataTypeEnum.INT);
            }
            if (value.type == DataTypeEnum.INT) {
                return new Value("subtract(Integer.valueOf(0), " + value.code + ")", DataTypeEnum.INT);
            }
            if (isDecimal(value.type) || value.type == DataTypeEnum.OBJECT) {
                // MONEY and OBJECT operands both come out typed NUM; OBJECT is first converted
                // through toBigDecimal.
                return new Value(decimal(value) + ".negate()", DataTypeEnum.NUM);
            }
            // Anything else, for example TEXT or DATE, fails as "expected NUM".
            throw typeError(node, DataTypeEnum.NUM, value.type);
        }

        private Value operand(Expression part) {
            OriginalNode node = part.getNode();
            if (part instanceof AssExpression) {
                AssExpression ass = (AssExpression) part;
                return new Value(variableName(ass), ass.getDataType());
            }
            if (part instanceof IntExpression) {
                // The literal text is put into Java unchanged, and intLiteral remembers it for
                // negation.
                return new Value("Integer.valueOf(" + node.getNodeText() + ")", DataTypeEnum.INT, false, node.getNodeText());
            }
            if (part instanceof NumExpression) {
                // The string constructor keeps the decimal literal exact, so "0.1" stays 0.1.
                return new Value("new BigDecimal(\"" + node.getNodeText() + "\")", DataTypeEnum.NUM);
            }
            if (part instanceof StrExpression) {
                return new Value(javaString(unquote(node.getNodeText())), DataTypeEnum.TEXT);
            }
            if (part instanceof BooleanExpression) {
                // Only the exact text "TRUE" compiles to true; every other boolean literal text
                // compiles to false.
                return new Value("TRUE".equals(node.getNodeText()) ? "true" : "false", DataTypeEnum.BOOLEAN, true, null);
            }
            if (part instanceof NullExpression) {
                return new Value("null", DataTypeEnum.NULL);
            }
            if (part instanceof DateTimeExpression) {
                return new Value("parseDate(" + javaString(unquote(node.getNodeText())) + ")", DataTypeEnum.DATETIME);
            }
            if (part instanceof DateExpression) {
                return new Value("parseDate(" + javaString(unquote(node.getNodeText())) + ")", DataTypeEnum.DATE);
            }
            if (part instanceof SelectItemExpression) {
                // A select item records its unique code in the base-data set or the enum set, and
                // compiles to its stored value as a TEXT literal.
                SelectItem selectItem = ((SelectItemExpression) part).getSelectItem();
                if (selectItem.isBaseData()) {
                    formula.getBaseDataUniqueCodeSet().add(selectItem.getUniqueCode());
                } else {
                    formula.getEnumUniqueCodeSet().add(selectItem.getUniqueCode());
                }
                return new Value(javaString(selectItem.getValue()), DataTypeEnum.TEXT);
            }
            if (part instanceof FunExpression) {
                return function((FunExpression) part);
            }
            if (part instanceof DataGradeExpression) {
                return dataGrade((DataGradeExpression) part);
            }
            if (part instanceof CalExpression) {
                // A nested group is parsed by a fresh Parser over its own parts and wrapped in
                // parentheses.
                Value value = new Parser(((CalExpression) part).getParameter()).parseAll();
                return new Value("(" + value.code + ")", value.type, value.primitive, null);
            }
            throw error("第{0}行，第{1}列，关键字“{2}”维护不正确。", "ExpressionParseHelper_2", node);
        }

        private Value compileArgument(Expression argument) {
            // A CalExpression argument is parsed from its parameters, and any other argument as a
            // single part; an empty argument raises the incomplete-expression error.
            List<Expression> argumentParts = argument instanceof CalExpression
                    ? ((CalExpression) argument).getParameter() : Collections.singletonList(argument);
            return new Parser(argumentParts).parseAll();
        }

        /**
         * Emits funkey(arg, ...) and converts each argument to the declared parameter type at the
         * same position. Arguments beyond the declared list are only boxed. The number of
         * arguments is not compared with the number of parameters.
         */
        private Value function(FunExpression fun) {
            FunctionItem functionItem = fun.getFunctionItem();
            List<ParamItem> params = functionItem.getParams();
            StringBuilder code = new StringBuilder(functionItem.getFunkey()).append('(');
            for (int i = 0; i < fun.getParameter().size(); i++) {
                Expression argument = fun.getParameter().get(i);
                Value value = compileArgument(argument);
                if (i > 0) {
                    code.append(", ");
                }
                DataTypeEnum target = i < params.size() ? params.get(i).getParamDataType() : null;
                code.append(convert(value, target, argument.getNode()));
            }
            code.append(')');
            return new Value(code.toString(), functionItem.getReturnDataType());
        }

        private Value dataGrade(DataGradeExpression grade) {
            DataGradeItem item = grade.getDataGradeItem();
            // The return item is the one picked by the grade's result expression, else the first
            // in the return-data map's iteration order, else none.
            ReturnItem returnItem = grade.getResultExpression() != null ? grade.getResultExpression().getReturnItem()
                    : item.getReturnDataMap().values().stream().findFirst().orElse(null);
            StringBuilder args = new StringBuilder();
            for (Expression argument : grade.getParameter()) {
                if (args.length() > 0) {
                    args.append(", ");
                }
                args.append(toObject(compileArgument(argument)));
            }
            String key = returnItem == null ? null : returnItem.getKey();
            // Arguments are boxed into an Object array. A missing return key is passed as the Java
            // literal null.
            String code = String.format(Locale.ROOT, "getDataGradeValue(%s, %s, new Object[]{%s})",
                    javaString(item.getUniqueCode()), key == null ? "null" : javaString(key), args);
            DataTypeEnum type = returnItem == null || returnItem.getDataType() == null ? DataTypeEnum.OBJECT
                    : returnItem.getDataType();
            Value raw = new Value(code, DataTypeEnum.OBJECT);
            // The call is typed OBJECT and then converted to the return item's type, for example
            // NUM gives toBigDecimal(getDataGradeValue(...)).
            return new Value(convert(raw, type, grade.getNode()), type);
        }

        private Value binary(OperatorEnum op, OriginalNode opNode, Value left, Value right) {
            switch (op) {
                case AND:
                case OR:
                    // AND and OR need BOOLEAN on both sides, and the error names the first side
                    // that is not. The result is a primitive Java && or || with short-circuit
                    // evaluation.
                    if (left.type != DataTypeEnum.BOOLEAN || right.type != DataTypeEnum.BOOLEAN) {
                        throw typeError(opNode, DataTypeEnum.BOOLEAN,
                                left.type != DataTypeEnum.BOOLEAN ? left.type : right.type);
                    }
                    return new Value("(" + toPrimitive(left) + (op == OperatorEnum.AND ? " && " : " || ")
                            + toPrimitive(right) + ")", DataTypeEnum.BOOLEAN, true, null);
                case PLUS:
                    // TEXT on either side turns + into concatenation, for example "a" + 1 gives
                    // toStr("a").concat(toStr(Integer.valueOf(1))).
                    if (left.type == DataTypeEnum.TEXT || right.type == DataTypeEnum.TEXT) {
                        return new Value("toStr(" + toObject(left) + ").concat(toStr(" + toObject(right) + "))",
                                DataTypeEnum.TEXT);
                    }
                    return arithmetic(op, opNode, left, right);
                case MINUS:
                case MULTIPLY:
                case DIVIDE:
                    return arithmetic(op, opNode, left, right);
                default:
                    // Only comparisons reach here, because parseBinary never passes on an operator
                    // of priority 0.
                    return compare(op, opNode, left, right);
            }
        }

        private Value arithmetic(OperatorEnum op, OriginalNode opNode, Value left, Value right) {
            checkNumeric(opNode, left);
            checkNumeric(opNode, right);
            // INT with INT stays INT for + and -. For * and / it is typed NUM, for example 7 / 2
            // compiles to divide(Integer.valueOf(7), Integer.valueOf(2)) typed NUM.
            if (left.type == DataTypeEnum.INT && right.type == DataTypeEnum.INT) {
                DataTypeEnum type = op == OperatorEnum.PLUS || op == OperatorEnum.MINUS ? DataTypeEnum.INT : DataTypeEnum.NUM;
                return new Value(op.getName() + "(" + left.code + ", " + right.code + ")", type);
            }
            // Any other mix of numeric or OBJECT operands converts both sides to BigDecimal, and
            // the result is NUM, MONEY included.
            return new Value(op.getName() + "(" + decimal(left) + ", " + decimal(right) + ")", DataTypeEnum.NUM);
        }

        private void checkNumeric(OriginalNode opNode, Value value) {
            // OBJECT passes the check, and its value is converted at run time.
            if (!isNumeric(value.type) && value.type != DataTypeEnum.OBJECT) {
                throw typeError(opNode, DataTypeEnum.NUM, value.type);
            }
        }

        private Value compare(OperatorEnum op, OriginalNode opNode, Value left, Value right) {
            boolean equality = op == OperatorEnum.EQUAL || op == OperatorEnum.UNEQUAL;
            String code;
            // The null literal is allowed only with = and <>, which compile to a reference test;
            // "x < null" fails.
            if (left.type == DataTypeEnum.NULL || right.type == DataTypeEnum.NULL) {
                if (!equality) {
                    throw typeError(opNode, left.type == DataTypeEnum.NULL ? right.type : left.type, DataTypeEnum.NULL);
                }
                code = "(" + toObject(left) + (op == OperatorEnum.EQUAL ? " == " : " != ") + toObject(right) + ")";
                return new Value(code, DataTypeEnum.BOOLEAN, true, null);
            }
            String leftCode;
            String rightCode;
            if (left.type == DataTypeEnum.INT && right.type == DataTypeEnum.INT) {
                leftCode = left.code;
                rightCode = right.code;
            } else if ((isNumeric(left.type) || left.type == DataTypeEnum.OBJECT)
                    && (isNumeric(right.type) || right.type == DataTypeEnum.OBJECT)
                    && (isNumeric(left.type) || isNumeric(right.type))) {
                leftCode = decimal(left);
                rightCode = decimal(right);
            } else if (isDate(left.type) && isDate(right.type)) {
                leftCode = left.code;
                rightCode = right.code;
            } else if (left.type == DataTypeEnum.BASE && right.type == DataTypeEnum.TEXT && equality) {
                leftCode = "baseDataId(" + left.code + ")";
                rightCode = right.code;
            } else if (left.type == DataTypeEnum.TEXT && right.type == DataTypeEnum.BASE && equality) {
                leftCode = left.code;
                rightCode = "baseDataId(" + right.code + ")";
            } else if (left.type == right.type && equality) {
                leftCode = toObject(left);
                rightCode = toObject(right);
            } else if (equality && (left.type == DataTypeEnum.OBJECT || right.type == DataTypeEnum.OBJECT)) {
                leftCode = "(Object) " + toObject(left);
                rightCode = "(Object) " + toObject(right);
            } else {
                // The error reports the left type as expected and the right type as actual, for
                // example TEXT < TEXT fails here.
                throw typeError(opNode, left.type, right.type);
            }
            code = op.getName() + "(" + leftCode + ", " + rightCode + ")";
            return new Value(code, DataTypeEnum.BOOLEAN, true, null);
        }
    }
}
