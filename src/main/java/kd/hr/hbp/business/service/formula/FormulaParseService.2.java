package kd.hr.hbp.business.service.formula;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.BooleanExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DateExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DateTimeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ExitExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.IntExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NullExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NumExpression;
import kd.hr.hbp.business.service.formula.entity.expression.SelectItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.StrExpression;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemParamsEnum;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * Parses formula nodes into nested condition blocks and typed expressions. Quoted texts are
 * resolved against the formula's items into base-data or enum selections, dates or plain strings.
 */
@SdkPublic
public class FormulaParseService {

	/**
	 * 拆分当前条件表达式的所有条件关键字
	 * 
	 * @param nodes 公式节点
	 * @param isOutermost 是否为最外层的if表达式，true表示是，false表示不是，如果不是指的是IF...THEN...ELSE
	 * @return 条件表达式集合
	 */
	private List<ConditionExpression> getConditionExpressionList(List<OriginalNode> nodes, boolean isOutermost) {
		// Depth of IF/WHILE blocks opened in this call.
		int complexIndex = 0;
		List<ConditionExpression> conditionExpressionList = new ArrayList<>(10);
		Map<String, ConditionEnum> conditionKeyMap = FormulaUtils.getConditionMap();
		// A holder with a null node collects the plain nodes between keywords.
		ConditionExpression cur = new ConditionExpression(null);
		int index = 0;
		while (index < nodes.size()) {
			OriginalNode node = nodes.get(index);
			ConditionEnum conditionEnum = conditionKeyMap.get(node.getNodeText());
			if (null != conditionEnum) {
				if (ConditionEnum.ENDIF == conditionEnum || ConditionEnum.END_WHILE == conditionEnum || ConditionEnum.ELSEIF == conditionEnum) {
					// A keyword-free holder is added only when it holds nodes, so consecutive
					// keywords produce no empty entries.
					if (!CollectionUtils.isEmpty(cur.getExpressions()) && Objects.isNull(cur.getNode())) {
						conditionExpressionList.add(cur);
					}
					// At depth 0 in a nested call, ENDIF, END_WHILE or ELSEIF belongs to the
					// parent's block. The loop stops without adding it, so the caller's count
					// leaves the index on this keyword.
					if (complexIndex != 0 || isOutermost) {
						cur = new ConditionExpression(node);
						cur.setConditionEnum(conditionEnum);
						conditionExpressionList.add(cur);
						// ENDIF and END_WHILE close a block, so a fresh keyword-free holder
						// collects what follows. ELSEIF stays current, so the nodes after it
						// become its condition.
						if (ConditionEnum.ENDIF == conditionEnum || ConditionEnum.END_WHILE == conditionEnum) {
							cur = new ConditionExpression(null);
							--complexIndex;
						}
						++index;
						continue;
					} else {
						break;
					}
				} else if (ConditionEnum.THEN == conditionEnum || ConditionEnum.ELSE == conditionEnum) {
					if (!CollectionUtils.isEmpty(cur.getExpressions()) && Objects.isNull(cur.getNode())) {
						conditionExpressionList.add(cur);
					}
					// At depth 0 in a nested call, THEN or ELSE also ends the call and is left for
					// the caller.
					if (complexIndex != 0 || isOutermost) {
						// The child parses everything after THEN/ELSE and returns at the first
						// keyword at its own depth 0 that belongs to this level.
						List<OriginalNode> nodeList = nodes.stream().skip(index + 1).collect(Collectors.toList());
						cur = new ConditionExpression(node);
						cur.setConditionEnum(conditionEnum);
						List<ConditionExpression> childConditionExpressionList = getConditionExpressionList(nodeList, false);
						// 下一个解析的节点位置=子条件表达式的非条件关键字节点数量+条件关键字节点数量+1，+1为当前的THEN/ELSE节点
						index = index + getExpressionNodesCount(childConditionExpressionList)
								+ getCurrentConditionExpressionNodesCount(childConditionExpressionList) + 1;
						// Runs only after the index is advanced. It drops the keyword-free
						// children from the list, so counting afterwards would skip their nodes
						// and resume parsing inside the child block.
						childConditionExpressionList = getActualChildAndSetExpressions(cur, childConditionExpressionList);
						cur.setChildConditionExpressions(childConditionExpressionList);
						conditionExpressionList.add(cur);
						continue;
					} else {
						break;
					}
				} else {
					if (!CollectionUtils.isEmpty(cur.getExpressions()) && Objects.isNull(cur.getNode())) {
						conditionExpressionList.add(cur);
					}
					if (ConditionEnum.IF == conditionEnum || ConditionEnum.WHILE == conditionEnum) {
						++complexIndex;
					}
					cur = new ConditionExpression(node);
					cur.setConditionEnum(conditionEnum);
					conditionExpressionList.add(cur);
				}
			} else {
				cur.addExpression(node);
			}
			// Marks whichever expression is current once the node is handled. Keyword paths that
			// continue never reach here.
			if (isResultKey(node.getNodeText())) {
				cur.setIsResult(Boolean.TRUE);
			}
			++index;
		}
		// Only the outermost call adds a trailing keyword-free holder. In nested calls, pending
		// nodes are added only when a keyword flushes them.
		if (isOutermost && !CollectionUtils.isEmpty(cur.getExpressions()) && Objects.isNull(cur.getNode())) {
			conditionExpressionList.add(cur);
		}
		return conditionExpressionList;
	}

