package kd.hr.hbp.business.service.formula;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ArrayIndexExpression;
import kd.hr.hbp.business.service.formula.entity.expression.BooleanExpression;
import kd.hr.hbp.business.service.formula.entity.expression.CalExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeResultExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DateTimeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.FunExpression;
import kd.hr.hbp.business.service.formula.entity.expression.IntExpression;
import kd.hr.hbp.business.service.formula.entity.expression.InvokeMethodExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NullExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NumExpression;
import kd.hr.hbp.business.service.formula.entity.expression.OperatorExpression;
import kd.hr.hbp.business.service.formula.entity.expression.SelectItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.StrExpression;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ReturnItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemParamsEnum;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.enums.InvokeMethodEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a flat list of formula nodes into expressions, validating operand order, parentheses and
 * assignment targets as it goes. Errors are KDBizException with one-based line and column.
 */
@SdkPublic
public class FormulaParseService {

    /**
     * 解析函数参数
     *
     * @param nodes       整个公式节点
     * @param index       节点信息对应的游标
     * @param formula     公式相关信息
     * @param complexNode 参数所属的函数/分级节点
     * @param paramType   参数类型
     * @return 包含参数表达式与结束游标的结果
     */
    private Map<String, Object> getParamExp(List<OriginalNode> nodes, int index,
                                            FormulaInfo formula,
                                            OriginalNode complexNode, CalItemParamsEnum paramType) throws KDBizException {
        LoopIndex loopIndex = new LoopIndex(nodes, index);

        // Running past the last node without a separator is allowed here. checkParentheses then
        // rejects any unbalanced parentheses.
        while (loopIndex.getCurrIndex() < loopIndex.getLen()) {
            OriginalNode node = loopIndex.getOriginalNode();
            boolean nodeTextEquals = node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())
                    || node.getNodeText().equals(OperatorEnum.COMMA.getAlias());
            // A "," or ")" ends the parameter only at the same nesting depth it started at. A
            // comma or closing parenthesis inside nested parentheses belongs to this parameter.
            // The terminating separator is not consumed, so the cursor stays on it.
            if (loopIndex.getlPress() == loopIndex.getrPress() && (nodeTextEquals)) {
                break;
            }
            if (checkIsParentheses(loopIndex, node)) {
                continue;
            }
            // The order of these checks matters. A node text matching several categories is taken
            // by the first one: function, then data grade, data grade result, custom item, item,
            // temp variable, method, string, operator, integer, number, null, boolean.
            if (FormulaUtils.isFunction(formula, node.getNodeText())) {
                addFunctionExpression(nodes, formula, complexNode, loopIndex);
                continue;
            }

            if (FormulaUtils.isDataGrade(formula, node.getNodeText())) {
                addDataGradeExpression(nodes, formula, complexNode, loopIndex);
                continue;
            }

            // complexNode is dereferenced here for every node that reaches this check, so
            // getParamExp must be called with a non-null owner node.
            if (FormulaUtils.isDataGradeResult(formula, complexNode.getNodeText(),
                    node.getNodeText(), loopIndex.getCurrIndex(), nodes)) {
                DataGradeResultExpression dataGradeResultExpression = new DataGradeResultExpression(node, (ReturnItem) formula
                        .getDataGradeMap().get(complexNode.getNodeText()).getReturnDataMap()
                        .get(node.getNodeText()));
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, dataGradeResultExpression);
                loopIndex.setDataGradeResult(true);
                continue;
            }

            if (FormulaUtils.isCalCustomItem(formula, node.getNodeText())) {
                addCalCustomExpression(formula, complexNode, paramType, loopIndex);
                continue;
            }

            if (FormulaUtils.isCalItem(formula, node.getNodeText())) {
                addCalExpression(formula, complexNode, paramType, loopIndex);
                continue;
            }

            if (FormulaUtils.isTempVariable(formula, node.getNodeText())) {
                addTempVariableExpression(formula, complexNode, loopIndex, node);
                continue;
            }

            if (FormulaUtils.isInvokeMethod(node.getNodeText())) {
                addInvokeMethodExpression(complexNode, loopIndex, node);
                continue;
            }

