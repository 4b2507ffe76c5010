/*
 * Turns the condition rows of a complex-object join relation into table-level join details and
 * tests them. conditionTrans walks each row and resolves its left field, and also its right field
 * when the right side is a field, through parseJoinItem. parseJoinItem strips any entity or alias
 * prefix and hands off to genJoinFieldDetail. That method and setMulOrGroupProp call each other to
 * descend through entry and subentry properties, recording the header, entry, subentry, split or
 * multilingual table that really holds the field. Each row's joinNum and canJoin flags are then
 * derived from those tables, while conditionContainEntrySplit does a lighter lookup of the same
 * expressions.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.JoinConditionRowDetail;
import kd.hr.hbp.business.service.complexobj.model.JoinEntityRelation;
import kd.hr.hbp.business.service.complexobj.model.JoinFieldDetail;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class JoinExprUtil {

	/**
	 * desc: whether any field of the join condition lies in an entry.
	 *
	 * @param anObjJoinRelation
	 * @return boolean
	 */
	public static boolean conditionContainEntrySplit(HRComplexObjJoinRelation anObjJoinRelation) {
		MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

		// Returns true at the first row whose left field, or right field when the right side is a
		// field, resolves to an entry property. An empty condition list gives false, and an item
		// that resolves to null counts as not in an entry.
		for (HRComplexObjConditionRow row : anObjJoinRelation.getCondition()) {
			DynamicProperty property = getDynamicProperty(anObjJoinRelation, row.getLeftItem(), mainEntityTypeUtil);
			if (property instanceof EntryProp) {
				return true;
			}

			if (row.isRightFieldItem()) {
				DynamicProperty rightProp = getDynamicProperty(anObjJoinRelation, row.getRightItem(),
						mainEntityTypeUtil);
				if (rightProp instanceof EntryProp) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Uses the relation's own entity unless the first dotted segment equals the related alias; in
	 * that case the alias is stripped and the related entity is used; a leading number of the
	 * relation's own entity is stripped too. For example, with alias "b",
	 * "b.entry.name" is looked up on the related entity as "entry.name", then as "entry". Throws
	 * if the relation has no alias.
	 */
	private static DynamicProperty getDynamicProperty(HRComplexObjJoinRelation anObjJoinRelation, String leftItem,
			MainEntityTypeUtil mainEntityTypeUtil) {
		String originField = leftItem;
		String[] fieldAliasArr = leftItem.split("\\.");
		String firstField = fieldAliasArr[0];

		String entityNumber = anObjJoinRelation.getEntityNumber();
		if (anObjJoinRelation.getRelEntityAlias().equals(firstField)) {
			entityNumber = anObjJoinRelation.getRelEntityNumber();
			originField = originField.replaceFirst(firstField + "\\.", "");
		} else if (entityNumber.equals(firstField)) {
			originField = originField.replaceFirst(firstField + "\\.", "");
		}
		// A prefix matching neither the alias nor the entity number is left in place, and the
		// whole item is then looked up on the relation's own entity.
		MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(entityNumber);

		String[] originFieldArr = originField.split("\\.");

		DynamicProperty property = entityType.getProperty(originField);
		if (property == null) {
			property = entityType.getProperty(originFieldArr[0]);
		}
		return property;
	}

	/**
	 * desc: converts the join conditions into row details with their table information.
	 *
	 * @param mainEntityNumber
	 * @param anObjJoinRelation
	 * @param relEntityMap
	 * @param entityFieldInfoMap
	 * @return kd.hr.hbp.business.service.complexobj.model.JoinEntityRelation
	 */
	public static JoinEntityRelation conditionTrans(String mainEntityNumber, HRComplexObjJoinRelation anObjJoinRelation,
			Map<String, String> relEntityMap, Map<String, EntityFieldInfo> entityFieldInfoMap) {
		// Each condition row becomes one JoinConditionRowDetail in the same order, and the list is
		// attached to the relation before joinAble is computed from it.
		JoinEntityRelation joinEntityRelation = new JoinEntityRelation(anObjJoinRelation);

		List<HRComplexObjConditionRow> conditions = joinEntityRelation.getJoinRelation().getCondition();
		List<JoinConditionRowDetail> joinRowList = new ArrayList<>(conditions.size());
		MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

		for (HRComplexObjConditionRow condition : conditions) {
			JoinConditionRowDetail joinConditionRowDetail = new JoinConditionRowDetail(condition);
			// The relation's own entity is the default for the row. It switches to the main entity
			// only when the left item is prefixed with the main entity number and that entity
			// differs from the relation's. The choice made from the left item also applies to the
			// right item.
			MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(anObjJoinRelation.getEntityNumber());
			String leftItem = condition.getLeftItem();
			if (leftItem.startsWith(mainEntityNumber + ".") && !mainEntityNumber.equals(anObjJoinRelation.getEntityNumber())) {
				mainEntityType = mainEntityTypeUtil.getMainEntityType(mainEntityNumber);
			}

			JoinFieldDetail leftJoinFieldDetail = parseJoinItem(leftItem, relEntityMap, mainEntityType,
					entityFieldInfoMap, mainEntityTypeUtil);
			joinConditionRowDetail.setLeftField(leftJoinFieldDetail);

			// Only a field-to-field row can become canJoin, and only when both fields sit in their
			// entity's own main table, with no entry, subentry, split or multilingual table
			// recorded for either. A value row gets joinNum 9, keeps no right field and never sets
			// canJoin.
			if (condition.isRightFieldItem()) {
				JoinFieldDetail rightJoinFieldDetail = parseJoinItem(condition.getRightItem(), relEntityMap,
						mainEntityType, entityFieldInfoMap, mainEntityTypeUtil);
				joinConditionRowDetail.setRightField(rightJoinFieldDetail);

				// joinNum: 1 main table, 2 entry, 3 subentry, 4 split table, 9 right side is a value

				if (leftJoinFieldDetail.getFieldRealTable().equals(leftJoinFieldDetail.getMainTable())
						&& rightJoinFieldDetail.getFieldRealTable().equals(rightJoinFieldDetail.getMainTable())) {
					// both fields are in their main tables
					joinConditionRowDetail.setCanJoin(true);
				}

				// The checks run from the most specific table outward, so a split table on either
				// side gives 4 even if the other side is in an entry. For example, left in an
				// entry and right in a header table gives 2. If neither side has a main table
				// name, joinNum is left unset.
				if (!HRStringUtils.isNotEmpty(leftJoinFieldDetail.getSplitTable())
						&& !HRStringUtils.isNotEmpty(rightJoinFieldDetail.getSplitTable())) {

					if (!HRStringUtils.isNotEmpty(leftJoinFieldDetail.getSubEntryTable())
							&& !HRStringUtils.isNotEmpty(rightJoinFieldDetail.getSubEntryTable())) {

						if (!HRStringUtils.isNotEmpty(leftJoinFieldDetail.getEntryTable())
								&& !HRStringUtils.isNotEmpty(rightJoinFieldDetail.getEntryTable())) {

							if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getMainTable())
									|| HRStringUtils.isNotEmpty(rightJoinFieldDetail.getMainTable())) {
								// main table
								joinConditionRowDetail.setJoinNum(1);
							}
						} else {
							// entry
							joinConditionRowDetail.setJoinNum(2);
						}
					} else {
						// subentry
						joinConditionRowDetail.setJoinNum(3);
					}
				} else {
					// split table
					joinConditionRowDetail.setJoinNum(4);
				}

			} else {
				// right side is a value
				joinConditionRowDetail.setJoinNum(9);
			}

			joinRowList.add(joinConditionRowDetail);
		}

		joinEntityRelation.setJoinRowList(joinRowList);

		// The relation is joinable as soon as any one row is canJoin. With no rows, or only value
		// rows, joinAble is false.
		boolean canJoin = false;
		for (JoinConditionRowDetail row : joinEntityRelation.getJoinRowList()) {
			if (row.isCanJoin()) {
				canJoin = true;
				break;
			}
		}
		joinEntityRelation.setJoinAble(canJoin);

		return joinEntityRelation;
	}

	/**
	 * desc: resolves one field expression of a join condition.
	 *
	 * @param exprStr
	 * @param relEntityMap
	 * @param mainEntityType
	 * @param entityFieldInfoMap
	 * @param mainEntityTypeUtil
	 * @return JoinFieldDetail
	 */
	private static JoinFieldDetail parseJoinItem(String exprStr, Map<String, String> relEntityMap,
			MainEntityType mainEntityType, Map<String, EntityFieldInfo> entityFieldInfoMap,
			MainEntityTypeUtil mainEntityTypeUtil) {
		JoinFieldDetail joinFieldDetail;

		// The field info is keyed by the expression exactly as written, before any prefix is
		// stripped below.
		EntityFieldInfo fieldInfo = entityFieldInfoMap.get(exprStr);

		String relEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, exprStr);
		// An empty entity number means the expression belongs to the entity passed in, which is
		// then resolved with an empty prefix.
		if (HRStringUtils.isEmpty(relEntityNumber)) {
			if (exprStr.startsWith(mainEntityType.getName() + ".")) {
				exprStr = exprStr.replaceFirst(mainEntityType.getName() + "\\.", "");
			}

			// field of the main entity
			joinFieldDetail = genJoinFieldDetail(null, mainEntityType, exprStr, "");
			joinFieldDetail.setMainEntityField(true);
		} else {
			MainEntityType joinEntityType = mainEntityTypeUtil.getMainEntityType(relEntityNumber);

			// field of a related entity, prefixed with its alias
			String[] fieldAliasArr = exprStr.split("\\.");
			// The first dotted segment is taken as the alias and removed once, so "b.entry.name"
			// is resolved on the related entity as "entry.name" with prefix "b.".
			String relEntityAlias = fieldAliasArr[0];

			String fieldPrex = relEntityAlias + ".";

			String realField = exprStr.replaceFirst(relEntityAlias + "\\.", "");
			joinFieldDetail = genJoinFieldDetail(null, joinEntityType, realField, fieldPrex);
			joinFieldDetail.setMainEntityField(false);
		}

		joinFieldDetail.setFieldInfo(fieldInfo);

		return joinFieldDetail;
	}

	/**
	 * Resolves originField on the given type, trying the full dotted path first and then only its
	 * first segment. On the first call joinFieldDetail is null, so a new detail records this
	 * type's table and key as the main table. When setMulOrGroupProp calls back with an entry or
	 * subentry type, the existing detail is reused, so its main table stays that of the top-level
	 * entity.
	 */
	@ExcludeFromJacocoGeneratedReport
	private static JoinFieldDetail genJoinFieldDetail(JoinFieldDetail joinFieldDetail,
			DynamicObjectType dynamicObjectType, String originField, String fieldPrex) {
		String[] fieldAliasArr = originField.split("\\.");
		DynamicProperty property = dynamicObjectType.getProperty(originField);
		if (property == null) {
			property = dynamicObjectType.getProperty(fieldAliasArr[0]);
		}

		// A field found under neither name ends the whole resolution with a KDBizException naming
		// the expression.
		if (property == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%s\u65e0\u6cd5\u89e3\u6790\u3002", "JoinExprUtil_0", "hrmp-hbp-business", new Object[0]), originField));
		}

		// On a recursive call this is the entry or subentry table, and fieldRealTable is set to it
		// next.
		String mainTable = dynamicObjectType.getAlias();
		String mainTablePk = dynamicObjectType.getPrimaryKey().getAlias();
		if (joinFieldDetail == null) {
			joinFieldDetail = new JoinFieldDetail();
			joinFieldDetail.setMainTable(mainTable);
			joinFieldDetail.setMainTablePk(mainTablePk);
		}

		// table that actually holds the field
		joinFieldDetail.setFieldRealTable(mainTable);

		// The check applies to the property found at this level, so a field reached through an
		// entry is checked on the recursive call.
		if (property instanceof ISimpleProperty && PrivacyCenterServiceHelper.isEncryptField(property)) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("\u5b9e\u4f53\u5173\u8054\u4e0d\u53ef\u4f7f\u7528\u9690\u79c1\u4e2d\u5fc3\u5b57\u6bb5\uff1a%s\u3002", "JoinExprUtil_1", "hrmp-hbp-business", new Object[0]), originField));
		}

		return setMulOrGroupProp(property, originField, joinFieldDetail, mainTable, fieldPrex);

	}

	/**
	 * Decides the table that really holds the field. Entries recurse, multilingual text goes to
	 * the table suffixed _L, and a property with a table group goes to a split table named after
	 * the table and the group. Any other field keeps the table set by genJoinFieldDetail.
	 */
	@ExcludeFromJacocoGeneratedReport
	private static JoinFieldDetail setMulOrGroupProp(DynamicProperty property, String originField,
			JoinFieldDetail joinFieldDetail, String mainTable, String fieldPrex) {
		if (property instanceof EntryProp) {
			// For "entry.sub.f", the entry segment is stripped to leave "sub.f". If "sub" is a
			// subentry property on the entry type, it is stripped too and "f" is resolved on the
			// subentry type, recording both the entry and the subentry table.
			String[] split = originField.split("\\.");
			DynamicObjectType entryType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
			originField = originField.replaceFirst(split[0] + "\\.", "");
			joinFieldDetail.setEntryTable(entryType.getAlias());
			joinFieldDetail.setEntryTablePk(entryType.getPrimaryKey().getAlias());
			joinFieldDetail.setFieldRealTable(entryType.getAlias());

			if (split.length >= 2) {
				DynamicProperty secondProp = entryType.getProperty(split[1]);
				if (secondProp instanceof SubEntryProp) {
					entryType = ((SubEntryProp) secondProp).getDynamicCollectionItemPropertyType();
					originField = originField.replaceFirst(split[1] + "\\.", "");
					joinFieldDetail.setSubEntryTable(entryType.getAlias());
					joinFieldDetail.setSubEntryTablePk(entryType.getPrimaryKey().getAlias());
					joinFieldDetail.setFieldRealTable(entryType.getAlias());
				}
			}

			// Recursion resolves the remaining path on the entry or subentry type. A multilingual
			// or grouped field inside an entry therefore gets a split table built from that
			// entry's table, not the header's.
			return genJoinFieldDetail(joinFieldDetail, entryType, originField, fieldPrex);

		} else if (property instanceof MuliLangTextProp) {
			joinFieldDetail.setMulangField(true);
			// mainTable is the table of the type being resolved, so for table T the split table is
			// T_L.
			joinFieldDetail.setSplitTable(mainTable + "_L");
			joinFieldDetail.setFieldRealTable(mainTable + "_L");
		} else {
			String tableGroup = property.getTableGroup();
			if (HRStringUtils.isNotEmpty(tableGroup)) {
				// For table T and group g the split table is T_g.
				String splitTable = mainTable + "_" + tableGroup;
				joinFieldDetail.setSplitTable(splitTable);
				joinFieldDetail.setFieldRealTable(splitTable);
			}
		}

		return joinFieldDetail;
	}

	/**
	 * Recognises a literal written as {ts'...'}; null or empty input is not a date.
	 */
	public static boolean isDateExpr(String itemVal) {
		if(HRStringUtils.isEmpty(itemVal)) {
			return false;
		}
		return itemVal.startsWith("{ts'") && itemVal.endsWith("'}");
	}

	@ExcludeFromJacocoGeneratedReport
	public static Date exprToDate(String itemVal) throws ParseException {
		if (!isDateExpr(itemVal)) {
			return null;
		}
		// Takes the text between the four-character opening {ts' and the first '}, then parses it
		// with HRDateTimeUtils, whose ParseException reaches the caller. A non-date input returns
		// null instead.
		String dataStr = itemVal.substring(4, itemVal.indexOf("'}"));
		return HRDateTimeUtils.parseDate(dataStr);
	}

}