	/**
	 * 仅返回子条件表达式的所有非条件表达式节点数量
	 * 
	 * @param conditionExpressionList 子条件表达式集合
	 * @return 子条件表达式的所有非条件表达式节点数量
	 */
	private int getExpressionNodesCount(List<ConditionExpression> conditionExpressionList) {
		if (CollectionUtils.isEmpty(conditionExpressionList)) {
			return 0;
		}
		// Adds the nodes of nested children, recursively, to the nodes each expression holds
		// directly. Example: two children holding 2 and 1 nodes, the second with one grandchild of
		// 3 nodes, give 6.
		int childConditionNodesCount = conditionExpressionList.stream().filter(exp -> !CollectionUtils.isEmpty(exp.getChildConditionExpressions()))
				.mapToInt((exp) -> getExpressionNodesCount(exp.getChildConditionExpressions())).sum();
		return childConditionNodesCount + conditionExpressionList.stream().mapToInt(exp -> exp.getExpressions().size()).sum();
	}

	/**
	 * 仅返回当前层带条件关键字节点的条件表达式数量
	 * 
	 * @param conditionExpressionList 子条件表达式集合
	 * @return 带条件关键字节点的条件表达式数量
	 */
	private int getCurrentConditionExpressionNodesCount(List<ConditionExpression> conditionExpressionList) {
		if (CollectionUtils.isEmpty(conditionExpressionList)) {
			return 0;
		}
		// Counts keyword nodes on this level only.
		return (int) conditionExpressionList.stream().filter(exp -> Objects.nonNull(exp.getNode())).count();
	}

	/**
	 * 将子条件表达式中的非条件表达式并入父条件表达式，带条件关键字的子条件表达式
	 * 在父条件表达式中以占位符 CONDITION_EXP_PLACEHOLDER_index 引用
	 * 
	 * @param cur 当前条件表达式，即其子条件表达式的父条件表达式
	 * @param childConditionExpressionList 子条件表达式集合
	 * @return 带条件关键字节点的子条件表达式集合
	 */
	private List<ConditionExpression> getActualChildAndSetExpressions(ConditionExpression cur, List<ConditionExpression> childConditionExpressionList) {
		if (!CollectionUtils.isEmpty(childConditionExpressionList)) {
			int index = 0;
			for (ConditionExpression childExp : childConditionExpressionList) {
				if (Objects.isNull(childExp.getNode())) {
					childExp.getExpressions().forEach(cur::addExpression);
				} else {
					OriginalNode placeholderNode = new OriginalNode();
					// Placeholder numbers count only keyword-bearing children, so PLACEHOLDER_k
					// refers to the k-th entry of the returned list. Example: children [plain(a,
					// b), IF, THEN, ENDIF] give cur a, b, PLACEHOLDER_0, PLACEHOLDER_1,
					// PLACEHOLDER_2 and return [IF, THEN, ENDIF].
					placeholderNode.setNodeText("CONDITION_EXP_PLACEHOLDER_" + index);
					cur.addExpression(placeholderNode);
					++index;
				}
			}
			return childConditionExpressionList.stream().filter(childExp -> Objects.nonNull(childExp.getNode())).collect(Collectors.toList());
		}
		return childConditionExpressionList;
	}


