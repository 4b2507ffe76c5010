package kd.hr.hbp.business.service.formula;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

import org.jetbrains.annotations.NotNull;

@SdkPublic
public class FormulaParseService {

    /**
     * Subclasses can override this to supply their own FormulaInfo. This version returns a new
     * instance on every call.
     */
    protected FormulaInfo getFormulaInfo() {
        return new FormulaInfo();
    }

    protected void childSetFormulaInfo(DynamicObject formula, FormulaInfo formulaInfo, IFormView view) {
    }

    /**
     * 子类可覆写
     */
    protected void checkDetailNode(OriginalNode currentNode, List<OriginalNode> totalNodeList,
                                   List<Expression> expressions, FormulaInfo formulaInfo) {

    }

    /**
     * Returns false whenever previousKeyEnum differs from previousCheckEnum. Otherwise, with
     * checkIsOrNot true it returns true when currentKeyEnum is absent from currentCheckArray, and
     * with it false it returns true when currentKeyEnum is present. An empty array counts as
     * absent.
     */
    private boolean checkAroundConditionKey(FormulaKeyEnum previousKeyEnum, FormulaKeyEnum previousCheckEnum,
                                            FormulaKeyEnum currentKeyEnum, boolean checkIsOrNot, FormulaKeyEnum... currentCheckArray) {
        if (previousCheckEnum != previousKeyEnum) {
            return false;
        }
        boolean checkSuccess = false;
        for (FormulaKeyEnum currentCheckEnum : currentCheckArray) {
            if (currentCheckEnum == currentKeyEnum) {
                checkSuccess = true;
                break;
            }
        }
        if (!checkIsOrNot) {
            checkSuccess = !checkSuccess;
        }
        return !checkSuccess;
    }

    /**
     * Turns one condition block into expressions. Bodies with no condition, ELSE or THEN may hold
     * several statements and are split. Nodes under any other condition, and any two-node body,
     * become one expression over the whole list.
     */
    private List<Expression> transferExp(ConditionExpression conditionExpression, FormulaInfo formula) throws KDBizException {
        OriginalNode conditionNode = conditionExpression.getNode();
        ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
        List<OriginalNode> expressionList = conditionExpression.getExpressions();
        // 校验条件语句后没有跟随语句
        if (conditionEnum != null && expressionList.size() == 0) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，条件语句“{2}”后面没有表达式。", "FormulaParseService_45", "hrmp-hbp-business");
            // Line and column indexes are zero-based, so messages add 1 for users.
            throw new KDBizException(MessageFormat.format(msg, conditionNode.getLineIndex() + 1,
                    conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText()));
        }


