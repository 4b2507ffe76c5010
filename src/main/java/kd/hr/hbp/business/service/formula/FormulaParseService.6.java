package kd.hr.hbp.business.service.formula;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FormulaParseService {

    /**
     * Rejects two neighbouring parameter tokens of the same type, so two operands or two operators
     * in a row fail. An empty prevType means this is the first token and is always accepted.
     */
    private String checkParamsExpressionType(String prevType, String curType, OriginalNode curNode, OriginalNode complexNode) throws KDBizException {
        if (HRStringUtils.isEmpty(prevType)) {
            return curType;
        }
        if (HRStringUtils.equals(prevType, curType)) {
            String errorMsg = HRStringUtils.equals(curType, "otherType")
                    ? ResManager.loadKDString("第{0}行，第{1}列，“{2}”的参数“{3}”维护不正确，项目、函数、字符串、数字等关键字不能连续出现。", "FormulaParseService_28", "hrmp-hbp-business",
                            new Object[0])
                    : ResManager.loadKDString("第{0}行，第{1}列，“{2}”的运算符号“{3}”维护不正确，运算符号关键字不能连续出现。", "FormulaParseService_29", "hrmp-hbp-business", new Object[0]);
            // Line and column are stored zero-based and reported one-based.
            throw new KDBizException(MessageFormat.format(errorMsg, complexNode.getLineIndex() + 1, complexNode.getStartColumnIndex() + 1, complexNode.getNodeText(), curNode.getNodeText()));
        }
        return curType;
    }

    private void parse(FormulaInfo formula) throws KDBizException {
        // A null formula is ignored without error, while a formula with no parsed nodes is
        // rejected.
        if (Objects.isNull(formula)) {
            return;
        }
        FormulaSplitHelper formulaSplitHelper = new FormulaSplitHelper();

        // 读取原始节点
        List<OriginalNode> originalNodes = formulaSplitHelper.getOriginalNodes(formula.getOriginalCode(), formula.getItemCategorySet());
        if (originalNodes == null || originalNodes.size() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("没有配置有效的公式内容。", "FormulaParseService_30", "hrmp-hbp-business", new Object[0]));
        }
        // All nodes, including annotations, are kept on the formula. Only non-annotation nodes go
        // on to parsing.
        formula.setOriginalNodes(originalNodes);
        // 过滤出有效节点
        List<OriginalNode> codeNodes =
                originalNodes.stream().filter(p -> !p.isAnnotation()).collect(
                        Collectors.toList());

        // 解析条件表达式和普通表达式
        List<ConditionExpression> conditionExpList = getConditionExpressionList(codeNodes, true);
        // 验证公式语句是否符合规则
        checkCondition(formula, conditionExpList);

        // 组装条件表达式和普通表达式，生成可执行表达式
        parseAndBuildExecuteExp(formula, conditionExpList);
    }

    private void parseAndBuildExecuteExp(FormulaInfo formula, List<ConditionExpression> expList) throws KDBizException {
        ResultItem item = formula.getResultItem();
        StringBuilder defineCode = new StringBuilder();// 定义需要赋值的项目
        StringBuilder resultCode =
                new StringBuilder();
        Map<String, CalItem> customCalItemMap = new HashMap<>(16);
        DataTypeEnum type = item.getDataType();
        String typeStr = getDefineType(type);
        String itemUniqueCode = item.getUniqueCode();
        // The variable name comes from the item's unique code before any prorate swap, e.g.
        // "a.b-c" becomes "a_b_c".
        String resultItemName = itemUniqueCode.replace('.', '_').replace(
                '-', '_');// 对uniqueCode中的‘.’和‘-’替换为‘_’，作为变量名
        // 获取结果集项目Code，如果是分摊公式结果集Code为公式ID
        if (formula.isProrateItemFormula()) {
            // For a prorate formula, sections, results and logs are keyed by the formula id, while
            // the variable keeps the item-based name.
            itemUniqueCode = formula.getId();
        }
        String formulaIdLiteral = toJavaStringContent(formula.getId());
        String formulaNameLiteral = toJavaStringContent(formula.getName());
        String itemUniqueCodeLiteral = toJavaStringContent(itemUniqueCode);
        defineCode.append(String.format(Locale.ROOT, "String formulaName = \"%s\";",
                formulaNameLiteral)).append('\n');
        defineCode.append("String params = null;").append('\n');
        defineCode.append("if (isOpenLog()) {").append('\n');
        defineCode.append("    params = SerializationUtils.toJsonString(this.params);").append('\n');
        defineCode.append("}").append('\n');
        defineCode.append("try {").append('\n');
        defineCode.append(String.format(Locale.ROOT, typeStr, resultItemName)).append('\n');
        // while_index is declared once, outside the section loop. It is never reset, so the loop
        // limit counts iterations across all sections and all while loops together.
        defineCode.append("    int while_index = 0;").append('\n');
        resultCode.append(String.format(Locale.ROOT, "    List itemSectionList =  getItemSectionList(\"%s\");",
                itemUniqueCodeLiteral)).append('\n');
        resultCode.append("    String sectionKey = null;").append('\n');
        resultCode.append("    for(int for_index = 0; for_index < itemSectionList.size(); for_index++) {").append('\n');
        resultCode.append("        sectionKey = (String)itemSectionList.get(for_index);").append('\n');
        resultCode.append("        setCurrentSectionKey(sectionKey);").append('\n');
        resultCode.append("        boolean isExit = false;").append('\n');
        StringBuilder formulaCode = new StringBuilder();
        ConditionEnum preConditionEnum = null;
        // Statement code is generated into its own buffer first. It is appended only after the cal
        // item assignments, so those values are set before the formula body runs.
        for (ConditionExpression conditionExpression : expList) {
            getResultExpression(formula, item, formulaCode, customCalItemMap, resultItemName,
                    conditionExpression, false, preConditionEnum);
            preConditionEnum = conditionExpression.getConditionEnum();
        }
        // 算薪数据项目赋值代码
        getCalItemCodeStr(formula, defineCode, resultCode);
        resultCode.append(formulaCode);
        // The result count is read only after every expression has been generated.
        validatorResultExp(formula.getResultCount());
        resultCode.append('\n');
        // 自定义数据项目赋值代码
        getCustomItemCodeStr(formula, defineCode);
        // 临时变量定义代码
        getTempVariableCodeStr(formula, defineCode);

        resultCode.append("        if(while_index > getLoopLimit()) {").append('\n');
        resultCode.append("            throwLoopException();").append('\n');
        resultCode.append("        }").append('\n');
        // 给全局生效的自定义算薪项目拼接生效代码
        setCalCustomValueGlobalEffect(resultCode, customCalItemMap);
        // 设置被赋值的算薪项目可以立即生效
        setCalItemValueChangeEffect(formula, resultCode);
        // 结果明细记录
        setOutputAddResultCalItem(formula, resultCode);
        // Inside the section loop, so one result value is added per section. The totals are summed
        // once, after the loop closes.
        resultCode.append(String.format(Locale.ROOT,
                "        addResultValue(\"%s\",%s,sectionKey);\n", itemUniqueCodeLiteral, resultItemName));
        resultCode.append("    }\n");
        // 结果合计值记录
        setOutputSumResultCalItem(formula, resultCode);
        resultCode.append(
                String.format(Locale.ROOT, "    sumItemResultValue(\"%s\");",
                        itemUniqueCodeLiteral)).append('\n');
        // 自定义计算项明细记录
        setOutputCustomCalItem(formula, resultCode);
        resultCode.append("            if (isOpenLog()) {").append('\n');
        resultCode.append(String.format(Locale.ROOT,
                "             logResult(new FormulaLog(\"%s\", \"%s\", params, "
                        + "SerializationUtils.toJsonString(this.resultMap), null));}",
                formulaIdLiteral, formulaNameLiteral)).append('\n');
        // Closes the try opened in defineCode. Failures are logged when logging is on, then
        // rethrown with the formula id and name as the error code.
        resultCode.append("} catch (Exception e) {").append('\n');
        resultCode.append("            if (isOpenLog()) {").append('\n');
        resultCode.append(String.format(Locale.ROOT,
                "             logResult(new FormulaLog(\"%s\", \"%s\", params,"
                        + "null, e.getMessage(), e));}",
                formulaIdLiteral, formulaNameLiteral)).append('\n');
        resultCode.append(String.format(Locale.ROOT,
                "throw new KDBizException(e, new ErrorCode(\"%s\", \"%s\"), null);",
                formulaIdLiteral, formulaNameLiteral)).append('\n');
        resultCode.append("}\n");
        defineCode.append(resultCode);
        formula.setExecuteCode(defineCode.toString());
    }

    private void getResultExpression(FormulaInfo formula, ResultItem item, StringBuilder resultCode,
                                     Map<String, CalItem> customCalItemMap, String resultItemName, ConditionExpression conditionExpression, boolean isRecursion,
                                     ConditionEnum preConditionEnum) {
        StringBuilder codeStr;
        OriginalNode conditionNode = conditionExpression.getNode();
        ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
        if (conditionNode != null) {
            conditionNode.setKeyType(ExpressionNodeTypeEnum.CONDITION);
            formula.addOriginalKey(conditionNode);
            // END_IF, END_WHILE不生成java代码
            if (conditionEnum == ConditionEnum.ENDIF) {
                conditionNode.setUniqueKey(ConditionEnum.ENDIF.getName());
                return;
            }
            if (ConditionEnum.END_WHILE == conditionEnum) {
                conditionNode.setUniqueKey(ConditionEnum.END_WHILE.getName());
                return;
            }
        }
        // 转换表达式
        List<Expression> expressions = transferExp(conditionExpression, formula);
        codeStr = new StringBuilder();
        boolean conditionEnumEquals = ConditionEnum.ELSE == conditionEnum || ConditionEnum.THEN == conditionEnum;
        // 递归生成的子语句，除ELSE、THEN外先补分号
        if (isRecursion && !conditionEnumEquals) {
            resultCode.append(';');
        }
        // Tracks the previous sibling's condition, so a nested THEN can tell whether it closes a
        // WHILE.
        ConditionEnum preChildConditionEnum = preConditionEnum;
        for (Expression expression : expressions) {
            if (expression instanceof ConditionExpression) {
                // 递归生成子代码段
                getResultExpression(formula, item, codeStr, customCalItemMap, resultItemName,
                        (ConditionExpression) expression, true, preChildConditionEnum);
                preChildConditionEnum = ((ConditionExpression) expression).getConditionEnum();
                continue;
            }
            getResultJavaCode(formula, item, customCalItemMap, resultItemName, conditionNode,
                    conditionEnum, codeStr, expression);
        }
        replaceJAVACode(resultCode, preConditionEnum, conditionNode, conditionEnum, codeStr);
    }

    private void replaceJAVACode(StringBuilder resultCode, ConditionEnum preConditionEnum,
                                 OriginalNode conditionNode, ConditionEnum conditionEnum, StringBuilder codeStr) {
        // 非条件语句
        if (null == conditionEnum && codeStr.length() > 0) {
            resultCode.append(String.format(Locale.ROOT, "\t    %s;\n", codeStr));
            return;
        }
        if (null == conditionNode) {
            return;
        }
        // 普通非条件语句处理完毕，开始处理带有条件的 if/while等
        String semicolon = ";";
        // A nested block that already ends in "}\n" needs no trailing semicolon, so the ELSE and
        // THEN wrappers leave it off.
        if (codeStr.length() >= 2 && "}\n".equals(codeStr.substring(codeStr.length() - 2, codeStr.length()))) {
            semicolon = "";
        }
        if (conditionEnum == ConditionEnum.IF) {
            resultCode.append(String.format(Locale.ROOT, "\n    if(%s)", codeStr));
            conditionNode.setUniqueKey(ConditionEnum.IF.getName());
        } else if (ConditionEnum.WHILE == conditionEnum) {
            // Every generated while also stops once while_index passes getLoopLimit(). The check
            // after each section then turns that overrun into throwLoopException().
            codeStr.append(" && while_index <= getLoopLimit()");
            resultCode.append(String.format(Locale.ROOT, "\n    while(%s)", codeStr));
            conditionNode.setUniqueKey(ConditionEnum.WHILE.getName());
        } else if (conditionEnum == ConditionEnum.ELSEIF) {
            // The ';' is removed before the '\n' so that "else if" is joined straight onto the
            // previous closing brace.
            deleteLastChar(';', resultCode);
            deleteLastChar('\n', resultCode);
            resultCode.append(String.format(Locale.ROOT, "    else if(%s)", codeStr));
            conditionNode.setUniqueKey(ConditionEnum.ELSEIF.getName());
        } else if (conditionEnum == ConditionEnum.ELSE) {
            deleteLastChar('\n', resultCode);
            resultCode.append(String.format(Locale.ROOT, "    else{\n\t    %s%s\n    }", codeStr,
                    semicolon)).append('\n');
            conditionNode.setUniqueKey(ConditionEnum.ELSE.getName());
        } else if (conditionEnum == ConditionEnum.THEN) {
            String whileIndex = "";
            // Only a THEN directly after a WHILE counts iterations and honours isExit. A THEN
            // after IF or ELSEIF gets a plain block.
            if (ConditionEnum.WHILE == preConditionEnum) {
                whileIndex = "while_index ++;\n\t";
            }
            resultCode.append(String.format(Locale.ROOT, "{\n\t    %s%s%s\n    }", whileIndex,
                    codeStr, semicolon)).append('\n');
            if (ConditionEnum.WHILE == preConditionEnum) {
                resultCode.append("    if (isExit) {\n");
                resultCode.append("        break;\n");
                resultCode.append("    }\n");
            }
            conditionNode.setUniqueKey(ConditionEnum.THEN.getName());
        }
    }

    /**
     * Escapes a value so it can sit between double quotes in the generated source. Other control
     * characters become three-digit octal escapes, e.g. char 1 becomes \001. A null input returns
     * null, which String.format then prints as the text "null".
     */
    private static String toJavaStringContent(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c < 0x20) {
                sb.append(String.format(Locale.ROOT, "\\%03o", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Removes ch only if it is the last character. resultCode must not be empty, because
     * charAt(-1) throws.
     */
    private void deleteLastChar(char ch, StringBuilder resultCode) {
        if (ch == resultCode.charAt(resultCode.length() - 1)) {
            resultCode.deleteCharAt(resultCode.length() - 1);
        }
    }

    private void getCustomItemCodeStr(FormulaInfo formula, StringBuilder returnCode) {
        Set<String> calCustomUniqueCodeSet = formula.getCalCustomUniqueCodeSet();
        if (calCustomUniqueCodeSet != null) {
            for (String calCustomUniqueCode : calCustomUniqueCodeSet) {
                // Every code in the set must have an entry in getCalCustomItemMap().
                CalItem calItem = formula.getCalCustomItemMap().get(calCustomUniqueCode);
                DataTypeEnum dataType = calItem.getDataType();
                returnCode.append(
                                String.format(Locale.ROOT, getDefineType(dataType), calCustomUniqueCode))
                        .append('\n');
                String expCode = String.format(Locale.ROOT, getCustomItemDefineCode(dataType),
                        calCustomUniqueCode, calCustomUniqueCode, calCustomUniqueCode);
                returnCode.append(expCode).append('\n');
            }
        }
    }

    private void getCalItemCodeStr(FormulaInfo formula, StringBuilder defineCode,
                                   StringBuilder assCode) {
        ResultItem resultItem = formula.getResultItem();
        Map<String, CalItem> calItemMap = Maps.newHashMapWithExpectedSize(16);
        // Later maps overwrite earlier ones on equal keys, so a data-grade entry replaces a
        // function or plain entry for the same code.
        calItemMap.putAll(formula.getCalUniqueCodeKeyMap());
        calItemMap.putAll(formula.getCalForFuncUniqueCodeKeyMap());
        calItemMap.putAll(formula.getCalForDataGradeUniqueCodeKeyMap());
        if (!calItemMap.isEmpty()) {
            for (Map.Entry<String, CalItem> calItemEntry : calItemMap.entrySet()) {
                CalItem calItem = calItemEntry.getValue();
                String calUniqueCode = calItem.getUniqueCode();
                String itemUniqueCode;
                if (formula.isProrateItemFormula()) {
                    itemUniqueCode = formula.getId();
                } else {
                    itemUniqueCode = resultItem.getUniqueCode();
                }
                DataTypeEnum dataType = calItem.getDataType();
                // The result item is already declared by the main definition. Declaring it again
                // would clash, but it is still assigned below.
                if (!calUniqueCode.equals(resultItem.getUniqueCode())) {
                    // 结果字段不需要定义
                    defineCode.append(
                                    String.format(Locale.ROOT, getDefineType(dataType), calUniqueCode))
                            .append('\n');
                }
                String expCode = String.format(Locale.ROOT, getCalItemDefineCode(dataType),
                        calUniqueCode, calUniqueCode, itemUniqueCode);
                assCode.append(expCode).append('\n');
            }
        }
    }

    /**
     * 给每个全局生效的自定义算薪项目都拼一个调取项目生效的全局函数
     *
     * @param resultCode 结果代码
     * @param customMap 自定义算薪项目集合
     */
    private void setCalCustomValueGlobalEffect(StringBuilder resultCode,
                                               Map<String, CalItem> customMap) {
        for (Map.Entry<String, CalItem> itemMap : customMap.entrySet()) {
            CalItem customCalItem = itemMap.getValue();
            String uniqueCode = itemMap.getKey();
            // Only items marked global effect are pushed back after each section. Others stay
            // local to the generated code.
            if (customCalItem.isGlobalEffect()) {
                resultCode.append(
                        String.format("    addCustomCalItemValue(\"%s\",%s);\n", uniqueCode, uniqueCode));
            }
        }
    }


    /**
     * 设置被赋值的算薪项目可以立即生效
     *
     * @param formula 公式对象
     * @param resultCode 结果代码
     */
    private void setCalItemValueChangeEffect(FormulaInfo formula, StringBuilder resultCode) {
        Map<String, CalItem> calItemValueChangeMap = formula.getCalItemValueChangeMap();
        String resultUniqueCode = formula.getResultItem().getUniqueCode();
        for (Map.Entry<String, CalItem> itemMap : calItemValueChangeMap.entrySet()) {
            CalItem calItem = itemMap.getValue();
            String uniqueCode = calItem.getUniqueCode();
            // The result item is skipped here because its own update is emitted separately by
            // addResultValue and sumItemResultValue.
            if (resultUniqueCode.equals(uniqueCode)) {
                continue;
            }
            String itemUniqueCode;
            // 如果是分摊公式配置项取公式ID，否则取配置项UniqueCode
            if (formula.isProrateItemFormula()) {
                itemUniqueCode = formula.getId();
            } else {
                itemUniqueCode = resultUniqueCode;
            }
            resultCode.append(String.format(
                    "    updateCalItemValue(\"%s\", %s, sectionKey, \"%s\");\n", uniqueCode, uniqueCode,
                    itemUniqueCode));
        }
    }

    /**
     * 结果明细记录
     *
     * @param formula 公式对象
     * @param resultCode 结果代码
     */
    private void setOutputAddResultCalItem(FormulaInfo formula, StringBuilder resultCode) {
        Map<String, CalItem> outputCalItemMap = formula.getOutputCalItemMap();
        String resultUniqueCode = formula.getResultItem().getUniqueCode();
        for (Map.Entry<String, CalItem> itemMap : outputCalItemMap.entrySet()) {
            CalItem calItem = itemMap.getValue();
            String uniqueCode = calItem.getUniqueCode();
            // The result item is skipped because it is recorded after this loop under its own
            // code.
            if (resultUniqueCode.equals(uniqueCode)) {
                continue;
            }
            resultCode.append(String.format(Locale.ROOT, "        addResultValue(\"%s\",%s,sectionKey);\n", uniqueCode, uniqueCode));
        }
    }

    /**
     * 结果合计值记录
     *
     * @param formula 公式对象
     * @param resultCode 结果代码
     */
    private void setOutputSumResultCalItem(FormulaInfo formula, StringBuilder resultCode) {
        Map<String, CalItem> outputCalItemMap = formula.getOutputCalItemMap();
        String resultUniqueCode = formula.getResultItem().getUniqueCode();
        for (Map.Entry<String, CalItem> itemMap : outputCalItemMap.entrySet()) {
            CalItem calItem = itemMap.getValue();
            String uniqueCode = calItem.getUniqueCode();
            // The result item is skipped because it is summed separately, after the section loop.
            if (resultUniqueCode.equals(uniqueCode)) {
                continue;
            }
            resultCode.append(String.format(Locale.ROOT, "    sumItemResultValue(\"%s\");\n", uniqueCode));
        }
    }

    /**
     * 自定义计算项明细记录
     *
     * @param formula 公式对象
     * @param resultCode 结果代码
     */
    private void setOutputCustomCalItem(FormulaInfo formula, StringBuilder resultCode) {
        Map<String, CalItem> outputCalItemMap = formula.getOutputCustomCalItemMap();
        for (Map.Entry<String, CalItem> itemMap : outputCalItemMap.entrySet()) {
            CalItem calItem = itemMap.getValue();
            String uniqueCode = calItem.getUniqueCode();
            resultCode.append(String.format(Locale.ROOT, "    addOutputCustomCalItemValue(\"%s\",%s);\n", uniqueCode, uniqueCode));
        }
    }

    private void getTempVariableCodeStr(FormulaInfo formula, StringBuilder returnCode) {
        Map<String, OriginalNode> tempVariableMap = formula.getTempVariableMap();
        if (tempVariableMap != null) {
            for (Map.Entry<String, OriginalNode> entry : tempVariableMap.entrySet()) {
                OriginalNode node = entry.getValue();
                // Temporary variables are only declared here, in defineCode. Their assignments
                // come from the formula statements.
                DataTypeEnum dataType = node.getDataType();
                returnCode.append(
                        String.format(Locale.ROOT, getDefineType(dataType), entry.getKey())).append('\n');
            }
        }
    }

    private void validatorResultExp(int count) {
        // 简单的语法校验
        if (count < 1) {
            String errorMsg = ResManager.loadKDString("公式至少需要一个“{0}”语句。", "FormulaParseService_31", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, FormulaKeyEnum.RESULT.getAlias()));
        }
    }

}