	/**
	 * 批量解析表达式，每个List<OriginalNode>为一个表达式（行）
	 * 
	 * @param conditionExpression 条件表达式
	 * @param nodes 表达式（行）集合
	 * @param formula 公式中间对象
	 * @return 所有表达式（行）的构建结果
	 */
	public List<Expression> getExpression(ConditionExpression conditionExpression, List<OriginalNode> nodes, FormulaInfo formula) {
		List<List<Expression>> expressionLists = new ArrayList<>(10);
		LoopIndex loopIndex = new LoopIndex(nodes, 0);
		while (loopIndex.getCurrIndex() < loopIndex.getLen()) {
			OriginalNode node = loopIndex.getOriginalNode();
			checkDetailNode(node, nodes, loopIndex.getSubExpList(), formula);
			// Branch order decides the type when a text matches more than one check.
			if (FormulaUtils.isFunction(formula, node.getNodeText())) {
				addFunctionExpression(nodes, formula, null, loopIndex);
			} else if (FormulaUtils.isDataGrade(formula, node.getNodeText())) {
				addDataGradeExpression(nodes, formula, null, loopIndex);
			} else if (FormulaUtils.isCalCustomItem(formula, node.getNodeText())) {
				addCalCustomExpression(formula, null, CalItemParamsEnum.COMMON, loopIndex);
			} else if (FormulaUtils.isCalItem(formula, node.getNodeText())) {
				addCalExpression(formula, null, CalItemParamsEnum.COMMON, loopIndex);
			} else if (FormulaUtils.isTempVariable(formula, node.getNodeText())) {
				addTempVariableExpression(formula, null, loopIndex, node);
			} else if (FormulaUtils.isInvokeMethod(node.getNodeText())) {
				addInvokeMethodExpression(null, loopIndex, node);
			} else if (FormulaUtils.isString(node.getNodeText())) {
				// 字符串节点：按上下文解析为下拉项、日期或字符串表达式
				boolean isResult = Objects.nonNull(conditionExpression) && conditionExpression.getIsResult();
				Expression expression = getSelectOrDateOrStrExpression(nodes, formula, loopIndex.currIndex, loopIndex.getSubExpList(), null, null, isResult);
				addSimpleNotOperatorExpression(null, loopIndex, node, expression);
			} else if (FormulaUtils.isOperation(node.getNodeText()) && !isAssignmentKey(node.getNodeText())) {
				addSimpleOperatorExpression(formula, conditionExpression, null, loopIndex, node);
			} else if (FormulaUtils.isInteger(node.getNodeText())) {
				checkIntegerValue(loopIndex.getCurrIndex(), nodes, node);
				addSimpleNotOperatorExpression(null, loopIndex, node, new IntExpression(node));
			} else if (FormulaUtils.isNumber(node.getNodeText())) {
				addSimpleNotOperatorExpression(null, loopIndex, node, new NumExpression(node));
			} else if (FormulaUtils.isBoolean(node.getNodeText())) {
				addSimpleNotOperatorExpression(null, loopIndex, node, new BooleanExpression(node));
			} else if (isChildConditionKey(node.getNodeText())) {
				addChildConditionExpression(conditionExpression, expressionLists, loopIndex, node);
			} else if (FormulaUtils.isExit(node.getNodeText())) {
				addSimpleNotOperatorExpression(null, loopIndex, node, new ExitExpression(node));
			} else if (FormulaUtils.isNullType(node.getNodeText())) {
				addSimpleNotOperatorExpression(null, loopIndex, node, new NullExpression(node));
			} else if (isExportKey(node.getNodeText())) {
				addExportExpression(nodes, formula, loopIndex);
			} else if (FormulaUtils.isDataType(node.getNodeText())) {
				addDataTypeExpression(nodes, formula, loopIndex, node);
			} else if (FormulaUtils.isArrayIndex(node, formula)) {
				addArrayExpression(loopIndex, node);
			} else {
				// Line and column are 0-based in the nodes and shown 1-based.
				String message = ResManager.loadKDString("第{0}行，第{1}列，存在未定义的关键字[{2}]。", "FormulaParseService_1",
						"hrmp-hbp-business", new Object[0]);
				throw new KDBizException(MessageFormat.format(message,
						node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
			}
			// Each add method advances loopIndex. At the end of the row the pending list becomes
			// the last group, and an empty one is dropped.
			if (loopIndex.getCurrIndex() == loopIndex.getLen() && loopIndex.getSubExpList().size() > 0) {
				expressionLists.add(loopIndex.getSubExpList());
			}
		}
		return addCalExpressionAndReturnCommonList(expressionLists);
	}

	/**
	 * 获取字符串表达式或者下拉项表达式
	 * 
	 * @param nodes 公式节点
	 * @param formula 公式中间对象
	 * @param currentIndex 当前节点所在下标
	 * @param entityNode 下拉项节点
	 * @param complexNode 复杂节点，不为空时直接作为字符串表达式
	 * @param isResult 是否按结果项判定
	 * @return 表达式
	 */
	private Expression getSelectOrStrExpression(List<OriginalNode> nodes, FormulaInfo formula, int currentIndex,
			OriginalNode entityNode, OriginalNode complexNode, boolean isResult) {
		OriginalNode node = nodes.get(currentIndex);
		// 复杂节点，直接作为字符串表达式
		if (Objects.nonNull(complexNode)) {
			return new StrExpression(node);
		}
		// 没有指定下拉项节点时，向前查找中间对象中存在的项
		if (Objects.isNull(entityNode) && !isResult) {
			// Searches backwards from the nearest preceding node and takes the first item found.
			int i = currentIndex;
			while (i >= 1) {
				OriginalNode preNode = nodes.get(i - 1);
				if (FormulaUtils.isItem(formula, preNode.getNodeText())) {
					entityNode = preNode;
					break;
				}
				i = i - 1;
			}
			// 如果前面没有找到，往后找两个关键字
			if (entityNode == null) {
				int nodesSize = nodes.size();
				// The forward search looks only at the next two nodes, and only when both exist.
				// With 5 nodes it runs for currentIndex 0 to 2.
				if (currentIndex + 2 < nodesSize) {
					int j = currentIndex;
					int tempIndex = 0;
					while (tempIndex < 2) {
						OriginalNode preNode = nodes.get(j + 1);
						if (FormulaUtils.isItem(formula, preNode.getNodeText())) {
							entityNode = preNode;
							break;
						}
						j = j + 1;
						tempIndex++;
					}
				}
			}
		}
		if (Objects.isNull(entityNode) && !isResult) {
			return new StrExpression(node);
		}
		CalItem calItem;
		// For a result string no item is searched. A missing result item gives a string
		// expression.
		if (isResult) {
			calItem = formula.getResultItem();
		} else {
			calItem = formula.getCalItemMap().get(entityNode.getNodeText());
		}
		if (calItem == null) {
			return new StrExpression(node);
		}
		// Base-data and enum items need both an entity number and a property field. Otherwise the
		// text stays a string.
		if (CalItemTypeEnum.BASE_DATA == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
			// 获取基础资料实体及下拉项属性
			return getBaseDataOrStrExpression(node, calItem);
		} else if (CalItemTypeEnum.ENUM == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField()) ) {
			// 获取下拉项属性及值
			return getEnumOrStrExpression(node, calItem);
		} else {
			return new StrExpression(node);
		}
	}

	/**
	 * 获取字符串表达式或者下拉项表达式或者日期表达式，根据中间对象的数据类型来确定
	 * 
	 * @param nodes 公式节点
	 * @param formula 公式中间对象
	 * @param currentIndex 当前节点所在下标
	 * @param expressionList 当前行已解析的表达式
	 * @param entityNode 下拉项节点
	 * @param complexNode 复杂节点，不为空时只区分日期和字符串
	 * @param isResult 是否按结果项判定
	 * @return 表达式
	 */
	private Expression getSelectOrDateOrStrExpression(List<OriginalNode> nodes, FormulaInfo formula, int currentIndex,
			List<Expression> expressionList, OriginalNode entityNode, OriginalNode complexNode, boolean isResult) {
		OriginalNode node = nodes.get(currentIndex);
		// 复杂节点，直接作为字符串表达式，只针对日期处理
		if (Objects.nonNull(complexNode)) {
			// With a complex node only dates are recognised. Text containing ':' becomes DATETIME,
			// otherwise DATE.
			if (FormulaUtils.isDate(node.getNodeText())) {
				if (node.getNodeText().contains(":")) {
					// 带时间的日期
					node.setDataType(DataTypeEnum.DATETIME);
					return new DateTimeExpression(node);
				} else {
					// 纯日期
					node.setDataType(DataTypeEnum.DATE);
					return new DateExpression(node);
				}
			}
			return new StrExpression(node);
		}
		// 没有指定下拉项节点时，向前查找中间对象中存在的项
		if (Objects.isNull(entityNode) && !isResult) {
			int i = currentIndex;
			while (i >= 1) {
				OriginalNode preNode = nodes.get(i - 1);
				if (FormulaUtils.isItem(formula, preNode.getNodeText())) {
					entityNode = preNode;
					break;
				}
				i = i - 1;
			}
			// 如果前面没有找到，往后找两个关键字
			if (entityNode == null) {
				int nodesSize = nodes.size();
				if (currentIndex + 2 < nodesSize) {
					int j = currentIndex;
					int tempIndex = 0;
					while (tempIndex < 2) {
						OriginalNode preNode = nodes.get(j + 1);
						if (FormulaUtils.isItem(formula, preNode.getNodeText())) {
							entityNode = preNode;
							break;
						}
						j = j + 1;
						tempIndex++;
					}
				}
			}
		}
		if (Objects.isNull(entityNode) && !isResult) {
			// Dates are checked only after no base-data or enum item was resolved, so a value of
			// such an item is not read as a date.
			if (FormulaUtils.isDate(node.getNodeText())) {
				// 没有定位到下拉项才去查日期
				return getDateOrStrExpression(nodes, formula, currentIndex, expressionList, null, false);
			} else {
				return new StrExpression(node);
			}
		}
		CalItem calItem;
		if (isResult) {
			calItem = formula.getResultItem();
		} else {
			calItem = formula.getCalItemMap().get(entityNode.getNodeText());
		}
		if (calItem == null) {
			// isResult is passed as false because this branch is also reached when the result item
			// is null, and getDateOrStrExpression would read that item's data type.
			if (FormulaUtils.isDate(node.getNodeText())) {
				// 没有定位到下拉项才去查日期
				return getDateOrStrExpression(nodes, formula, currentIndex, expressionList, null, false);
			} else {
				return new StrExpression(node);
			}
		}

		if (CalItemTypeEnum.BASE_DATA == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
			// 获取基础资料实体及下拉项属性
			return getBaseDataOrStrExpression(node, calItem);
		} else if (CalItemTypeEnum.ENUM == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField()) ) {
			// 获取下拉项属性及值
			return getEnumOrStrExpression(node, calItem);
		} else {
			if (FormulaUtils.isDate(node.getNodeText())) {
				return getDateOrStrExpression(nodes, formula, currentIndex, expressionList, null, isResult);
			} else {
				return new StrExpression(node);
			}
		}
	}

