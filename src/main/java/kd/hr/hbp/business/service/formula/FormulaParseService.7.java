package kd.hr.hbp.business.service.formula;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.OperatorExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ResultExpression;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.helper.ExpressionParseHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * Turns parsed formula expressions into Java source text. Type checks fail with KDBizException,
 * and every position in a message is shown 1-based.
 */
@SdkPublic
public class FormulaParseService {
    

    /**
     * Appends the code for one expression to codeStr. It checks or converts types first, and emits
     * nothing for assignments written as AssExpression or for export.
     */
    private void getResultJavaCode(FormulaInfo formula, ResultItem item,
                                   Map<String, CalItem> customCalItemMap, String resultItemName,
                                   OriginalNode conditionNode,
                                   ConditionEnum conditionEnum,
                                   StringBuilder codeStr,
                                   Expression expression) {
        ExpressionParseHelper calExpHelper = new ExpressionParseHelper(formula, expression, conditionNode);
        ResultExpression resultExp = calExpHelper.compile();

        // Any keyword other than ELSE and THEN (for example IF, WHILE, ELSEIF) must be followed by
        // a boolean test. Plain lines and ELSE/THEN bodies go through the result-type conversion
        // instead.
        if (conditionEnum != null && conditionEnum != ConditionEnum.ELSE && conditionEnum != ConditionEnum.THEN) {
            checkCommonExpression(item, conditionNode, resultExp);
        } else {
            // When compile returns nothing, the expression is treated as an OperatorExpression and
            // reported as an operator placed straight after the result "=".
            if (resultExp == null) {
                OperatorExpression opExp = (OperatorExpression) expression;
                String errorMsg = ResManager.loadKDString(
                        "第{0}行，第{1}列，结果表达语句中“{2} = {3}”维护不正确,“{4} =”后面不能是运算符。",
                        "FormulaParseService_32",
                        "hrmp-hbp-business", new Object[] {});
                throw new KDBizException(MessageFormat.format(errorMsg,
                        opExp.getNode().getLineIndex() + 1,
                        opExp.getNode().getStartColumnIndex() + 1,
                        FormulaKeyEnum.RESULT.getAlias(),
                        opExp.getNode().getNodeText(),
                        FormulaKeyEnum.RESULT.getAlias()));

            }
            checkResultExpressionAndChangeType(formula, item, conditionNode, resultExp);
        }

        /* 赋值运算符，特殊处理 */
        if (resultExp.getType() == ExpressionNodeTypeEnum.ASS) {
            // The assignment target is registered before any return, so later statements can refer
            // to it.
            getCustomCalItemOrTempVariableMap(customCalItemMap, resultExp, formula);
            // Only a true AssExpression stops here. Other ASS results fall through and their code
            // is still emitted.
            if(expression instanceof AssExpression)
            {
                return;
            }
        }

        /* export */
        if (resultExp.getType() == ExpressionNodeTypeEnum.EXPORT) {
            return;
        }

        // Statements are separated with ";\n    " except at the very start or right after a
        // closing "}\n". For example "a=1" becomes "a=1;\n    ", while "}\n" is left as it is.
        if (codeStr.length() > 0 && !"}\n".equals(codeStr.substring(codeStr.length() - 2, codeStr.length()))) {
            codeStr.append(";\n    ");
        }

        // 判断是否为if、while、elseif,其赋值表达式不需要输出变量名只有右边的判断表达式即可
        boolean conditionEquals = conditionEnum == ConditionEnum.IF
                || ConditionEnum.WHILE == conditionEnum
                || conditionEnum == ConditionEnum.ELSEIF;
        // Inside IF, WHILE or ELSEIF only the right-hand test is emitted. Elsewhere a RESULT
        // writes "<resultItemName>=" and is counted, so with "r" the buffer gets "\t    r="
        // followed by the code.
        if (resultExp.getType() == ExpressionNodeTypeEnum.RESULT && !conditionEquals) {
            codeStr.append(String.format(Locale.ROOT, "\t    %s=", resultItemName));
            formula.addResultCount();
        }

        // This may be the wrapped code set by checkResultExpressionAndChangeType.
        codeStr.append(resultExp.getCode());
    }

    // 判断表达式是boolean,赋值表达式左右两边必须相同
    private void checkCommonExpression(ResultItem item, OriginalNode conditionNode, ResultExpression resultExp) {
        // A condition must yield BOOLEAN. An assignment inside a condition must also match the
        // item's type exactly.
        if(resultExp.getDataType()!= DataTypeEnum.BOOLEAN) {
            String errorMsg = ResManager.loadKDString(
                    "第{0}行，第{1}列，关键字[{2}]后面必须是判断表达式。",
                    "FormulaParseService_33",
                    "hrmp-hbp-business", new Object[] {});
            throw new KDBizException(MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1,
                    conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText()));
        }

