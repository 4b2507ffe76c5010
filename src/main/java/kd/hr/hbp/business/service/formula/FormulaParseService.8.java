package kd.hr.hbp.business.service.formula;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * Syntax checks on formula keyword structure. Every failure is raised as a KDBizException with a
 * localized message, and line and column are shown 1-based (index + 1).
 */
@SdkPublic
public class FormulaParseService {

    /**
     * Checks that an end keyword closes the right opener. It runs only for the last expression, or
     * when the current node is ENDIF or ENDWHILE. For any other index nothing is checked.
     */
    private void checkLastComplexConditionNode(List<ConditionExpression> conditionExpList, final int index, final OriginalNode condition) {
        // 标记条件是否为完整的那个条件结束关键字
        final boolean textEqualsEnd = HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDIF.getAlias())
                || HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDWHILE.getAlias());
        // 最后一个条件或者当前条件为结束关键字则进行校验
        if (index == conditionExpList.size() - 1 || textEqualsEnd) {
            // 为完整的条件结束关键字则找到上一个条件进行校验
            if(textEqualsEnd){
                ConditionExpression beforeTwoCondition = null;
                // loopCount is how many condition-typed expressions to step back from the end
                // keyword. It is normally two, so the second typed expression before the end
                // keyword becomes its partner. Each ELSE counted on the way raises the reach by
                // one. A later hit at the new reach replaces an earlier one.
                int loopCount = 2;
                // With fewer than two expressions before the end keyword, no partner is picked,
                // beforeTwoCondition stays null and no match check runs.
                if(index >= loopCount){
                    // 倒序迭代找出与当前结束关键字匹配的条件
                    int reIndex = 1;
                    while(reIndex <= loopCount && index - reIndex >= 0){
                        ConditionExpression conditionExpression = conditionExpList.get(index - reIndex);
                        // 只统计带条件类型的表达式
                        if (conditionExpression.getConditionEnum() != null) {
                            if (reIndex == loopCount) {
                                // 当前表达式是两个条件表达式之前的条件，将该条件赋值给校验对象
                                beforeTwoCondition = conditionExpression;
                            }
                            reIndex++;
                            // 遇到else表达式时再往前多找一个条件
                            if (conditionExpression.getConditionEnum() == ConditionEnum.ELSE) {
                                loopCount++;
                            }
                        }
                    }
                }
                if (beforeTwoCondition != null) {
                    // Passing true marks the current node as an end keyword. A partner that is not
                    // an opener is then reported as a surplus keyword rather than a missing end.
                    this.checkEndCondition(beforeTwoCondition, condition, true);
                }
            }else {
                // 最后一个条件表达式校验
                List<ConditionExpression> conditionExpressions = conditionExpList.stream().filter(exp -> Objects.nonNull(exp.getNode()))
                        .filter(exp -> ConditionEnum.IF == exp.getConditionEnum() || ConditionEnum.WHILE == exp.getConditionEnum()).collect(Collectors.toList());
                // Reached only for the last expression when it is not ENDIF or ENDWHILE. If no IF
                // or WHILE expression with a node exists, the formula may not end on this keyword.
                // Otherwise the last such opener is checked with false, so a missing end keyword
                // is reported.
                if (conditionExpressions.isEmpty()) {
                    String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，不能以“{2}”作为当前条件判断内容的最后一个关键字。", "FormulaParseService_37", "hrmp-hbp-business");
                    throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText()));
                }
                // LastConditionExp 为条件表达式中的最后一个if/while条件
                ConditionExpression LastConditionExp = conditionExpressions.get(conditionExpressions.size() - 1);
                // 对当前条件的结束关键字与最后一个if条件的关键字进行匹配校验
                this.checkEndCondition(LastConditionExp, condition, false);
            }
        }
    }

    /**
     * 对当前条件的结束关键字与上个if条件的关键字进行匹配校验
     * @param beforeCondition 当前条件之前的条件
     * @param currentCondition 当前条件
     * @param currentNodeTextEqualsEnd 当前条件是否为完结条件
     */
    private void checkEndCondition(ConditionExpression beforeCondition, OriginalNode currentCondition, boolean currentNodeTextEqualsEnd){
        // beforeExpCondition为上一个条件的第一个关键字
        OriginalNode beforeExpCondition = beforeCondition.getNode();

        // beforeCondition must carry a non-null node, since its text is read right away.
        boolean beforeNodeTextEqualsStart = HRStringUtils.equals(beforeExpCondition.getNodeText(), FormulaKeyEnum.IF.getAlias()) ||
                HRStringUtils.equals(beforeExpCondition.getNodeText(), FormulaKeyEnum.WHILE.getAlias()) ||
                HRStringUtils.equals(beforeExpCondition.getNodeText(), FormulaKeyEnum.ELSEIF.getAlias());

        // When closing with an end keyword, the partner must be IF, WHILE or ELSEIF. Any other
        // partner means the end keyword has nothing to close, so it is reported as surplus.
        if(currentNodeTextEqualsEnd && !beforeNodeTextEqualsStart){
            //第{0}行，第{1}列，出现多余的关键词“{2}”。
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，出现多余的关键词“{2}”。", "FormulaParseService_60", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg,
                    currentCondition.getLineIndex() + 1, currentCondition.getStartColumnIndex() + 1, currentCondition.getNodeText()));
        }else {
            String endNodeText = null;
            boolean isError = false;
            boolean beforeTextIsIfOrElseIf = HRStringUtils.equals(FormulaKeyEnum.IF.getAlias(), beforeExpCondition.getNodeText())
                    || HRStringUtils.equals(FormulaKeyEnum.ELSEIF.getAlias(), beforeExpCondition.getNodeText());
            // 当上一个条件以while开头 则结束关键字需要是endwhile，以if/elseif开头则结束关键字需要是endif
            if(HRStringUtils.equals(FormulaKeyEnum.WHILE.getAlias(), beforeExpCondition.getNodeText()) && !HRStringUtils.equals(currentCondition.getNodeText(), FormulaKeyEnum.ENDWHILE.getAlias())){
                endNodeText = FormulaKeyEnum.ENDWHILE.getAlias();
                isError = true;
            }else if (beforeTextIsIfOrElseIf && !HRStringUtils.equals(currentCondition.getNodeText(), FormulaKeyEnum.ENDIF.getAlias())){
                endNodeText = FormulaKeyEnum.ENDIF.getAlias();
                isError = true;
            }
            // No error when the opener and end keyword agree. There is also none when the partner
            // is not IF, ELSEIF or WHILE and the current node is not an end keyword.
            if(isError){
                // An end keyword of the wrong kind is reported as a mismatch that names the
                // expected one. For example, WHILE closed by ENDIF names ENDWHILE. Any other
                // current node means the opener was never closed.
                if(currentNodeTextEqualsEnd){
                    // 嵌套“{0}”语句，第{1}行，第{2}列，与“{0}”匹配的是“{3}”，而不是第{4}行，第{5}列的“{6}”。
                    String errorMsg = ResManager.loadKDString("嵌套“{0}”语句，第{1}行，第{2}列，与“{0}”匹配的是“{3}”，而不是第{4}行，第{5}列的“{6}”。", "FormulaParseService_61", "hrmp-hbp-business");
                    throw new KDBizException(MessageFormat.format(errorMsg,
                            beforeExpCondition.getNodeText(),
                            beforeExpCondition.getLineIndex() + 1,
                            beforeExpCondition.getStartColumnIndex() + 1,
                            endNodeText,
                            currentCondition.getLineIndex() + 1,
                            currentCondition.getStartColumnIndex() + 1,
                            currentCondition.getNodeText()
                    ));
                }else {
                    // 嵌套“{0}”语句，缺少“{1}”语句，第{2}行，第{3}列，“{0}”缺少与之匹配的“{1}”。
                    String errorMsg = ResManager.loadKDString("嵌套“{0}”语句，缺少“{1}”语句，第{2}行，第{3}列，“{0}”缺少与之匹配的“{1}”。", "FormulaParseService_59", "hrmp-hbp-business");
                    throw new KDBizException(MessageFormat.format(errorMsg,
                            beforeExpCondition.getNodeText(),
                            endNodeText,
                            beforeExpCondition.getLineIndex() + 1,
                            beforeExpCondition.getStartColumnIndex() + 1
                    ));
                }
            }
        }
    }

    /**
     * 公式每个条件校验，if，while开始的数量+1，endif，endwhile数量-1。
     * 开始和结束关键词是成对的，最后的值应为0。如果大于0说明缺少结束关键词，小于0说明结束关键词多余。
     * @param complex 当前的计数
     * @param condition 当前条件
     * @return 处理当前条件后的计数
     */
    private int handleComplex(int complex, OriginalNode condition) {
        // 条件以if或者while开始
        if (HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.IF.getAlias()) || HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.WHILE.getAlias())) {
            // Example: IF, IF, ENDIF leaves 1, which checkComplex reports as one missing end
            // keyword. ELSEIF, ELSE and THEN do not change the count.
            complex++;
        }
        // 条件为结束关键词
        if (HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDIF.getAlias()) || HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDWHILE.getAlias())) {
            complex--;
        }
        return complex;
    }

    /**
     * 校验条件的开始关键词是否以if或者while开始
     * @param firstConditionNode 首个条件
     */
    private void checkFirstConditionNode(OriginalNode firstConditionNode) {
        // 如果首个条件是空则不校验
        if (firstConditionNode == null) {
            // A formula without condition nodes skips this check.
            return;
        }
        // Only IF or WHILE may open the first condition. ELSEIF, ELSE, THEN or an end keyword here
        // throws.
        boolean nodeTextEquals = HRStringUtils.equals(firstConditionNode.getNodeText(), FormulaKeyEnum.IF.getAlias()) || HRStringUtils.equals(firstConditionNode.getNodeText(), FormulaKeyEnum.WHILE.getAlias());
        if (!nodeTextEquals) {
            // 公式的第一个条件表达式关键词只能以“if”、“while”开始。
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，公式的第一个条件表达式关键词只能以“{2}”或“{3}”开始。", "FormulaParseService_51", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, firstConditionNode.getLineIndex() + 1, firstConditionNode.getStartColumnIndex() + 1, FormulaKeyEnum.IF.getAlias(), FormulaKeyEnum.WHILE.getAlias()));
        }
    }

    private void checkComplex(int complex) {
        if (complex != 0) {
            // 该公式的结束关键字缺少了{0}个,请检查。
            // 该公式的结束关键字多余了{0}个,请检查。
            String errorMsg;
            if (complex > 0) {
                errorMsg = ResManager.loadKDString("该公式的结束关键字缺少了{0}个,请检查。", "FormulaParseService_38", "hrmp-hbp-business");
            } else {
                errorMsg = ResManager.loadKDString("该公式的结束关键字多余了{0}个,请检查。", "FormulaParseService_39", "hrmp-hbp-business");
            }
            // The sign picks the message and the magnitude fills it. For example, -2 reports two
            // surplus end keywords.
            throw new KDBizException(MessageFormat.format(errorMsg, Math.abs(complex)));
        }
    }

    /**
     * Returns true only when the list holds exactly one expression and index is 0; otherwise it
     * returns false. In both cases the statement must start with a calculation item, custom item,
     * result, data type or export keyword, or it throws. expressions must be non-empty, since its
     * first node is read before anything else.
     */
    private boolean checkFirstLine(FormulaInfo formula, List<ConditionExpression> conditionExpList, int index, List<OriginalNode> expressions) {
        final OriginalNode firstNode = expressions.get(0);
        final String nodeText = firstNode.getNodeText();
        // 第一行的第一个条件可以不为if开始的，可以是（result等关键词，数据类型，计算项）
        if (conditionExpList.size() == 1 && index == 0) {
            // 第一条语句可以是计算项、计算项别名、数据类型 或 result相关关键词作为开头，如果不是其中任一开头则报错
            if (FormulaUtils.isCalItem(formula, nodeText) || FormulaUtils.isCalCustomItem(formula, nodeText) || isResultKey(nodeText) || isDataTypeKey(nodeText) || isExportKey(nodeText)) {
                // 该语句为第一条语句，符合规则
                return true;
            } else {
                // 公式只能以“result”、“export”、计算项目或者数据类型关键字开始,当前以“TEST”开始。
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，公式只能以“{2}”、“{4}”、计算项目或者数据类型关键字开始,当前以“{3}”开始。", "FormulaParseService_40", "hrmp-hbp-business");
                // The first statement is always reported at line 1, column 1, not at the node's
                // own position.
                throw new KDBizException(MessageFormat.format(errorMsg, 1, 1, FormulaKeyEnum.RESULT.getAlias(), nodeText, FormulaKeyEnum.EXPORT.getAlias()));
            }
        }
        // 当前语句须以计算项、计算项别名、数据类型 或 result相关关键词作为开头，如果不是其中任一开头则报错
        if ((FormulaUtils.isCalItem(formula, nodeText) || FormulaUtils.isCalCustomItem(formula, nodeText) || isResultKey(nodeText) || isDataTypeKey(nodeText) || isExportKey(nodeText))) {
            // 该语句不是第一条语句
            return false;
        } else {
            // 条件表达式后面只能以“result”、“export”、计算项目或者数据类型关键字开始,当前以“error”开始。
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，条件表达式后面只能以“{2}”、“{4}”、计算项目或者数据类型关键字开始,当前以“{3}”开始。", "FormulaParseService_41", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, firstNode.getLineIndex() + 1, firstNode.getStartColumnIndex() + 1, FormulaKeyEnum.RESULT.getAlias(), nodeText, FormulaKeyEnum.EXPORT.getAlias()));
        }
    }

    /* ————————————————————————————————————————————————公式校验相关方法————————————————————————————————————————————————————————————————*/

    /**
     * 校验前一个条件关键字与当前条件关键字是否匹配，不匹配则抛出异常。
     * @param previousNode 当前节点前面的节点
     * @param condition 当前节点
     * @return 当前节点
     * @throws KDBizException 前后关键字不匹配
     */
    private OriginalNode checkConditionIsMatch(OriginalNode previousNode, OriginalNode condition) throws KDBizException {
        // 校验判断当前节点和前一个节点是否都不为空，前后节点为空说明是开头，不做以下检验
        if (Objects.isNull(previousNode) || Objects.isNull(condition)) {
            // A null on either side means there is no pair yet, as at the start of the formula. In
            // every path that does not throw, the current node is returned unchanged.
            return condition;
        }
        // condition 是 OriginalNode 类型，判断 previousNode 和 condition 之间的条件是否合理，不合理则报错
        FormulaKeyEnum previousKeyEnum = FormulaKeyEnum.getByAlias(previousNode.getNodeText());
        FormulaKeyEnum currentKeyEnum = FormulaKeyEnum.getByAlias(condition.getNodeText());
        // 前后节点不是关键字，说明不需要进行条件是否匹配的校验
        if (Objects.isNull(previousKeyEnum) || Objects.isNull(currentKeyEnum)) {
            // getByAlias gives null for text that is not a keyword, so pairs involving operands or
            // items are not checked.
            return condition;
        }
        // 第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”。
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.IF, currentKeyEnum, true, FormulaKeyEnum.THEN)) {
            // Each rule below is keyed on the preceding keyword. A true result from
            // checkAroundConditionKey means the follower breaks that rule, and the first broken
            // rule throws.
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”。", "FormulaParseService_42", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.THEN.getAlias()));
        }
        // 第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字可以是“{6}”、“{7}”、“{8}”、“{9}”。
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.THEN, currentKeyEnum, false, FormulaKeyEnum.THEN)) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字可以是“{6}”、“{7}”、“{8}”、“{9}”。", "FormulaParseService_43", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.ELSEIF.getAlias(), FormulaKeyEnum.ELSE.getAlias(), FormulaKeyEnum.ENDIF.getAlias(), FormulaKeyEnum.IF.getAlias()));
        }
        // 第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”。
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.ELSEIF, currentKeyEnum, true, FormulaKeyEnum.THEN)) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”。", "FormulaParseService_42", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.THEN.getAlias()));
        }
        // 第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”，或是“{7}”，或者为空。
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.ENDIF, currentKeyEnum, true, FormulaKeyEnum.IF, FormulaKeyEnum.ENDIF, FormulaKeyEnum.WHILE, FormulaKeyEnum.ENDWHILE)) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”，或是“{7}”，或者为空。", "FormulaParseService_44", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.IF.getAlias(), FormulaKeyEnum.ENDIF.getAlias()));
        }
        // 第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”。
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.WHILE, currentKeyEnum, true, FormulaKeyEnum.THEN)) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字必须是“{6}”。", "FormulaParseService_42", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.THEN.getAlias()));
        }
        // 第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字可以是“{6}”、“{7}”。
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.ELSE, currentKeyEnum, true, FormulaKeyEnum.ENDIF, FormulaKeyEnum.IF, FormulaKeyEnum.WHILE)) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是“{2}”；第{3}行，第{4}列的“{5}”后面的条件关键字可以是“{6}”、“{7}”。", "FormulaParseService_52", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.ENDIF.getAlias(), FormulaKeyEnum.IF.getAlias()));
        }
        return condition;
    }

}
