/*
 * Analyses the condition rows of a query source join relation to decide whether two entities can
 * be joined and at which table level. conditionTrans walks each row and resolves both sides
 * through parseJoinItem. parseJoinItem uses genJoinFieldDetail, which hands off to
 * setMulOrGroupProp, and the two call each other again for entry and sub-entry fields. Together
 * they find the physical table that holds a field: the main table, an entry, a sub-entry, the
 * multilingual "_L" table or a table-group split table. Each row gets a join number ranking that
 * level, and the relation is joinable when at least one row has both fields on their entity's main
 * table. itemIsField decides beforehand whether the right side names a field or is a constant.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.complexobj.util.FieldFullPathParseUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.ksql.QueryField;
import kd.hr.hbp.business.service.query.model.QueryJoinConditionRowDetail;
import kd.hr.hbp.business.service.query.model.QueryJoinEntityRelation;
import kd.hr.hbp.business.service.query.model.QueryJoinFieldDetail;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Holds only static methods and keeps no state between calls.
 */
public class QueryJoinExprUtil {

    /**
     * 查询欲关联实例
     * 
     * @param queryEntityType
     * @param joinRelation
     * @param relEntityMap
     * @param queryFields
     * @return
     */
    public static QueryJoinEntityRelation conditionTrans(QueryEntityType queryEntityType, QuerySourceJoinRelation joinRelation,
        Map<String, String> relEntityMap, List<QueryField> queryFields) {
        // Keyed by alias so parseJoinItem can attach the QueryField whose alias equals the raw
        // join expression; Collectors.toMap throws IllegalStateException if two query fields share
        // an alias.
        Map<String, QueryField> queryFieldMap = queryFields.stream().collect(Collectors.toMap(QueryField::getAlias, Function.identity()));
        QueryJoinEntityRelation joinEntityRelation = new QueryJoinEntityRelation(joinRelation);
        // 分析关联条件
        List<QSConditionRow> conditions = joinRelation.getCondition();
        List<QueryJoinConditionRowDetail> joinRowList = new ArrayList<>(conditions.size());
        // One instance is reused for every row and passed into parseJoinItem, which uses it to
        // resolve related entity types.
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        // 遍历所有行，看是否都满足条件
        for (QSConditionRow condition : conditions) {
            QueryJoinConditionRowDetail joinConditionRowDetail = new QueryJoinConditionRowDetail(condition);
            // 获取当前查询的主实体；
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(joinRelation.getEntityNumber());
            // 解析左字段
            QueryJoinFieldDetail leftJoinFieldDetail =
                parseJoinItem(condition.getLeftItem().toString(), relEntityMap, mainEntityType, mainEntityTypeUtil, queryFieldMap);
            joinConditionRowDetail.setLeftField(leftJoinFieldDetail);
            // 解析右字段--右字段如果是字段或者一个指向多个实体的字段的话
            String rightItem = condition.getRightItem().toString();
            // Only a right side that resolves to a field is parsed; a constant such as 'abc' gets
            // join number 9, and its right field stays unset, so that row can never set canJoin.
            if (itemIsField(queryEntityType, rightItem)) {
                QueryJoinFieldDetail rightJoinFieldDetail =
                    parseJoinItem(rightItem, relEntityMap, mainEntityType, mainEntityTypeUtil, queryFieldMap);
                joinConditionRowDetail.setRightField(rightJoinFieldDetail);
                // 双方字段都在各自主表上时可关联
                if (leftJoinFieldDetail.getFieldRealTable().equals(leftJoinFieldDetail.getMainTable())
                    && rightJoinFieldDetail.getFieldRealTable().equals(rightJoinFieldDetail.getMainTable())) {
                    // Holds only when neither field was moved to an entry, sub-entry, "_L" or
                    // group table, because each of those overwrites fieldRealTable while mainTable
                    // keeps the top-level entity table.
                    joinConditionRowDetail.setCanJoin(true);
                }
                // The checks run from the most complex level down: split table 4, then sub-entry
                // 3, then entry 2, then main table 1. For example, a left field on an entry and a
                // right field in a group split table give 4, not 2. A sub-entry field also carries
                // an entry table but is caught first as 3.
                if (!HRStringUtils.isNotEmpty(leftJoinFieldDetail.getSplitTable())
                    && !HRStringUtils.isNotEmpty(rightJoinFieldDetail.getSplitTable())) {
                    // 双方都不分表
                    if (!HRStringUtils.isNotEmpty(leftJoinFieldDetail.getSubEntryTable())
                        && !HRStringUtils.isNotEmpty(rightJoinFieldDetail.getSubEntryTable())) {
                        // 不在子分录
                        if (!HRStringUtils.isNotEmpty(leftJoinFieldDetail.getEntryTable())
                            && !HRStringUtils.isNotEmpty(rightJoinFieldDetail.getEntryTable())) {
                            // 不在单据体上
                            if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getMainTable())
                                || HRStringUtils.isNotEmpty(rightJoinFieldDetail.getMainTable())) {
                                // 在主表上
                                joinConditionRowDetail.setJoinNum(1);
                            }
                        } else {
                            // 含有单据体
                            joinConditionRowDetail.setJoinNum(2);
                        }
                    } else {
                        // 含有二级分录
                        joinConditionRowDetail.setJoinNum(3);
                    }
                } else {
                    // 含有分表
                    joinConditionRowDetail.setJoinNum(4);
                }

            } else {
                // 右侧不是字段（如常量）
                joinConditionRowDetail.setJoinNum(9);
            }
            joinRowList.add(joinConditionRowDetail);
        }
        joinEntityRelation.setJoinRowList(joinRowList);
        // 只要有个条件行分析认为能关联，那么就算能关联
        boolean canJoin = false;
        // A single joinable row makes the whole relation joinable, even when other rows only sit
        // on entries or compare with constants.
        for (QueryJoinConditionRowDetail detail : joinEntityRelation.getJoinRowList()) {
            if (detail.isCanJoin()) {
                canJoin = true;
                break;
            }
        }
        joinEntityRelation.setJoinAble(canJoin);
        return joinEntityRelation;
    }

    /**
     * 解析条件是否为一个单独字段
     * 
     * @param queryEntityType
     * @param exprStr 表达式
     * @return
     */
    public static boolean itemIsField(QueryEntityType queryEntityType, String exprStr) {
        // A null or empty expression is treated as not a field.
        if (HRStringUtils.isEmpty(exprStr)) {
            return false;
        }
        // 首先判断是否为常量
        if (exprStr.startsWith("'") && exprStr.endsWith("'")) {
            return false;
        }
        // Only the segment before the first dot is examined. "org.name" is a field when "org" is a
        // join entity alias or a property of the edit entity; a bare number matches neither and
        // returns false.
        String[] exprArr = exprStr.split("\\.");
        String firstStr = exprArr[0];
        // 如果第一个字符是一个关联实体的别名，那么其肯定为字段
        for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
            if (joinEntity.getAlias().equals(firstStr)) {
                return true;
            }
        }
        // 获取主实体类型
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(queryEntityType.getEditEntityName());
        // 如果是对应主实体下面的字段，那么其肯定为字段
        DynamicProperty property = mainEntityType.getProperty(firstStr);
        if (property != null) {
            return true;
        }
        return false;
    }

    /**
     * 解析关联字段
     * 
     * @param exprStr
     * @param relEntityMap
     * @param mainEntityType
     * @param mainEntityTypeUtil
     * @return
     */
    private static QueryJoinFieldDetail parseJoinItem(String exprStr, Map<String, String> relEntityMap,
        MainEntityType mainEntityType, MainEntityTypeUtil mainEntityTypeUtil, Map<String, QueryField> queryFieldMap) {
        // 获取字段所属的关联实体编码
        String relEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, exprStr);
        // 如果没有映射实体，那么就是主实体的简单属性
        QueryJoinFieldDetail joinFieldDetail;
        // 如果为空，那么就是主实体字段
        if (HRStringUtils.isEmpty(relEntityNumber)) {
            // Without a related entity number, the expression is resolved on the current main
            // entity with no alias prefix to strip.
            joinFieldDetail = genJoinFieldDetail(null, mainEntityType, exprStr, "");
            // 可作为中间表的主表，与关联实体关联
            joinFieldDetail.setMainEntityField(true);
        } else {
            // 出现第一个点之前的，均为关联实体的别名
            MainEntityType joinEntityType = mainEntityTypeUtil.getMainEntityType(relEntityNumber);
            // Example: "a.b.c" gives alias "a", prefix "a." and realField "b.c", which is then
            // resolved on the related entity's type.
            String[] fieldAliasArr = exprStr.split("\\.");
            String relEntityAlias = fieldAliasArr[0];
            String fieldPrex = relEntityAlias + ".";
            String realField = exprStr.replaceFirst(relEntityAlias + "\\.", "");
            joinFieldDetail = genJoinFieldDetail(null, joinEntityType, realField, fieldPrex);
            // 关联实体字段，不能作为中间表的主表，与关联实体关联
            joinFieldDetail.setMainEntityField(false);
        }
        // Looks up by the full expression including any alias prefix, so an expression with no
        // matching query field alias stores null field info.
        QueryField queryField = queryFieldMap.get(exprStr);
        joinFieldDetail.setFieldInfo(queryField);
        return joinFieldDetail;
    }

    /**
     * 解析所属表
     * 
     * @param joinFieldDetail
     * @param originField
     * @param fieldPrex
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private static QueryJoinFieldDetail genJoinFieldDetail(QueryJoinFieldDetail joinFieldDetail,
        DynamicObjectType dynamicObjectType, String originField, String fieldPrex) {
        // The full path is tried first, then only its first segment; "entry.qty" normally resolves
        // to the "entry" property, which setMulOrGroupProp then descends into.
        String[] fieldAliasArr = originField.split("\\.");
        DynamicProperty property = dynamicObjectType.getProperty(originField);
        if (property == null) {
            property = dynamicObjectType.getProperty(fieldAliasArr[0]);
        }
        // Neither lookup matched, so the expression cannot be placed in any table and the whole
        // join analysis fails with a business exception.
        if (property == null) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("%s无法解析。", "JoinExprUtil_0", "hrmp-hbp-business", new Object[0]), originField));
        }
        // 获取表名、主键
        String mainTable = dynamicObjectType.getAlias();
        String mainTablePk = dynamicObjectType.getPrimaryKey().getAlias();
        // A null detail marks the first call, so mainTable and its primary key are recorded only
        // for the top-level entity. Recursive calls for entries pass the existing detail and only
        // move fieldRealTable.
        if (joinFieldDetail == null) {
            joinFieldDetail = new QueryJoinFieldDetail();
            joinFieldDetail.setMainTable(mainTable);
            joinFieldDetail.setMainTablePk(mainTablePk);
        }
        joinFieldDetail.setFieldRealTable(mainTable);
        // 隐私中心字段不能使用，报错
        if (property instanceof ISimpleProperty) {
            // Only simple properties are checked; joining on a field encrypted by the privacy
            // center is rejected.
            if (PrivacyCenterServiceHelper.isEncryptField(property)) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("实体关联不可使用隐私中心字段：%s。", "JoinExprUtil_1", "hrmp-hbp-business", new Object[0]),
                        originField));
            }
        }
        // 如果调用次一级，那么在这里去掉这个实体的前缀
        return setMulOrGroupProp(property, originField, joinFieldDetail, mainTable, fieldPrex);
    }

    /**
     * 设置多语言文本或者分组分表
     * 
     * @param property
     * @param originField
     * @param joinFieldDetail
     * @param mainTable
     * @param fieldPrex
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private static QueryJoinFieldDetail setMulOrGroupProp(DynamicProperty property, String originField,
        QueryJoinFieldDetail joinFieldDetail, String mainTable, String fieldPrex) {
        // 如果属性为单据体，那么就是在单据体上---当前只取字段本身即可
        if (property instanceof EntryProp) {
            // Example "entry.sub.qty": the path is first cut to "sub.qty" and the entry table is
            // recorded. Because "sub" is a sub-entry, it is cut again to "qty" and the sub-entry
            // table becomes the real table, after which "qty" is resolved on the sub-entry type.
            String[] split = originField.split("\\.");
            DynamicObjectType entryType = (((EntryProp)property).getDynamicCollectionItemPropertyType());
            originField = originField.replaceFirst(split[0] + "\\.", "");
            joinFieldDetail.setEntryTable(entryType.getAlias());
            joinFieldDetail.setEntryTablePk(entryType.getPrimaryKey().getAlias());
            joinFieldDetail.setFieldRealTable(entryType.getAlias());
            if (split.length >= 2) {
                DynamicProperty secondProp = entryType.getProperty(split[1]);
                if (secondProp instanceof SubEntryProp) {
                    entryType = ((SubEntryProp)secondProp).getDynamicCollectionItemPropertyType();
                    originField = originField.replaceFirst(split[1] + "\\.", "");
                    joinFieldDetail.setSubEntryTable(entryType.getAlias());
                    joinFieldDetail.setSubEntryTablePk(entryType.getPrimaryKey().getAlias());
                    joinFieldDetail.setFieldRealTable(entryType.getAlias());
                }
            }
            // The recursion passes the entry type as the object type, so later "_L" or group
            // suffixes are built from the entry's table alias, not from the top-level table.
            return genJoinFieldDetail(joinFieldDetail, entryType, originField, fieldPrex);
        }
        // 如果字段是多语言文本
        if (property instanceof MuliLangTextProp) {
            joinFieldDetail.setMulangField(true);
            // Multilingual text lives in the companion table named with an "_L" suffix, which is
            // treated as a split table and therefore as join number 4.
            joinFieldDetail.setSplitTable(mainTable + "_L");
            joinFieldDetail.setFieldRealTable(mainTable + "_L");
            // 是否是分组分表
        } else {
            // A property with a table group is stored in a split table named table_group, so table
            // "t_a" with group "g1" gives "t_a_g1". Without a group, the field stays on the table
            // already recorded.
            String tableGroup = property.getTableGroup();
            if (HRStringUtils.isNotEmpty(tableGroup)) {
                String splitTable = mainTable + "_" + tableGroup;
                joinFieldDetail.setSplitTable(splitTable);
                joinFieldDetail.setFieldRealTable(splitTable);
            }
        }
        return joinFieldDetail;
    }

}