            if (FormulaUtils.isString(node.getNodeText())) {
                // A quoted string may stand for a select item or a date value. Passing a null item
                // node re-parses it without an item context.
                Expression selectOrDateOrStrExpression = getSelectOrDateOrStrExpression(nodes, formula, loopIndex.currIndex, loopIndex.getSubExpList(), null, complexNode, false);
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, selectOrDateOrStrExpression);
                continue;
            }

            if (FormulaUtils.isOperation(node.getNodeText())) {
                addSimpleOperatorExpression(formula, null, complexNode, loopIndex, node);
                continue;
            }

            if (FormulaUtils.isInteger(node.getNodeText())) {
                // The integer's range is checked against its neighbouring nodes before it is
                // added.
                checkIntegerValue(loopIndex.getCurrIndex(), nodes, node);
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, new IntExpression(node));
                continue;
            }

            if (FormulaUtils.isNumber(node.getNodeText())) {
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, new NumExpression(node));
                continue;
            }

            if (FormulaUtils.isNullType(node.getNodeText())) {
                // A null literal passes no owner node, so it gets the same-type check instead of
                // the parameter-type check, even inside a function.
                addSimpleNotOperatorExpression(null, loopIndex, node, new NullExpression(node));
                continue;
            }

            if (FormulaUtils.isBoolean(node.getNodeText())) {
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, new BooleanExpression(node));
                continue;
            }

            // Line and column are stored zero-based and reported one-based.
            loopIndex.setErrorMsg(ResManager.loadKDString("第{0}行，第{1}列，存在分级/函数中未定义的关键字[{2}]。", "FormulaParseService_55", "hrmp-hbp-business"));
            throw new KDBizException(MessageFormat.format(loopIndex.getErrorMsg(), node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
        }
        checkParentheses(loopIndex);
        return getParamExpressionResultMap(complexNode, loopIndex);
    }

    private void addInvokeMethodExpression(OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node) {
        InvokeMethodEnum methodEnum = InvokeMethodEnum.getInvokeMethodEnum(node.getNodeText());
        // Outside a function the method node is checked as "assType" rather than "otherType".
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "assType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        // 校验前面表达式是否符合条件
        checkInvokeMethodPreviousExpression(loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 1), node, methodEnum);
        loopIndex.addExpressionInSubList(new InvokeMethodExpression(node, methodEnum));
        loopIndex.addCurrentIndex();
    }

    private void addTempVariableExpression(FormulaInfo formula, OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node) {
        // The temp variable's expression is added by this check, so only the type check and cursor
        // advance follow.
        checkAssTempVariableAndAddAssExpression(node, formula, loopIndex.getSubExpList());
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        loopIndex.addCurrentIndex();
    }

    private void addCalExpression(FormulaInfo formula, OriginalNode complexNode, CalItemParamsEnum paramType, LoopIndex loopIndex) {
        OriginalNode node = loopIndex.getOriginalNode();
        checkItemAndAddItemExpression(node, formula, loopIndex.getSubExpList(), paramType);
        // The parameter-type check applies only to non-COMMON parameters inside a function or
        // grade. Otherwise the item is checked like a top-level operand.
        if (CalItemParamsEnum.COMMON != paramType && !Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        } else {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        }
        // The cursor must advance before replaceFrontStrExpression, because that method works back
        // from the advanced cursor. Swapping these two lines shifts the re-parsed node by one.
        loopIndex.addCurrentIndex();
        replaceFrontStrExpression(formula, complexNode, loopIndex, node);
    }

    private void addCalCustomExpression(FormulaInfo formula, OriginalNode complexNode, CalItemParamsEnum paramType, LoopIndex loopIndex) {
        OriginalNode node = loopIndex.getOriginalNode();
        checkAssItemAndAddAssExpression(node, formula, loopIndex.getSubExpList(), paramType);
        if (CalItemParamsEnum.COMMON != paramType && !Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        } else {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        }
        loopIndex.addCurrentIndex();
        replaceFrontStrExpression(formula, complexNode, loopIndex, node);
    }

    /**
     * 计算项关联实体时，若表达式数组中计算项前面第三个位置是字符串表达式，
     * 则尝试将其重新解析为选择项或日期表达式并替换
     */
    private void replaceFrontStrExpression(FormulaInfo formula, OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node) {
        CalItem calItem = getCalItem(formula, node.getNodeText());
        // Only items bound to an entity get this treatment, and at least three expressions are
        // needed so the slot before the operator exists.
        if (HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && loopIndex.getSubExpList().size() > 2) {
            Expression expression = loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 3);
            if (expression instanceof StrExpression) {
                List<OriginalNode> nodes = loopIndex.getNodes();
                // The item was added at node index i and the cursor has already moved to i+1, so
                // currIndex - 3 is node i-2. That matches list slot size - 3, as in "A" = item,
                // which gives [Str, Op, Cal]. This holds only if each of those three nodes added
                // exactly one expression.
                Expression selectOrDateOrStrExpression = getSelectOrDateOrStrExpression(nodes, formula, loopIndex.getCurrIndex() - 3, loopIndex.getSubExpList(), node, complexNode, false);
                // If re-parsing still gives a plain string, the original StrExpression stays in
                // place.
                if (selectOrDateOrStrExpression instanceof SelectItemExpression || selectOrDateOrStrExpression instanceof DateTimeExpression) {
                    loopIndex.getSubExpList().set(loopIndex.getSubExpList().size() - 3, selectOrDateOrStrExpression);
                }
            }
        }
    }

    private void addDataGradeExpression(List<OriginalNode> nodes, FormulaInfo formula, OriginalNode complexNode, LoopIndex loopIndex) {
        OriginalNode node = loopIndex.getOriginalNode();
        DataGradeItem dataGradeItem = formula.getDataGradeMap().get(node.getNodeText());
        if (Objects.isNull(dataGradeItem)) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”不存在。", "FormulaParseService_24", "hrmp-hbp-business"), node.getLineIndex() + 1, node.getStartColumnIndex() + 1, FormulaUtils.subStringNodeText(node.getNodeText())));
        }
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        DataGradeExpression expression = new DataGradeExpression(node);
        expression.setDataGradeItem(dataGradeItem);
        // getDataGradeExpression returns the index of the grade's last node. Resuming at that
        // index + 1 skips all of its nested parameter nodes.
        int tmpEndIndex = getDataGradeExpression(expression, nodes, loopIndex.getCurrIndex(), formula);

        loopIndex.addExpressionInSubList(expression);
        // The unique code is recorded only after the grade's parameters parsed without error.
        formula.addDataGradeUniqueCode(dataGradeItem.getUniqueCode());
        loopIndex.setCurrIndex(tmpEndIndex + 1);
    }

    private void addFunctionExpression(List<OriginalNode> nodes, FormulaInfo formula, OriginalNode complexNode, LoopIndex loopIndex) {
        OriginalNode node = loopIndex.getOriginalNode();
        FunctionItem functionItem = formula.getFcMap().get(node.getNodeText());
        if (Objects.isNull(functionItem)) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”不存在。", "FormulaParseService_25", "hrmp-hbp-business"), node.getLineIndex() + 1, node.getStartColumnIndex() + 1, FormulaUtils.subStringNodeText(node.getNodeText())));
        }

        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        FunExpression expression = new FunExpression(node);
        expression.setFunctionItem(functionItem);
        // As with data grades, the returned end index lets the scan skip the function's whole
        // argument list.
        int tmpEndIndex = getFunctionExpression(expression, nodes, loopIndex.getCurrIndex(), formula);

        loopIndex.addExpressionInSubList(expression);
        formula.addFcUniqueCode(functionItem.getUniqueCode());
        loopIndex.setCurrIndex(tmpEndIndex + 1);
    }

    private boolean checkIsParentheses(LoopIndex loopIndex, OriginalNode node) {
        if (node.getNodeText().equals(OperatorEnum.LPARENTHESES.getAlias())) {
            // Each "(" is kept in order so an unmatched one can be reported by position.
            loopIndex.addIntoLeftParenthesesList(node);
            loopIndex.addExpressionInSubList(new OperatorExpression(node));
            loopIndex.addLeftParenthesesIndex();
            loopIndex.addCurrentIndex();
            return true;
        }
        if (node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
            loopIndex.addExpressionInSubList(new OperatorExpression(node));
            loopIndex.addRightParenthesesIndex();
            loopIndex.addCurrentIndex();
            return true;
        }
        return false;
    }

    @NotNull
    private Map<String, Object> getParamExpressionResultMap(OriginalNode complexNode, LoopIndex loopIndex) {
        Map<String, Object> resultMap = new HashMap<>(2);
        // -1，去掉结尾的)或,
        loopIndex.setEndIndex(loopIndex.getCurrIndex() - 1);
        // No expressions means an empty parameter, as in f() or f(a,,b), and it is reported at the
        // owner node.
        if (loopIndex.getSubExpList().size() == 0) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”的参数填写不正确。", "FormulaParseService_26", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, complexNode.getLineIndex() + 1, complexNode.getStartColumnIndex() + 1, complexNode.getNodeText()));
        } else if (loopIndex.getSubExpList().size() == 1) {
            resultMap.put("expression", loopIndex.getSubExpList().get(0));
            // 标记参数是否为数据分级的返回数据
            if (loopIndex.isDataGradeResult()) {
                resultMap.put("dataGradeResult", true);
            }
        } else {
            CalExpression calExp = new CalExpression();
            calExp.setParameter(loopIndex.getSubExpList());
            resultMap.put("expression", calExp);
        }

        // The map always holds "expression" and "endIndex". "dataGradeResult" is present only when
        // true.
        resultMap.put("endIndex", loopIndex.getEndIndex());
        return resultMap;
    }

    private void checkParentheses(LoopIndex loopIndex) {
        // Unclosed "(" is reported at the first recorded left parenthesis.
        if (loopIndex.getlPress() > loopIndex.getrPress()) {
            OriginalNode node = loopIndex.getlParenthesesList().get(0);
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列存在不匹配的符号“{2}”。", "FormulaParseService_27", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
        } else if (loopIndex.getlPress() < loopIndex.getrPress()) {
            OriginalNode node = loopIndex.getlParenthesesList().get(loopIndex.getlParenthesesList().size() - 1);
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列存在不匹配的符号“{2}”。", "FormulaParseService_27", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
        }
    }

    /**
     * 添加简单的运算符占用的表达式
     */
    private void addSimpleOperatorExpression(FormulaInfo formula, ConditionExpression conditionExpression,
                                             OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node) {
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "operatorType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "operatorType", node, complexNode));
        }
        OriginalNode tempNode = loopIndex.getTempNode();

        // True when there is no condition, or the condition is not IF, ELSEIF or WHILE. There "="
        // remains a comparison.
        boolean conditionEnumNotEqualsIfOrWhileOrElseIf = Objects.isNull(conditionExpression) || (conditionExpression.getConditionEnum() != ConditionEnum.IF && conditionExpression.getConditionEnum() != ConditionEnum.ELSEIF && conditionExpression.getConditionEnum() != ConditionEnum.WHILE);
        // "=" can become an assignment only at top level. Inside a function or grade parameter it
        // is always left as an operator.
        if (HRStringUtils.equals(node.getNodeText(), OperatorEnum.EQUAL.getAlias()) && Objects.isNull(complexNode)
                && conditionEnumNotEqualsIfOrWhileOrElseIf) {
            List<OriginalNode> nodes = loopIndex.getNodes();
            // 暂存节点是数据类型关键字时，将其转为赋值节点
            if (Objects.nonNull(tempNode) && isDataTypeKey(tempNode.getNodeText())) {
                // The data-type keyword node is reused as the assignment node and takes the column
                // of "=" for error positions. Clearing it prevents a second "=" from reusing it.
                int startColumnIndex = node.getStartColumnIndex();
                tempNode.setStartColumnIndex(startColumnIndex);
                tempNode.setNodeText(FormulaKeyEnum.ASSIGN.getAlias());
                node = tempNode;
                loopIndex.setTempNode(null);
            } else {
                // The node just before "=" decides the meaning. An assignment target that is not
                // writable is an error naming that node.
                if (FormulaUtils.isAssignmentMeaning(formula, nodes, loopIndex.getCurrIndex() - 1)) {
                    if (FormulaUtils.checkIsCanAssignment(formula, nodes, loopIndex.getCurrIndex() - 1)) {
                        node.setNodeText(FormulaKeyEnum.ASSIGN.getAlias());
                    } else {
                        String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，计算项目“{2}”不能进行赋值。", "FormulaParseService_5", "hrmp-hbp-business");
                        throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodes.get(loopIndex.getCurrIndex() - 1).getNodeText()));
                    }
                } else if (!loopIndex.getSubExpList().isEmpty() && loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 1) instanceof ArrayIndexExpression) {
                    // 处理array[]=  ,如果中括号后面有等于号,则认为是赋值操作
                    node.setNodeText(FormulaKeyEnum.ASSIGN.getAlias());
                }
            }

        }
        loopIndex.addExpressionInSubList(new OperatorExpression(node));
        loopIndex.addCurrentIndex();
    }

    /**
     * 添加简单的占用单个表达式的元素
     */
    private void addSimpleNotOperatorExpression(OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node, Expression expression) {
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        // The type check runs first, so a misplaced operand is reported before it enters the list.
        loopIndex.addExpressionInSubList(expression);
        loopIndex.addCurrentIndex();
    }
}
