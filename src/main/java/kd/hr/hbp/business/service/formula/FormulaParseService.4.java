package kd.hr.hbp.business.service.formula;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeResultExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.FunExpression;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemParamsEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.InvokeMethodEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * Turns the flat list of formula nodes into expression objects, checking the syntax around
 * functions, data grades, array indexes and method calls. Errors are raised as KDBizException with
 * a 1-based line and column.
 */
@SdkPublic
public class FormulaParseService
{

    /**
     * 是否为特殊运算符
     * @param firstNode
     * @return
     */
    private boolean isSpecialOperator(OriginalNode firstNode) {
        // Matches on node text only, against the comparison operators and the left parenthesis.
        // The right parenthesis and arithmetic operators are not matched.
        return HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.EQUAL.getAlias())
                || HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.UNEQUAL.getAlias())
                || HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.GT.getAlias())
                || HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.LT.getAlias())
                || HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.GTOREQUAL.getAlias())
                || HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.LTOREQUAL.getAlias())
                || HRStringUtils.equals(firstNode.getNodeText(), OperatorEnum.LPARENTHESES.getAlias());
    }


    /**
     * 检查相邻的节点是否相同类型
     * @param beforeExpressType
     * @param nowExpressType
     * @param nowNode
     */
    private String checkIsSameExpressType(String beforeExpressType, String nowExpressType, OriginalNode nowNode) throws KDBizException {
        // A null previous type means this is the first node, so nothing can clash with it yet.
        if(beforeExpressType == null){
            return nowExpressType;
        }
        // Two adjacent nodes of the same type are rejected, such as two items or two numbers in a
        // row. The only exception is when both are operators. The returned type becomes the
        // previous type for the next call.
        if(HRStringUtils.equals(beforeExpressType,nowExpressType) && !HRStringUtils.equals("operatorType", beforeExpressType) ){
            String format = ResManager.loadKDString("第{0}行，第{1}列，关键字“{2}”维护不正确，项目、函数、字符串、数字等关键字不能连续出现，中间必须有运算符号、条件关键字。","FormulaParseService_13","hrmp-hbp-business");
            // Node indexes are zero-based, so 1 is added to show 1-based positions to the user.
            throw new KDBizException(MessageFormat.format(format,nowNode.getLineIndex()+1,nowNode.getStartColumnIndex()+1,nowNode.getNodeText()));
        }
        return nowExpressType;
    }

    /**
     * 检查数组索引符的前一个节点是否符合条件
     * @param expression
     * @param nowNode
     * @throws KDBizException
     */
    private void checkArrayIndexPreviousExpression(Expression expression, OriginalNode nowNode) throws KDBizException {
        // A null or non-AssExpression previous expression also fails here, so an index at the very
        // start of a formula is rejected.
        boolean beforeIsArray =
                (expression instanceof AssExpression) && DataTypeEnum.isArrayType(((AssExpression) expression).getDataType());
        if (!beforeIsArray) {
            String format = ResManager.loadKDString("第{0}行，第{1}列，数组索引“{2}”维护不正确，数组索引前一个节点必须是数组类型的节点。","FormulaParseService_14","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,nowNode.getLineIndex()+1,nowNode.getStartColumnIndex()+1,nowNode.getNodeText()));
        }
    }

    /**
     * 检查调用方法的前一个节点是否符合条件
     * @param expression
     * @param nowNode
     * @param invokeMethodEnum
     * @throws KDBizException
     */
    private void checkInvokeMethodPreviousExpression(Expression expression, OriginalNode nowNode, InvokeMethodEnum invokeMethodEnum) throws KDBizException {
        // The previous node's data type must be one of the types the method declares it can be
        // invoked on.
        boolean beforeIsArray = (expression instanceof AssExpression)
                && invokeMethodEnum.getInvokeDataType().contains(((AssExpression) expression).getDataType());
        if (!beforeIsArray) {
            String format = ResManager.loadKDString("第{0}行，第{1}列，调用方法“{2}”维护不正确，该方法前一个节点不支持该类型的变量或节点。","FormulaParseService_15","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,nowNode.getLineIndex()+1,nowNode.getStartColumnIndex()+1,nowNode.getNodeText()));
        }
    }

    /**
     * 获取函数关联的表达式
     *
     * @param expression
     * @param nodeList
     * @param nowIndex
     * @param formula
     * @return
     * @throws KDBizException
     */
    private int getFunctionExpression(FunExpression expression, List<OriginalNode> nodeList, int nowIndex, FormulaInfo formula) throws KDBizException {
        // nowIndex points at the function name; the next node must be the left parenthesis. For f
        // ( a , b ) at indexes 3 to 8, the parameters a and b are parsed from 5 and 7, and 8 is
        // returned.
        OriginalNode tempNode = nodeList.get(nowIndex);
        nowIndex = nowIndex + 1;
        if(nowIndex >= nodeList.size()){
            String format = ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”缺少括号。","FormulaParseService_18","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,tempNode.getLineIndex()+1,tempNode.getStartColumnIndex()+1,tempNode.getNodeText()));
        }
        OriginalNode firstNode = nodeList.get(nowIndex);
        int endIndex = nowIndex;
        if (!firstNode.getNodeText().equals(OperatorEnum.LPARENTHESES.getAlias())) {
            String format = ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”缺少括号。","FormulaParseService_18","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,firstNode.getLineIndex()+1,firstNode.getStartColumnIndex()+1,tempNode.getNodeText()));
        }
        // Each pass of the loop starts a parameter either right after "(" or right after a comma.
        // k = endIndex + 1 then lands on the next comma or ")". Any other token is a wrong
        // parameter.
        int k = nowIndex+1;
        int size = nodeList.size();
        while (k < size) {
            OriginalNode innerNode = nodeList.get(k);
            // An immediate ")" leaves zero parameters. The count check below decides whether that
            // is allowed.
            if (innerNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                break;
            }
            if (innerNode.getNodeText().equals(OperatorEnum.COMMA.getAlias())) {
                Map<String, Object> tempResultMap = getParamExp(nodeList, k + 1, formula, tempNode,CalItemParamsEnum.FUNCTION);
                expression.addParameter((Expression) tempResultMap.get("expression"));
                endIndex = (int) tempResultMap.get("endIndex");
                k = endIndex + 1;
                continue;
            }
            if (k == nowIndex+1) {
                Map<String, Object> tempResultMap = getParamExp(nodeList, k, formula, tempNode,CalItemParamsEnum.FUNCTION);
                expression.addParameter((Expression) tempResultMap.get("expression"));
                endIndex = (int) tempResultMap.get("endIndex");
                k = endIndex + 1;
                continue;
            }
            String format = ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”存在错误的参数“{3}”。","FormulaParseService_16","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,tempNode.getLineIndex()+1,tempNode.getStartColumnIndex()+1,tempNode.getNodeText(),innerNode.getNodeText()));
        }
        // Reaching this point with k < size means the loop stopped on ")". Running off the end of
        // the list means the parenthesis was never closed.
        if (k < size) {
            OriginalNode tempEndNode = nodeList.get(k);
            if (!tempEndNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                String format = ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”缺失右括号。","FormulaParseService_17","hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(format,tempNode.getLineIndex()+1,tempNode.getStartColumnIndex()+1,tempNode.getNodeText()));
            }
            endIndex = k;
        } else {
            String format = ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”缺失右括号。","FormulaParseService_17","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,tempNode.getLineIndex()+1,tempNode.getStartColumnIndex()+1,tempNode.getNodeText()));
        }
        // The parameter count is checked only after the whole argument list has been parsed.
        checkFuncParams(expression, formula);
        // Returns the index of the closing ")", so the caller resumes after it.
        return endIndex;
    }

    /**
     * 获取数据分级关联的表达式
     *
     * @param expression
     * @param nodeList
     * @param nowIndex
     * @param formula
     * @return
     * @throws KDBizException
     */
    private int getDataGradeExpression(DataGradeExpression expression, List<OriginalNode> nodeList, int nowIndex, FormulaInfo formula)
            throws KDBizException {
        // Same scanning rules as getFunctionExpression, but parameters go through
        // addParamsExpAndGetEndIndex so that a result expression can be separated out.
        OriginalNode tempNode = nodeList.get(nowIndex);
        nowIndex = nowIndex + 1;
        if(nowIndex >= nodeList.size()){
            String format = ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”缺少括号。","FormulaParseService_21","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,tempNode.getLineIndex()+1,tempNode.getStartColumnIndex()+1,tempNode.getNodeText()));
        }
        OriginalNode firstNode = nodeList.get(nowIndex);
        int endIndex = nowIndex;
        if (!firstNode.getNodeText().equals(OperatorEnum.LPARENTHESES.getAlias())) {
            String format = ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”缺少括号。","FormulaParseService_21","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,firstNode.getLineIndex()+1,firstNode.getStartColumnIndex()+1,tempNode.getNodeText()));
        }
        int k = nowIndex+1;
        int size = nodeList.size();
        while (k < size) {
            OriginalNode innerNode = nodeList.get(k);
            if (innerNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                break;
            }
            //如果逗号
            if (innerNode.getNodeText().equals(OperatorEnum.COMMA.getAlias())) {
                endIndex = addParamsExpAndGetEndIndex(expression, nodeList, formula, tempNode, k + 1);
                k = endIndex + 1;
                continue;
            }
            if (k == nowIndex+1) {
                endIndex = addParamsExpAndGetEndIndex(expression, nodeList, formula, tempNode, k);
                k = endIndex + 1;
                continue;
            }
            String format = ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”存在错误的参数“{3}”。","FormulaParseService_19","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,tempNode.getLineIndex()+1,tempNode.getStartColumnIndex()+1,tempNode.getNodeText(),innerNode.getNodeText()));
        }
        if (k < size) {
            OriginalNode tempEndNode = nodeList.get(k);
            if (!tempEndNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                String format = ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”缺失右括号。","FormulaParseService_20","hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(format,tempNode.getLineIndex()+1,tempNode.getStartColumnIndex()+1,tempNode.getNodeText()));
            }
            endIndex = k;
        } else {
            String format = ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”缺失右括号。","FormulaParseService_20","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,tempNode.getLineIndex()+1,tempNode.getStartColumnIndex()+1,tempNode.getNodeText()));
        }
        checkDataGradeParams(expression, formula);
        return endIndex;
    }

    /**
     * Parses one data grade parameter starting at k and returns the index of its last node.
     */
    private int addParamsExpAndGetEndIndex(DataGradeExpression expression, List<OriginalNode> nodeList,
                                             FormulaInfo formula, OriginalNode tempNode, int k) {
        Map<String, Object> tempResultMap = getParamExp(nodeList, k, formula, tempNode,CalItemParamsEnum.DATA_GRADE);
        // Boolean.TRUE.equals treats a missing flag as false. A result expression is stored
        // separately and is not added to the parameter list, so the count check does not include
        // it.
        if (Boolean.TRUE.equals(tempResultMap.get("dataGradeResult"))) {
            expression.setResultExpression((DataGradeResultExpression) tempResultMap.get("expression"));
        } else {
            expression.addParameter((Expression) tempResultMap.get("expression"));
        }
        return (int) tempResultMap.get("endIndex");
    }

    /**
     * 检查函数参数是否正确
     * @param expression
     * @param formula
     * @throws KDBizException
     */
    private void checkFuncParams(FunExpression expression, FormulaInfo formula) throws KDBizException {
        OriginalNode tempNode = expression.getNode();
        List<Expression> parameter = expression.getParameter();
        Map<String, FunctionItem> fcMap = formula.getFcMap();
        // The function is looked up by its node text. The FunctionItem must exist in the formula's
        // function map.
        FunctionItem functionItem = fcMap.get(tempNode.getNodeText());
        List<ParamItem> params = functionItem.getParams();
        // Counts must match exactly; there are no optional parameters.
        if(parameter.size() != params.size()){
            String format = ResManager.loadKDString("第{0}行，第{1}列，函数“{2}”的参数有{3}个，维护了{4}个，不正确。","FormulaParseService_22","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,tempNode.getLineIndex()+1,tempNode.getStartColumnIndex() + 1,tempNode.getNodeText(),params.size(),parameter.size()));
        }
    }

    /**
     * 检查数据分级参数是否正确
     * @param expression
     * @param formula
     * @throws KDBizException
     */
    private void checkDataGradeParams(DataGradeExpression expression, FormulaInfo formula) throws KDBizException {
        OriginalNode dataGradeNode = expression.getNode();
        List<Expression> parameter = expression.getParameter();
        // The data grade is looked up by node text; the map value is cast to DataGradeItem.
        DataGradeItem dataGradeItem = (DataGradeItem) formula.getDataGradeMap().get(dataGradeNode.getNodeText());
        List<ParamItem> params = dataGradeItem.getDataGradeParams();
        // Only ordinary parameters are compared here; the result expression set by
        // addParamsExpAndGetEndIndex is not counted.
        if(parameter.size() != params.size()){
            String format = ResManager.loadKDString("第{0}行，第{1}列，数据分级“{2}”的参数有{3}个，维护了{4}个，不正确。","FormulaParseService_23","hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(format,dataGradeNode.getLineIndex()+1,dataGradeNode.getStartColumnIndex() + 1,dataGradeNode.getNodeText(),params.size(),parameter.size()));
        }
    }


}
