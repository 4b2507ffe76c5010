package kd.hr.hbp.business.service.formula;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ArrayIndexExpression;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.CalExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ExportExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.ItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.SelectItemExpression;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemParamsEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 取值公式解析服务类
 */
@SdkPublic
public class FormulaParseService {



	/**
	 * Resolves the node text to one option of the calc item's combo property. The text matches if
	 * it equals the show key of either the option's localized name or its stored value, and the
	 * first matching option wins. The call throws if the property is not a ComboProp, if it has no
	 * combo item list, or if no option matches.
	 */
	public static Expression getEnumOrStrExpression(OriginalNode node, CalItem calItem) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(calItem.getEntityNumber());
        DynamicProperty property = mainEntityType.getProperty(calItem.getPropertyField());
        if(property instanceof ComboProp) {
            ComboProp prop = (ComboProp) property;
            List<ValueMapItem> comboItems = prop.getComboItems();
            if (comboItems == null) {
            	throw new KDBizException(MessageFormat.format("{0} is empty enum select in metadata {1}", calItem.getPropertyField(), calItem.getEntityNumber()));
            }
            ValueMapItem item = null;
            for (ValueMapItem valueMapItem : comboItems) {
            	String name = valueMapItem.getName().getLocaleValue();
                String value = valueMapItem.getValue();
                if(node.getNodeText().equals(SelectItem.getShowKey(name))
                        || node.getNodeText().equals(SelectItem.getShowKey(value))) {
                    item = valueMapItem;
                    break;
                }
            }
            if(item == null){
                // Line and column are stored zero-based and shown one-based, as in every message
                // in this class.
                throw new KDBizException(ResManager.loadKDString(
                        MessageFormat.format("第{0}行，第{1}列，“{2}”在计算项目“{3}”的枚举选项中不存在。",
                        node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText(), calItem.getName()), "FormulaParseService_57", "hrmp-hbp-business", new Object[0]));
            }
            return new SelectItemExpression(node, SelectItem.getSelectItemByValueMapItem(calItem, item));
        }
        throw new KDBizException(MessageFormat.format("{0} is not a enum field in metadata {1}", calItem.getPropertyField(), calItem.getEntityNumber()));
	}

	/**
	 * 将各个表达式对象进行封装，并添加<code>CalExpression</code>
	 * @param expressionLists 表达式列表
	 * @return 返回公共的列表
	 */
	private List<Expression> addCalExpressionAndReturnCommonList(List<List<Expression>> expressionLists) {
		// Each inner list becomes one entry. A single expression is kept as is, and two or more
		// are wrapped together in one CalExpression.
		List<Expression> expresses = new ArrayList<>(expressionLists.size());
		for (List<Expression> expList : expressionLists) {
			Expression expression;
			if (expList.size() == 1) {
				expression = expList.get(0);
			} else {
				CalExpression calExp = new CalExpression();
				calExp.setParameter(expList);
				expression = calExp;
			}
			expresses.add(expression);
		}
		return expresses;
	}

	/**
	 * 添加数组索引表达式
	 * 
	 * @param loopIndex 解析表达式时需要的参数封装信息
	 * @param node
	 */
	private void addArrayExpression(LoopIndex loopIndex, OriginalNode node) {
		// An array index applies to the expression before it, so it cannot be the first node of a
		// line.
		if (loopIndex.getCurrIndex() == 0) {
			String errorMsg = ResManager.loadKDString(
					"第{0}行，第{1}列，不能以数组索引“{2}”作为一行公式定义的开头。",
					"FormulaParseService_2",
					"hrmp-hbp-business");
			throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
		}

		checkArrayIndexPreviousExpression((Expression) loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 1), node);
		ArrayIndexExpression arrayExpress = new ArrayIndexExpression(node);
		loopIndex.addExpressionInSubList(arrayExpress);
		loopIndex.addCurrentIndex();
	}

	/**
	 * 处理数据类型节点
	 * 
	 * @param nodes
	 * @param formula
	 * @param loopIndex 解析表达式时需要的参数封装信息
	 * @param node
	 */
	private void addDataTypeExpression(List<OriginalNode> nodes, 
			FormulaInfo formula,
			LoopIndex loopIndex, OriginalNode node) {
	    // The data type node adds no expression. It is kept as the temp node and checked against
	    // the previous type as an assignment-side token.
	    String assType = "assType";
		loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(),
		        assType, node));
		loopIndex.addCurrentIndex();
		loopIndex.setTempNode(node);
	}

	/**
	 * 
	 * 添加子条件的表达式
	 * 
	 * @param conditionExpression
	 * @param expressionLists
	 * @param loopIndex 解析表达式时需要的参数封装信息
	 * @param node
	 */
	private void addChildConditionExpression(ConditionExpression conditionExpression,
			List<List<Expression>> expressionLists, LoopIndex loopIndex, OriginalNode node) {
		List<ConditionExpression> childConditionExpressions = conditionExpression.getChildConditionExpressions();

		// The node text is the placeholder prefix followed by the position of the child condition,
		// e.g. "CONDITION_EXP_PLACEHOLDER_2" selects the third child. A non-numeric suffix makes
		// parseInt throw NumberFormatException.
		int index = Integer.parseInt(node.getNodeText().replace("CONDITION_EXP_PLACEHOLDER_", ""));
		if (childConditionExpressions.size() <= index) {
			String errorMsg = ResManager.loadKDString("复杂条件表达式解析失败。", "FormulaParseService_4", "hrmp-hbp-business");
			throw new KDBizException(errorMsg);
		}

		// This is a one-element list, so addCalExpressionAndReturnCommonList keeps the child
		// condition unwrapped.
		List<Expression> childConditionKey = new ArrayList<>(1);
		childConditionKey.add(childConditionExpressions.get(index));

		expressionLists.add(childConditionKey);

		loopIndex.addCurrentIndex();
	}

	/**
	 * 
	 * 添加输出表达式
	 * 
	 * @param nodes
	 * @param formula
	 * @param loopIndex
	 */
	private void addExportExpression(List<OriginalNode> nodes, FormulaInfo formula, LoopIndex loopIndex) {
		OriginalNode exportNode = loopIndex.getOriginalNode();
		String otherType = "otherType";
		loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), otherType, exportNode));
		int currIndex = loopIndex.getCurrIndex();
		int nextIndex = currIndex+1;
		// The export keyword needs at least one node after it.
		if (nextIndex >= nodes.size()) {
			String errorMsg = ResManager.loadKDString(
					"第{0}行，第{1}列，输出语句必须满足格式：“{2} 计算项目”，输出多个计算项目则通过逗号对计算项目进行分割。",
					"FormulaParseService_64",
					"hrmp-hbp-business");
			throw new KDBizException(MessageFormat.format(errorMsg, exportNode.getLineIndex() + 1, exportNode.getStartColumnIndex() + 1, exportNode.getNodeText()));
		}
		exportNode.setKeyType(ExpressionNodeTypeEnum.EXPORT);
		exportNode.setUniqueKey(FormulaKeyEnum.EXPORT.getAlias());
		ExportExpression exportExpression = new ExportExpression(exportNode);

		// 计算项目与逗号交替出现
		boolean checkItem = true;
		OriginalNode nextNode;
		// The loop consumes every node up to the end of the list, so an export statement always
		// runs to the end of the node list.
		for (; nextIndex < nodes.size(); nextIndex++) {
			nextNode = nodes.get(nextIndex);
			if (checkItem) {
				try {
					checkItemAndAddItemExpression(nextNode, formula, exportExpression.getExportItems(),
							CalItemParamsEnum.COMMON);
					checkItem = false;
				} catch (KDBizException exception) {
					String errorMsg = ResManager.loadKDString(
							"第{0}行，第{1}列，输出语句必须满足格式：“{2} 计算项目”，输出多个计算项目则通过逗号对计算项目进行分割。",
							"FormulaParseService_64",
							"hrmp-hbp-business");
					throw new KDBizException(MessageFormat.format(errorMsg, exportNode.getLineIndex() + 1, exportNode.getStartColumnIndex() + 1, exportNode.getNodeText()));
				}
			} else {
				if (!",".equals(nextNode.getNodeText())) {
					String errorMsg = ResManager.loadKDString(
							"第{0}行，第{1}列，“{2}”后面多个计算元素使用英文逗号进行分割。",
							"FormulaParseService_63",
							"hrmp-hbp-business");
					throw new KDBizException(MessageFormat.format(errorMsg, exportNode.getLineIndex() + 1, exportNode.getStartColumnIndex() + 1, exportNode.getNodeText()));
				}
				checkItem = true;
			}
		}
		loopIndex.addExpressionInSubList(exportExpression);
		// Moves the cursor to nodes.size(), past everything this statement consumed.
		loopIndex.setCurrIndex(nextIndex);
	}

	/**
	 * 校验计算项目是否存在，并添加赋值表达式
	 * 
	 * @param node
	 * @param formula
	 * @param expressionList
	 * @param paramType
	 * @throws KDBizException
	 */
	private void checkAssItemAndAddAssExpression(OriginalNode node, FormulaInfo formula, List<Expression> expressionList, CalItemParamsEnum paramType) throws KDBizException {
		String nodeText = node.getNodeText();
		CalItem calItem = getCalItem(formula, nodeText);

		if (null == calItem) {
			throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，计算项目“{2}”不存在。", "FormulaParseService_6", "hrmp-hbp-business"),
					node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText));
		}

		List<OriginalNode> originalKeys = formula.getOriginalKeys();
		AssExpression assExpression;
		// The assignment becomes a RESULT assignment only when the last original key is the RESULT
		// key. A null key list gives a plain assignment.
		if (originalKeys != null) {
			OriginalNode node2 = originalKeys.get(originalKeys.size() - 1);
			if (FormulaKeyEnum.RESULT.getCode().equals(node2.getUniqueKey())) {
				assExpression = new AssExpression(ExpressionNodeTypeEnum.RESULT, node);
			} else {
				assExpression = new AssExpression(node);
			}
		} else {
			assExpression = new AssExpression(node);
		}
		assExpression.setCalItem(calItem);
		assExpression.setItemType(calItem.getItemCategory());

		expressionList.add(assExpression);
		addUniqueCodeByItemType(calItem, formula, paramType);
	}

	private void checkAssTempVariableDefineAndAddAssExpression(OriginalNode node, OriginalNode afterNode,
			FormulaInfo formula) throws KDBizException {
		final Pattern pattern = Pattern.compile("^[\\u4e00-\\u9fa5_a-zA-Z0-9]+$");
		String afterNodeText = afterNode.getNodeText();
		// Names of calc items, custom items, functions and data grades are rejected before the
		// naming pattern is checked.
		if(FormulaUtils.isCalItem(formula, afterNodeText) || FormulaUtils.isCalCustomItem(formula, afterNodeText)
			|| FormulaUtils.isFunction(formula, afterNodeText)
			|| FormulaUtils.isDataGrade(formula, afterNodeText)){
			throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，“{2}”“变量名涉及计算元素，请修改。", "FormulaParseService_62", "hrmp-hbp-business"),
					afterNode.getLineIndex() + 1, afterNode.getStartColumnIndex() + 1, afterNodeText));
		}
		if(!pattern.matcher(afterNodeText).matches()){
			throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，“{2}”变量名命名不规范，只支持英文、中文以及下划线。", "FormulaParseService_7", "hrmp-hbp-business"),
					afterNode.getLineIndex() + 1, afterNode.getStartColumnIndex() + 1, afterNodeText));
		}
		if (FormulaUtils.isOperation(afterNodeText) || isChildConditionKey(afterNodeText)
				|| FormulaUtils.isDataType(afterNodeText) || FormulaUtils.isFormulaKey(afterNodeText)) {
			throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，“{2}”变量名涉及部分关键字，请修改。", "FormulaParseService_8", "hrmp-hbp-business"),
					afterNode.getLineIndex() + 1, afterNode.getStartColumnIndex() + 1, afterNodeText));
		} else {
			String nodeText = node.getNodeText();
			DataTypeEnum typeEnum = (DataTypeEnum) FormulaUtils.getDataTypeMap().get(nodeText);
			OriginalNode tempVariableNode = (OriginalNode) formula.getTempVariableMap()
					.get(FormulaUtils.getTempVariableCode(afterNodeText));
			// Declaring the same variable again is allowed only with the same data type.
			if (Objects.nonNull(tempVariableNode) && tempVariableNode.getDataType() != typeEnum) {
				throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，[{2}]变量重复声明，并且赋值类型不一致，请修改。", "FormulaParseService_9", "hrmp-hbp-business"),
						afterNode.getLineIndex() + 1, afterNode.getStartColumnIndex() + 1, afterNodeText));
			}
			afterNode.setUniqueKey(FormulaUtils.getTempVariableCode(afterNodeText));
			afterNode.setDataType(typeEnum);
			formula.addTempVariable(FormulaUtils.getTempVariableCode(afterNodeText), afterNode);
		}
	}

	/**
	 * 判断赋值的临时变量在公式中是否已经提前定义
	 * 
	 * @param node
	 * @param formula
	 * @param expressionList
	 * @throws KDBizException
	 */
	private void checkAssTempVariableAndAddAssExpression(OriginalNode node, FormulaInfo formula,
			List<Expression> expressionList) throws KDBizException {

		String nodeText = node.getNodeText();
		// Precondition: the variable is already in the temp variable map. Otherwise getDataType
		// fails with a NullPointerException.
		OriginalNode tempVariableNode = (OriginalNode) formula.getTempVariableMap()
				.get(FormulaUtils.getTempVariableCode(nodeText));
		node.setUniqueKey(FormulaUtils.getTempVariableCode(nodeText));
		node.setDataType(tempVariableNode.getDataType());

		AssExpression assExpression;
		List<OriginalNode> originalKeys = formula.getOriginalKeys();
		// Uses the same RESULT rule as checkAssItemAndAddAssExpression, and also carries the
		// variable's declared type.
		if (originalKeys != null) {
			OriginalNode node2 = originalKeys.get(originalKeys.size() - 1);
			if (FormulaKeyEnum.RESULT.getCode().equals(node2.getUniqueKey())) {
				assExpression = new AssExpression(ExpressionNodeTypeEnum.RESULT, node, tempVariableNode.getDataType());
			} else {
				assExpression = new AssExpression(node, tempVariableNode.getDataType());
			}
		} else {
			assExpression = new AssExpression(node, tempVariableNode.getDataType());
		}

		expressionList.add(assExpression);
	}

	/**
	 * 校验计算项目是否存在，并添加计算项目表达式
	 * 
	 * @param node
	 * @param formula
	 * @param expressionList
	 * @param paramType
	 * @throws KDBizException
	 */
	private void checkItemAndAddItemExpression(OriginalNode node, FormulaInfo formula, List<Expression> expressionList, CalItemParamsEnum paramType) throws KDBizException {
		String nodeText = node.getNodeText();
		CalItem calItem = getCalItem(formula, nodeText);

		if (null == calItem) {
			throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行，第{1}列，计算项目“{2}”不存在。", "FormulaParseService_6", "hrmp-hbp-business"),
					node.getLineIndex() + 1, node.getStartColumnIndex() + 1, nodeText));
		}

		node.setUniqueKey(calItem.getUniqueCode());
		ItemExpression itemExpression = new ItemExpression(node);
		itemExpression.setCalItem(calItem);
		itemExpression.setItemType(calItem.getItemCategory());

		expressionList.add(itemExpression);
		addUniqueCodeByItemType(calItem, formula, paramType);
	}

	/**
	 * Custom items are always recorded as custom, whatever the param type. Other items are filed
	 * as function, data grade or general dependencies.
	 */
	private void addUniqueCodeByItemType(CalItem calItem, FormulaInfo formula, CalItemParamsEnum paramType) {
		if(calItem.isCustomItem()) {
			formula.addCalCustomUniqueCode(calItem.getUniqueCode());
			formula.addCalCustomItemInfoToMap(calItem);
		} else {
			switch (paramType) {
			case FUNCTION:
				formula.addCalDependForFunc(calItem);
				break;
			case DATA_GRADE:
				formula.addCalDependForDataGrade(calItem);
				break;
			default:
				formula.addDependCalItem(calItem);
				break;
			}
		}
	}


	private CalItem getCalItem(FormulaInfo formula, String nodeText) {
		return (CalItem) formula.getCalItemMap().get(nodeText);
	}

	/**
	 * 整数校验
	 * 
	 * @param index
	 * @param nodeList
	 * @param node
	 * @throws KDBizException
	 */
	private void checkIntegerValue(int index, List<OriginalNode> nodeList, OriginalNode node) throws KDBizException {
		String value = node.getNodeText();

		// A minus sign is folded into the literal only when it is unary. That means it is the
		// first node, or the node before it is a special operator. In "a - 5" the minus is binary
		// and 5 is checked alone.
		if (index == 1 && "-".equals(nodeList.get(0).getNodeText())) {
			value = "-" + value;
		} else if (index > 1 && "-".equals(nodeList.get(index - 1).getNodeText())) {
			OriginalNode tempNode = nodeList.get(index - 2);

			if (isSpecialOperator(tempNode)) {
				value = "-" + value;
			}
		}

		// Folding matters at the edge. "-2147483648" passes, but the same digits without a unary
		// minus exceed the maximum.
		if (FormulaUtils.isGtMaxInteger(value)) {
			String errorMsg = ResManager.loadKDString(
					"第{0}行，第{1}列，整数“{2}”数据过大，整数数据不能超出整数的最大值2147483647。",
					"FormulaParseService_11",
					"hrmp-hbp-business");
			throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
		} else if (FormulaUtils.isLtMinInteger(value)) {
			String errorMsg = ResManager.loadKDString(
					"第{0}行，第{1}列，整数“-{2}”数据过小，整数数据不能小于整数的最小值-2147483648。",
					"FormulaParseService_12",
					"hrmp-hbp-business");
			throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
		}
	}

}