        if (resultExp.getType() == ExpressionNodeTypeEnum.ASS
                && item.getDataType() != resultExp.getDataType()) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，运算符“=”两边表达式返回值的数据类型必须一致。",
                    "FormulaParseService_34", "hrmp-hbp-business", new Object[] {});
            throw new KDBizException(MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1,
                    conditionNode.getStartColumnIndex() + 1));

        }
    }

    // 结果表达式的数据类型与结果项不一致时，能转换的包装转换代码，否则报错
    private void checkResultExpressionAndChangeType(FormulaInfo formula, ResultItem item,
                                                    OriginalNode conditionNode,
                                                    ResultExpression resultExp) {
        // ASS, EXPORT and EXIT are never converted, and a result whose type already equals the
        // item's type is left as is.
        if (resultExp.getType() != ExpressionNodeTypeEnum.ASS
                && resultExp.getType() != ExpressionNodeTypeEnum.EXPORT
                && resultExp.getType() != ExpressionNodeTypeEnum.EXIT
                && item.getDataType() != resultExp.getDataType()) {
            OriginalNode node = resultExp.getNode();
            // The order of the branches matters. An OBJECT item with a NUM or MONEY result matches
            // this first test and becomes an Integer, not a BigDecimal.
            boolean itemTypeIsIntAndResultIsNumOrObjEtc = (item.getDataType() == DataTypeEnum.INT
                    || item.getDataType() == DataTypeEnum.OBJECT)
                    && (resultExp.getDataType() == DataTypeEnum.NUM
                    || resultExp.getDataType() == DataTypeEnum.MONEY
                    || resultExp.getDataType() == DataTypeEnum.OBJECT);
            boolean itemTypeIsNumAndResultIsIntOrObjEtc = (item.getDataType() == DataTypeEnum.NUM
                    || item.getDataType() == DataTypeEnum.MONEY
                    || item.getDataType() == DataTypeEnum.OBJECT)
                    && (resultExp.getDataType() == DataTypeEnum.INT
                    || resultExp.getDataType() == DataTypeEnum.MONEY
                    || resultExp.getDataType() == DataTypeEnum.NUM
                    || resultExp.getDataType() == DataTypeEnum.OBJECT);
            boolean itemTypeIsDateAndResultIsTimeOrObjEtc = (item.getDataType() == DataTypeEnum.DATETIME
                    || item.getDataType() == DataTypeEnum.DATE
                    || item.getDataType() == DataTypeEnum.OBJECT)
                    && (resultExp.getDataType() == DataTypeEnum.DATE
                    || resultExp.getDataType() == DataTypeEnum.DATETIME
                    || resultExp.getDataType() == DataTypeEnum.OBJECT);
            if (itemTypeIsIntAndResultIsNumOrObjEtc) {
                // intValue drops the fraction, so a result of 2.7 becomes 2.
                resultExp.setCode(String.format(Locale.ROOT,
                        "new Integer(new BigDecimal(String.valueOf(%s)).intValue())", resultExp.getCode()));
            } else if (itemTypeIsNumAndResultIsIntOrObjEtc) {
                resultExp.setCode(String.format(Locale.ROOT, "new BigDecimal(String.valueOf(%s))",
                        resultExp.getCode()));
            } else if (itemTypeIsDateAndResultIsTimeOrObjEtc) {
                resultExp.setCode(String.format(Locale.ROOT, "new DateTime(%s).toDate()", resultExp.getCode()));
            } else if (resultExp.getDataType() == DataTypeEnum.OBJECT) {
                String tempCode;
                if (item.getDataType() == DataTypeEnum.TEXT) {
                    tempCode = String.format(Locale.ROOT, "String.valueOf(%s)", resultExp.getCode());
                } else if (item.getDataType() == DataTypeEnum.BOOLEAN) {
                    // Only the text "true", ignoring case, gives true. Any other value gives
                    // false.
                    tempCode = String.format(Locale.ROOT, "Boolean.parseBoolean(String.valueOf(%s))",
                            resultExp.getCode());
                } else {
                    if (item.getDataType() != DataTypeEnum.BASE) {
                        String errorMsg = ResManager.loadKDString(
                                "第{0}行，第{1}列，结果表达式返回值的数据类型与{5}“{2}”的数据类型不匹配，{5}的数据类型为{3}，而结果表达式返回值的数据类型为{4}。",
                                "FormulaParseService_58", "hrmp-hbp-business", new Object[] {});
                        throw new KDBizException(MessageFormat.format(errorMsg,
                                node.getLineIndex() + 1,
                                node.getStartColumnIndex() + 1, item.getName(),
                                item.getDataType().getAlias(), resultExp.getDataType().getAlias(),
                                formula.getResultItemPropertyName()));
                    }
                    tempCode = String.format(Locale.ROOT, "((DynamicObject) %s)", resultExp.getCode());
                }
                resultExp.setCode(tempCode);
            } else if (DataTypeEnum.NULL != resultExp.getDataType()) {
                // The message includes a line and column only when the expression has a source
                // node.
                if (node != null) {
                    String errorMsg = ResManager.loadKDString(
                            "第{0}行，第{1}列，结果表达式返回值的数据类型与{5}“{2}”的数据类型不匹配，{5}的数据类型为{3}，而结果表达式返回值的数据类型为{4}。",
                            "FormulaParseService_58", "hrmp-hbp-business", new Object[] {});
                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                            node.getStartColumnIndex() + 1, item.getName(),
                            item.getDataType().getAlias(), resultExp.getDataType().getAlias(),
                            formula.getResultItemPropertyName()));
                }
                String errorMsg = ResManager.loadKDString(
                        "结果表达式返回值的数据类型与{3}“{0}”的数据类型不匹配，{3}的数据类型为{1}，而结果表达式返回值的数据类型为{2}。",
                        "FormulaParseService_36", "hrmp-hbp-business", new Object[] {});
                throw new KDBizException(MessageFormat.format(errorMsg, item.getName(),
                        item.getDataType().getAlias(), resultExp.getDataType().getAlias(),
                        formula.getResultItemPropertyName()));
            }
        }
    }

    private void getCustomCalItemOrTempVariableMap(
            Map<String, CalItem> customCalMap,
            ResultExpression resultExp,
            FormulaInfo formula) {
        AssExpression exp = (AssExpression) resultExp.getOriginalExp();
        CalItem calItem = exp.getCalItem();
        // Items are keyed by unique code, so a later assignment to the same code replaces the
        // earlier entry. An assignment with no CalItem declares a temporary variable instead.
        if (Objects.nonNull(calItem)) {
            String uniqueCode = calItem.getUniqueCode();
            customCalMap.put(uniqueCode, calItem);
        } else {
            OriginalNode item = exp.getNode();
            formula.addTempVariable(item.getUniqueKey(), item);
        }
    }

    // 按数据类型拼装自定义算法取值代码
    private String getCustomItemDefineCode(DataTypeEnum type) {
        String typeStr;

        // Each template has three %s placeholders, and the first is the variable being assigned.
        // It falls back to a per-type default: ZERO, 0, null or FALSE.
        if (type == DataTypeEnum.NUM || type == DataTypeEnum.MONEY) {
            typeStr = "    %s=getCustomCalItemValue(\"%s\") == \"\"? BigDecimal.ZERO:new BigDecimal(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.INT) {
            typeStr = "    %s=getCustomCalItemValue(\"%s\") == \"\"? Integer.valueOf(0) : Integer.valueOf(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.DATE) {
            typeStr = "    %s=getCustomCalItemValue(\"%s\") == \"\"? null: parseDate(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.BOOLEAN) {
            typeStr = "    %s=getCustomCalItemValue(\"%s\") == \"\"? Boolean.FALSE : Boolean.valueOf(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.BASE) {
            typeStr = "    %s=getCustomCalItemValueAsDynamicObj(\"%s\") == null ? null : getCustomCalItemValueAsDynamicObj(\"%s\");";
        } else {
            typeStr = "    %s=getCustomCalItemValue(\"%s\")==\"\"?\"\":getCustomCalItemValue(\"%s\");";
        }

        return typeStr;
    }

    // 取字段数据值代码拼装
    private String getCalItemDefineCode(DataTypeEnum type) {
        String itemCode;

        // Templates have three %s placeholders and read from a sectionKey variable that must exist
        // in the generated code. Any type not listed here is read as a String.
        if (type == DataTypeEnum.NUM) {
            itemCode = "    %s=getFieldValueAsBigDecimal(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.INT) {
            itemCode = "    %s=getFieldValueAsInteger(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.BOOLEAN) {
            itemCode = "    %s=getFieldValueAsBoolean(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.DATE || type == DataTypeEnum.DATETIME) {
            itemCode = "    %s=getFieldValueAsDate(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_OBJECT) {
            itemCode = "    %s=getFieldValueAsObjectArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_STRING) {
            itemCode = "    %s=getFieldValueAsStringArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_NUM) {
            itemCode = "    %s=getFieldValueAsBigDecimalArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_BOOLEAN) {
            itemCode = "    %s=getFieldValueAsBooleanArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_INT) {
            itemCode = "    %s=getFieldValueAsIntegerArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_DATE) {
            itemCode = "    %s=getFieldValueAsDateArray(\"%s\",sectionKey,\"%s\");";
        } else if (DataTypeEnum.MONEY == type) {
            itemCode = "    %s=getFieldValueAsBigDecimal(\"%s\",sectionKey,\"%s\");";
        } else if (DataTypeEnum.BASE == type) {
            itemCode = "    %s=getFieldValueAsDynamicObject(\"%s\",sectionKey,\"%s\");";
        } else if (DataTypeEnum.OBJECT == type) {
            itemCode = "    %s=getFieldValueAsObject(\"%s\",sectionKey,\"%s\");";
        } else {
            itemCode = "    %s=getFieldValueAsString(\"%s\",sectionKey,\"%s\");";
        }

        return itemCode;
    }

    // 拼装JAVA Code的数据变量定义
    private String getDefineType(DataTypeEnum type) {
        String typeStr;

        // One %s placeholder holds the variable name, and it starts as null. The declared type
        // must match the getter chosen in getCalItemDefineCode, for example MONEY with BigDecimal
        // and DATETIME with Date.
        if (type == DataTypeEnum.NUM || type == DataTypeEnum.MONEY) {
            typeStr = "    BigDecimal %s=null;";
        } else if (type == DataTypeEnum.INT) {
            typeStr = "    Integer %s=null;";
        } else if (type == DataTypeEnum.BOOLEAN) {
            typeStr = "    Boolean %s=null;";
        } else if (type == DataTypeEnum.DATE || type == DataTypeEnum.DATETIME) {
            typeStr = "    Date %s=null;";
        } else if (DataTypeEnum.ARRAY_NUM == type) {
            typeStr = "    BigDecimal[] %s=null;";
        } else if (DataTypeEnum.ARRAY_STRING == type) {
            typeStr = "    String[] %s=null;";
        } else if (DataTypeEnum.ARRAY_BOOLEAN == type) {
            typeStr = "    Boolean[] %s=null;";
        } else if (DataTypeEnum.ARRAY_INT == type) {
            typeStr = "    Integer[] %s=null;";
        } else if (DataTypeEnum.ARRAY_DATE == type) {
            typeStr = "    Date[] %s=null;";
        } else if (DataTypeEnum.ARRAY_OBJECT == type) {
            typeStr = "    Object[] %s=null;";
        } else if (DataTypeEnum.BASE == type) {
            typeStr = "    DynamicObject %s=null;";
        } else if (DataTypeEnum.OBJECT == type) {
            typeStr = "    Object %s=null;";
        } else {
            typeStr = "    String %s=null;";
        }

        return typeStr;
    }

    // 条件语句的匹配检查，以及复合性检查
    private void checkCondition(FormulaInfo formula,
                                List<ConditionExpression> conditionExpList) throws KDBizException {
        // The complexity count adds up over this sibling list only and is checked once, after the
        // loop.
        int complex = 0;
        OriginalNode previousNode = null, firstConditionNode = null;
        for (int index = 0; index < conditionExpList.size(); index++) {
            ConditionExpression conditionExp = conditionExpList.get(index);
            OriginalNode condition = conditionExp.getNode();
            List<OriginalNode> expressions = conditionExp.getExpressions();
            if (condition == null) {
                // A true result ends the whole check, including the final checkComplex.
                if (checkFirstLine(formula, conditionExpList, index, expressions)) {
                    return;
                }
            } else {

                // Only the first keyword node in this list gets the first-node check.
                if (firstConditionNode == null) {
                    firstConditionNode = condition;
                    checkFirstConditionNode(firstConditionNode);
                }

                // 递归检查子条件表达式
                if (!CollectionUtils.isEmpty(conditionExp.getChildConditionExpressions())) {
                    // Children are checked with their own counter and matching state, separate
                    // from this list.
                    checkCondition(formula, conditionExp.getChildConditionExpressions());
                }

                // if,else,then,elseif成对匹配检查
                previousNode = checkConditionIsMatch(previousNode, condition);

                // 复合性判断，检查是否支持
                checkLastComplexConditionNode(conditionExpList, index, condition);
                complex = handleComplex(complex, condition);
            }
        }

        checkComplex(complex);
    }

}