        // Only the last node is inspected, i.e. whether the body ends in an exit keyword.
        boolean hasExit = FormulaUtils.isExit(expressionList.get(expressionList.size() - 1).getNodeText());
        // 如果表达式只有一个关键字，视为表达式不完整
        if (expressionList.size() == 1 && !hasExit) {
            OriginalNode node = expressionList.get(0);
            String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。", "FormulaParseService_47",
                    "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1,
                    node.getStartColumnIndex() + 1, node.getNodeText()));
        } else if (expressionList.size() == 2) {
            OriginalNode node1 = expressionList.get(0);
            OriginalNode node2 = expressionList.get(1);

            // Two nodes ending in exit leave nothing but one node before the exit.
            if (hasExit) {
                String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。", "FormulaParseService_47",
                        "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(msg, node1.getLineIndex() + 1,
                        node1.getStartColumnIndex() + 1, node1.getNodeText()));
            }


            // The two-node case does not return here. After these checks it falls through to build
            // one expression from both nodes.
            if (FormulaUtils.isDataType(node1.getNodeText())) {
                // 单个数据类型也要做缓存数据类型处理
                isDataTypeKeyAndAddTempVariableIntoCache(expressionList, 0, node1, formula);
            } else if (!isExportKey(node1.getNodeText())) {
                // 当表达式长度为2且第一个关键字不是数据类型时，仅允许第一个关键字为导出关键字
                String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2} {3}”不完整。", "FormulaParseService_54",
                        "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(msg, node1.getLineIndex() + 1,
                        node1.getStartColumnIndex() + 1, node1.getNodeText(), node2.getNodeText()));
            }
        } else if (conditionEnum == null || conditionEnum == ConditionEnum.ELSE || conditionEnum == ConditionEnum.THEN) {
            if (hasExit && expressionList.size() == 3) {
                OriginalNode node1 = expressionList.get(0);
                OriginalNode node2 = expressionList.get(1);
                String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2} {3}”不完整。", "FormulaParseService_54",
                        "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(msg, node1.getLineIndex() + 1,
                        node1.getStartColumnIndex() + 1, node1.getNodeText(), node2.getNodeText()));
            }
            List<List<OriginalNode>> originalNodeList = new ArrayList<>(10);
            resealOriginalNodeList(formula, conditionNode, expressionList, originalNodeList);
            List<Expression> expList = new ArrayList<>(10);
            // Each statement is classified by its first node. Export and nested-condition
            // statements reach getExpression unchanged.
            for (List<OriginalNode> nodeList : originalNodeList) {
                OriginalNode node1 = nodeList.get(0);
                if (isResultKey(node1.getNodeText())) {
                    // 设置结果表达式为后续使用
                    nodeList = getResultExpressionNodes(conditionExpression, formula, nodeList, node1);
                } else if (isDataTypeKey(node1.getNodeText())) {
                    checkAndSetTempVariableAssignmentNode(conditionExpression, nodeList, node1);
                } else if (FormulaUtils.isAssignmentMeaning(formula, nodeList, 0)) {
                    // 单个计算项目赋值语句
                    checkAndSetAssignmentNode(conditionExpression, nodeList, node1);
                } else if (FormulaUtils.isExit(node1.getNodeText())) {
                    // 退出语句
                    checkExitNode(nodeList, node1);
                }
                // For a result statement, nodeList now holds only the right-hand side.
                expList.addAll(getExpression(conditionExpression, nodeList, formula));
            }
            return expList;
        }
        return getExpression(conditionExpression, expressionList, formula);
    }

    private void checkAndSetTempVariableAssignmentNode(ConditionExpression conditionExpression, List<OriginalNode> nodeList, OriginalNode keyNode) {
        // A typed declaration has either two nodes (type, name) or at least four (type, name, "=",
        // value). One or three nodes are rejected, so "type x =" with no value fails.
        if (nodeList.size() != 2 && nodeList.size() < 4) {
            DataTypeEnum typeEnum = DataTypeEnum.getByAlias(keyNode.getNodeText());
            String keyAlias = typeEnum.getAlias();
            String msg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”语句必须满足格式：{2} “变量 = 表达式”。", "FormulaParseService_46",
                    "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, keyNode.getLineIndex() + 1,
                    keyNode.getStartColumnIndex() + 1, keyAlias));
        }
        OriginalNode node2 = nodeList.get(1);
        conditionExpression.setIsResult(Boolean.FALSE);
        // The variable name, not the type keyword, becomes the assignment target, and its text is
        // its unique key.
        node2.setKeyType(ExpressionNodeTypeEnum.ASS);
        node2.setUniqueKey(node2.getNodeText());
    }

    private void checkAndSetAssignmentNode(ConditionExpression conditionExpression, List<OriginalNode> nodeList, OriginalNode keyNode) {
        if (nodeList.size() < 3) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，赋值语句必须满足格式：“计算项目 = 表达式”。",
                    "FormulaParseService_53", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, keyNode.getLineIndex() + 1,
                    keyNode.getStartColumnIndex() + 1));
        }
        conditionExpression.setIsResult(Boolean.FALSE);
        // In a plain assignment the first node is the target item itself.
        keyNode.setKeyType(ExpressionNodeTypeEnum.ASS);
        keyNode.setUniqueKey(keyNode.getNodeText());
    }

    private void checkExitNode(List<OriginalNode> nodeList, OriginalNode keyNode) {
        // An exit keyword must be the only node of its statement.
        if (nodeList.size() > 1) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，“{1}”表达式代表所在公式块逻辑已结束，后面不能存在其他语句。", "FormulaParseService_56",
                    "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, keyNode.getLineIndex() + 1,
                    keyNode.getStartColumnIndex() + 1));
        }
        keyNode.setKeyType(ExpressionNodeTypeEnum.EXIT);
        keyNode.setUniqueKey(keyNode.getNodeText());
    }

    /**
     * Checks the "result = ..." form and returns only the right-hand side. The result keyword
     * becomes the RESULT operator and is registered on the formula. Callers must use the returned
     * list, not the one passed in.
     */
    @NotNull
    private List<OriginalNode> getResultExpressionNodes(ConditionExpression conditionExpression, FormulaInfo formula,
                                                        List<OriginalNode> nodeList, OriginalNode resultKeyNode) {
        if (nodeList.size() < 2) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式“{2}”不完整。", "FormulaParseService_47",
                    "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, resultKeyNode.getLineIndex() + 1,
                    resultKeyNode.getStartColumnIndex() + 1, resultKeyNode.getNodeText()));
        }
        // 检测结果表达式第二个关键字是否是赋值关键字
        OriginalNode node2 = nodeList.get(1);
        if (!OperatorEnum.EQUAL.getAlias().equals(node2.getNodeText())) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，结果表达语句“{2} {3}”不正确，请修改为“{4} =”。",
                    "FormulaParseService_48", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, node2.getLineIndex() + 1,
                    node2.getStartColumnIndex() + 1, resultKeyNode.getNodeText(),
                    node2.getNodeText(), FormulaKeyEnum.RESULT.getAlias()));
        }
        // 去除结果关键字以及赋值关键字
        nodeList = getNewExpressionList(nodeList);
        conditionExpression.setIsResult(Boolean.TRUE);
        resultKeyNode.setKeyType(ExpressionNodeTypeEnum.OPERATOR);
        resultKeyNode.setUniqueKey(OperatorEnum.RESULT.getName());
        formula.addOriginalKey(resultKeyNode);
        return nodeList;
    }

    /**
     * Splits a flat statement body into one node list per statement and appends them to
     * originalNodeList in source order. A new list starts at a result, export, nested-condition,
     * non-null data type, assignment or exit node. Every other node joins the list that is
     * currently open.
     */
    private void resealOriginalNodeList(FormulaInfo formula, OriginalNode conditionNode,
                                        List<OriginalNode> expressionList, List<List<OriginalNode>> originalNodeList) {
        List<OriginalNode> newOriginalNodes = null;
        int len = expressionList.size();
        boolean isExport = false;
        for (int index = 0; index < len; ) {
            OriginalNode node = expressionList.get(index);
            // Runs for every node before splitting, so each typed temporary variable is checked
            // and cached even when its type keyword is not the first node of the body.
            isDataTypeKeyAndAddTempVariableIntoCache(expressionList, index, node, formula);
            // 确保是结果、导出、条件嵌套、变量类型、赋值、退出关键字才添加一个新的list
            if (isResultKey(node.getNodeText()) || isExportKey(node.getNodeText()) || isChildConditionKey(node.getNodeText())
                    || FormulaUtils.isNotNullDataType(node.getNodeText())
                    || FormulaUtils.isAssignmentMeaning(formula, expressionList, index)
                    || FormulaUtils.isExit(node.getNodeText())
            ) {
                // Exception for export lists: a calculation item right after the export keyword or
                // a comma stays in the open export list. So "1,2,#A#,#B#,3,4" after export remains
                // one statement instead of splitting at each item.
                if ((FormulaUtils.isCalItem(formula, node.getNodeText()) || FormulaUtils.isCalCustomItem(formula, node.getNodeText()))) {

                    // index > 0 keeps the look-back at index - 1 in range.
                    if (isExport && index > 0) {
                        OriginalNode preNode = expressionList.get(index - 1);
                        if (isExportKey(preNode.getNodeText()) || ",".equals(preNode.getNodeText())) {
                            if (newOriginalNodes != null) {
                                //为了支持 将 1,2,#计算项目A#,#计算项目B#,3,4写法，增加了这一行将计算项目扔到上一轮的集合去
                                newOriginalNodes.add(node);
                                index++;
                                continue;
                            }
                        }
                    }
                }

                newOriginalNodes = new ArrayList<>(10);
                originalNodeList.add(newOriginalNodes);
                isExport = isExportKey(node.getNodeText());
            }
            // No statement has been opened yet, so the body begins with a node that cannot start
            // one.
            if (newOriginalNodes == null) {
                String msg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”后面必须是计算项目赋值语句或“{3}”或“{4}”语句或数据类型关键字或“{5}”语句或“{6}”语句。",
                        "FormulaParseService_49", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(msg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1,
                        conditionNode.getNodeText(), FormulaKeyEnum.RESULT.getAlias(), FormulaKeyEnum.IF.getAlias(), FormulaKeyEnum.NULL.getAlias(),
                        FormulaKeyEnum.EXPORT.getAlias()));
            } else {
                newOriginalNodes.add(node);
            }
            index++;
        }
    }

    private boolean isAssignmentKey(String nodeText) {
        return FormulaKeyEnum.ASSIGN.getAlias().equals(nodeText);
    }

    /**
     * Copies every node from the third on, e.g. [result, =, a, +, b] gives [a, +, b]. Two or fewer
     * nodes give an empty list, and the input list is left unchanged.
     */
    private List<OriginalNode> getNewExpressionList(List<OriginalNode> expressionList) {
        // 去除前两个节点（关键字及赋值符号）
        List<OriginalNode> newExpressionList = new ArrayList<>(expressionList.size());
        int index = 0;
        for (OriginalNode node : expressionList) {
            if (index == 0 || index == 1) {
                index++;
                continue;
            }
            newExpressionList.add(node);
        }
        return newExpressionList;
    }

    private boolean isResultKey(String nodeText) {
        return FormulaKeyEnum.RESULT.getAlias().equals(nodeText);
    }

    private boolean isExportKey(String nodeText) {
        return FormulaKeyEnum.EXPORT.getAlias().equals(nodeText);
    }

    private boolean isChildConditionKey(String nodeText) {
        // Text containing this marker stands for a nested condition block. Null or empty text
        // never matches.
        return HRStringUtils.isNotEmpty(nodeText) && nodeText.contains("CONDITION_EXP_PLACEHOLDER_");
    }

    private boolean isDataTypeKey(String nodeText) {
        return FormulaUtils.isDataType(nodeText);
    }

    /**
     * For a non-null data type keyword, the following node is taken as the variable name. A type
     * keyword as the last node is an error.
     */
    private void isDataTypeKeyAndAddTempVariableIntoCache(List<OriginalNode> nodes, int index, OriginalNode isDataTypeKeyNode, FormulaInfo formula) {
        if (FormulaUtils.isNotNullDataType(isDataTypeKeyNode.getNodeText())) {
            if (index + 1 == nodes.size()) {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，“{2}”类型后面需要加具体的变量名称和值。", "FormulaParseService_3",
                        "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg, isDataTypeKeyNode.getLineIndex() + 1,
                        isDataTypeKeyNode.getStartColumnIndex() + 1, isDataTypeKeyNode.getNodeText()
                ));
            }
            checkAssTempVariableDefineAndAddAssExpression(isDataTypeKeyNode, nodes.get(index + 1), formula);
        }
    }

    /**
     * Mutable scanning state over one node list: the position, counts of left and right
     * parentheses seen, the left-parenthesis nodes themselves and the sub-expressions built so
     * far.
     */
    private static class LoopIndex {
        int currIndex;
        int endIndex;
        int lPress = 0;
        int rPress = 0;
        int len;
        List<OriginalNode> nodes;
        boolean isDataGradeResult;
        String previousType;
        final List<Expression> subExpList;
        final List<OriginalNode> lParenthesesList = new ArrayList<>(10);
        String errorMsg;
        OriginalNode tempNode;

        /**
         * A null index leaves scanning at 0. len is fixed here, so later changes to the list do
         * not update it.
         */
        public LoopIndex(List<OriginalNode> nodes, Integer index) {
            this.nodes = nodes;
            this.subExpList = new ArrayList<>(nodes.size());
            this.len = nodes.size();
            if (Objects.nonNull(index)) {
                this.currIndex = index;
            }
        }

        public int getCurrIndex() {
            return currIndex;
        }

        public void setCurrIndex(int currIndex) {
            this.currIndex = currIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public void setEndIndex(int endIndex) {
            this.endIndex = endIndex;
        }

        public int getlPress() {
            return lPress;
        }

        public void setlPress(int lPress) {
            this.lPress = lPress;
        }

        public int getrPress() {
            return rPress;
        }

        public void setrPress(int rPress) {
            this.rPress = rPress;
        }

        public int getLen() {
            return len;
        }

        public List<OriginalNode> getNodes() {
            return nodes;
        }

        public boolean isDataGradeResult() {
            return isDataGradeResult;
        }

        public void setDataGradeResult(boolean dataGradeResult) {
            isDataGradeResult = dataGradeResult;
        }

        public String getPreviousType() {
            return previousType;
        }

        public void setPreviousType(String previousType) {
            this.previousType = previousType;
        }

        public List<Expression> getSubExpList() {
            return subExpList;
        }

        public List<OriginalNode> getlParenthesesList() {
            return lParenthesesList;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public OriginalNode getTempNode() {
            return tempNode;
        }

        public void setTempNode(OriginalNode tempNode) {
            this.tempNode = tempNode;
        }

        /**
         * Throws IndexOutOfBoundsException once currIndex reaches len.
         */
        public OriginalNode getOriginalNode() {
            return this.nodes.get(currIndex);
        }

        public void addExpressionInSubList(Expression expression) {
            subExpList.add(expression);
        }

        public void addIntoLeftParenthesesList(OriginalNode node) {
            lParenthesesList.add(node);
        }

        public void addLeftParenthesesIndex() {
            lPress += 1;
        }

        public void addRightParenthesesIndex() {
            rPress += 1;
        }

        public void addCurrentIndex() {
            ++currIndex;
        }

    }


}