	/**
	 * 分析当前字符串应该是日期字符串还是普通字符串
	 * 
	 * @param nodes 公式节点
	 * @param formula 公式中间对象
	 * @param currentIndex 当前节点所在下标
	 * @param expressionList 当前行已解析的表达式
	 * @param complexNode 复杂节点，不为空时直接作为日期表达式
	 * @param isResult 是否按结果项判定
	 * @return 表达式
	 */
	private Expression getDateOrStrExpression(List<OriginalNode> nodes, FormulaInfo formula, int currentIndex,
			List<Expression> expressionList, OriginalNode complexNode, boolean isResult) {
		OriginalNode node = nodes.get(currentIndex);
		// 复杂节点，直接作为日期表达式
		if (Objects.nonNull(complexNode)) {
			if (node.getNodeText().contains(":")) {
				// 带时间的日期
				node.setDataType(DataTypeEnum.DATETIME);
				return new DateTimeExpression(node);
			} else {
				// 纯日期
				node.setDataType(DataTypeEnum.DATE);
				return new DateExpression(node);
			}
		}
		// 结果项按其数据类型判定
		if (isResult) {
			// The result item's type decides: TEXT keeps a string, DATETIME gives a date-time, any
			// other type a date.
			ResultItem calItem = formula.getResultItem();
			DataTypeEnum dataType = calItem.getDataType();
			if (DataTypeEnum.TEXT == dataType) {
				return new StrExpression(node);
			} else if (DataTypeEnum.DATETIME == dataType) {
				node.setDataType(DataTypeEnum.DATETIME);
				// 带时间的日期
				return new DateTimeExpression(node);
			} else {
				node.setDataType(DataTypeEnum.DATE);
				// 纯日期
				return new DateExpression(node);
			}
		}
		// 前面第二个表达式若为项表达式，按其数据类型判定
		int listSize = expressionList.size();
		// expressionList holds the row parsed so far without this string. For "item operator
		// string" it is [item, operator], so the entry two back is the compared item.
		if ((listSize - 2 >= 0)) {
			Expression matchExpression = expressionList.get(listSize - 2);
			if (matchExpression instanceof AssExpression) {
				CalItem calItem = ((AssExpression) matchExpression).getCalItem();
				DataTypeEnum dataType;
				// Uses the item's data type when the item is present, else the expression's own
				// type.
				if (calItem != null) {
					dataType = calItem.getDataType();
				} else {
					AssExpression tempExpression = (AssExpression) matchExpression;
					dataType = tempExpression.getDataType();
				}
				if (DataTypeEnum.TEXT == dataType) {
					return new StrExpression(node);
				} else if (DataTypeEnum.DATETIME == dataType) {
					node.setDataType(DataTypeEnum.DATETIME);
					// 带时间的日期
					return new DateTimeExpression(node);
				} else {
					node.setDataType(DataTypeEnum.DATE);
					// 纯日期
					return new DateExpression(node);
				}
			}
		}
		// Also checks the node two ahead, for the form "string operator item".
		if (currentIndex + 2 < nodes.size()) {
			OriginalNode preNode = nodes.get(currentIndex + 2);
			if (FormulaUtils.isItem(formula, preNode.getNodeText())) {
				CalItem calItem = formula.getCalItemMap().get(preNode.getNodeText());
				DataTypeEnum dataType = calItem.getDataType();
				if (DataTypeEnum.TEXT == dataType) {
					return new StrExpression(node);
				} else if (DataTypeEnum.DATETIME == dataType) {
					node.setDataType(DataTypeEnum.DATETIME);
					// 带时间的日期
					return new DateTimeExpression(node);
				} else {
					node.setDataType(DataTypeEnum.DATE);
					// 纯日期
					return new DateExpression(node);
				}
			}
		}
		// 默认先当作日期
		if (node.getNodeText().contains(":")) {
			// 带时间的日期
			node.setDataType(DataTypeEnum.DATETIME);
			return new DateTimeExpression(node);
		} else {
			// 纯日期
			node.setDataType(DataTypeEnum.DATE);
			return new DateExpression(node);
		}
	}

	/**
	 * 获取基础资料表达式或者字符串表达式
	 * 
	 * @param node 基础资料节点
	 * @param calItem 基础资料项
	 * @return 表达式
	 */
	public static Expression getBaseDataOrStrExpression(OriginalNode node, CalItem calItem) {
		String entityNumber = calItem.getEntityNumber();
		String propertyField = calItem.getPropertyField();
		String[] propertyArr = propertyField.split(",");
		String[] conditonValues;
		// Several property fields are comma-separated and their values joined by '_'. Example:
		// fields "number,name" and text 'A_B' filter number = A and name = B.
		if (propertyArr.length == 1) {
			// 不存在联合约束字段
			conditonValues = new String[] { node.getNodeText().substring(1, 1 + (node.getNodeText().length() - 2)) };
		} else {
			// Stripping the first and last characters removes the quotes, so the text needs at
			// least 2 characters. With several fields, split drops trailing empty parts, so 'A_'
			// gives one value and falls back to a string.
			conditonValues = node.getNodeText().substring(1, 1 + (node.getNodeText().length() - 2)).split("_");
		}
		// A value count that differs from the field count, for example a '_' inside one value,
		// keeps the text a string.
		if (conditonValues.length != propertyArr.length) {
			return new StrExpression(node);
		}
		List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(conditonValues.length);
		for (int i = 0; i < conditonValues.length; i++) {
			qFilterList.add(new QFilter(propertyArr[i], "=", conditonValues[i]));
		}
		// 加入基础资料查询属性条件（如果存在则加入）
		QFilter[] qFilters = calItem.getqFilters();
		if (qFilters != null && qFilters.length > 0) {
			qFilterList.addAll(Arrays.asList(qFilters));
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
		// Selects id plus the property fields. If no row is returned, the text stays a string.
		DynamicObject baseDataObject = helper.queryOriginalOne("id," + calItem.getPropertyField(),
				qFilterList.toArray(new QFilter[0]), calItem.getOrders());
		if (Objects.nonNull(baseDataObject)) {
			return new SelectItemExpression(node, SelectItem.getSelectItemByBaseData(calItem, baseDataObject));
		} else {
			return new StrExpression(node);
		}
	}
}
