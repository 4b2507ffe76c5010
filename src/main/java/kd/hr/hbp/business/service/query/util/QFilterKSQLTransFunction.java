/*
 * Maps a QFilter written against query-entity property paths to one whose property is a
 * "tableAlias.column" reference for KSQL. apply normalizes the operator and passes constant
 * conditions through unchanged. It then resolves the entity and property the path names, through
 * QFilterUtilHR or getNestedBasicDataPropertyVO, and picks the physical table: the main table, the
 * "_L" table for multilingual fields, or a table-group table. It registers that table with
 * ksqlConfig and looks up its alias. processSpecialFilter then rewrites empty-value and empty-list
 * comparisons. The filter passed in may be mutated, and the result is the filter held by the
 * resolved vo.
 */
package kd.hr.hbp.business.service.query.util;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.Function;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.query.ksql.IKsqlConfig;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

public class QFilterKSQLTransFunction implements
                                       Function<QFilter, QFilter> {
    
    private static Log logger = LogFactory.getLog(QFilterKSQLTransFunction.class);
    
    /**
     * Its name keys the table-alias lookup in ksqlConfig.
     */
    private QueryEntityType queryEntity;
    
    private IKsqlConfig ksqlConfig;
    
    public QFilterKSQLTransFunction(QueryEntityType queryEntity, IKsqlConfig ksqlConfig) {
        this.queryEntity = queryEntity;
        this.ksqlConfig = ksqlConfig;
    }
    
    @Override
    public QFilter apply(QFilter filter) {
        // "ftlike" becomes "like" before anything else, so even the constant filters returned
        // below carry the rewritten operator.
        if ("ftlike".equals(filter.getCP())) {
            filter.__setCP("like");
        }
        // The two constant conditions, "1 != 1" and a property "1" with the value "1", have no
        // column to map and are returned unchanged.
        if (filter.toString().equalsIgnoreCase("1 != 1"))
            return filter;
        if (filter.getProperty().equals("1") && "1".equals(filter.getValue().toString()))
            return filter;

        QFilterUtilHR.convertPermQFilterEx(filter, queryEntity);

        // 是否有分录实体
        String entityName = null;
        Boolean isMainEntity = false;
        
        // A null sub-entity name means the path belongs to the main entity.
        entityName = QFilterUtilHR.getSubEntityName(filter.getProperty(), queryEntity);
        // 通常是主业务单据表
        if (entityName == null) {
            entityName = queryEntity.getEntityName();
            isMainEntity = true;
        }
        
        // 在当前的QueryEntity里获取filter字段的实体属性，而不是在QueryEntity的mainEntity中，否则分录为多层级的字段可能获取不到
        // 如果分录是二级，则获取二级分录的属性
        NestedBasicDataPropertyVO vo = QFilterUtilHR.changeSecondLvBDToFirstLvBDByFilterEx(filter.getProperty(), filter,
                queryEntity);
        // null时，当成是QueryEntity的主实体属性
        if (vo == null) {
            vo = getNestedBasicDataPropertyVO(filter, entityName, isMainEntity);
        }
        
        StringBuilder whereSql = new StringBuilder();

        // Example: with entity alias "t", a multilingual field maps to "t_L", and a field in table
        // group "a" maps to "t_a".
        String tableName = vo.mainEntityType.getAlias();
        if (vo.mutileLang) {
            tableName = tableName + "_L";
        } else {
            String tableGroup = vo.dataEntityProperty.getTableGroup();
            if (HRStringUtils.isNotEmpty(tableGroup))
                tableName = tableName + "_" + tableGroup;
        }

        // 取得实体别名，如果是父实体，则为空
        String entityAlias = QueryEntityUtil.getFieldEntityAlias(filter.getProperty(), queryEntity);

        //为了逐个过滤的时候，覆盖join别名，如果有的话
        ksqlConfig.addUnIgnoreTable(tableName);

        // 表别名，如 s_0
        String aliasName = ksqlConfig.getTableAliasMap(queryEntity.getName()).get(entityAlias).get(tableName);

        whereSql.append(aliasName);
        // 基础资料多值处理
        if (vo.dataEntityProperty instanceof MulBasedataProp) {
            // A multi-select field has no column of its own in this table, so the parent's primary
            // key column is used instead. The metadata comes from the vo's entity name, or from
            // its main entity type when that name is empty.
            MainEntityType dataEntityType = null;
            if (HRStringUtils.isEmpty(vo.getEntityName())) {
                dataEntityType = vo.getMainEntityType();
            } else {
                dataEntityType = EntityMetadataCache.getDataEntityType(vo.getEntityName());
            }
            FilterField filterField = FilterField.create(dataEntityType, vo.dataEntityProperty.getName());
            String entryPKAlias = filterField.getFieldProp().getParent().getPrimaryKey().getAlias();
            whereSql.append(".").append(entryPKAlias);
        } else {
            whereSql.append(".").append(vo.dataEntityProperty.getAlias());
        }
        
        // Failures, including reflection errors, are only logged, and the filter keeps its
        // operator and value as they were.
        try {
            processSpecialFilter(vo.filter, vo.dataEntityProperty);
        } catch (Exception e) {
            logger.error(e);
        }
        // The property is replaced last because processSpecialFilter still needs the dotted path
        // to test whether its final segment is "id".
        vo.filter.__setProperty(whereSql.toString());
        return vo.filter;
    }
    
    /**
     * Resolves the property name from the dotted path. For the main entity, a first segment equal
     * to the entity name is skipped: "entity.name" and "name" both resolve to "name". For a
     * sub-entity the second segment is used. A lone sub-entity name compared "=" to an empty value
     * resolves to "id", and ".id" is appended to the filter's property.
     */
    @ExcludeFromJacocoGeneratedReport
    private NestedBasicDataPropertyVO getNestedBasicDataPropertyVO(QFilter filter, String entityName,
            Boolean isMainEntity) {
        NestedBasicDataPropertyVO vo = new NestedBasicDataPropertyVO();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        vo.mainEntityType = dataEntityType;
        
        String propertyname = null;
        String[] nameKeys = filter.getProperty().split("\\.");
        if (isMainEntity) {
            String mainEntityName = queryEntity.getEntityName();
            if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                propertyname = nameKeys[1];
            } else {
                propertyname = nameKeys[0];
            }
        } else if (nameKeys.length < 2 && filter.getCP().equals("=") && (filter.getValue() instanceof QEmptyValue)) {
            // 只有子实体名的空值筛选，按子实体的id处理
            propertyname = "id";
            filter.__setProperty(filter.getProperty() + ".id");
        } else {
            // 引擎传过来的可能是子实体.筛选字段，也可能是单筛选字段
            if (nameKeys.length < 2) {
                logger.error("QFilterKSQLTransFunction ERROR:{},", filter);
            }
            propertyname = nameKeys[1];
        }
        
        DynamicProperty dynamicProperty = dataEntityType.getProperty(propertyname);
        
        // An unknown property stops the whole translation with a business exception naming the
        // entity.
        if (dynamicProperty == null) {
            logger.info("QFilterKSQLTransFunction.apply entitynum:{}, propertyname:{}, qfilter:{}",
                    queryEntity.getName(), propertyname, filter.toString());
            throw new KDBizException(queryEntity.getName() + " not exists property:" + propertyname);
        }
        
        // Marks the vo as multilingual, which makes apply use the "_L" table.
        if ((dynamicProperty) instanceof ILocaleProperty) {
            vo.mutileLang = true;
        }

        // 判断filter里的字段是否是隐私字段
        if (ORMConfig.PRIVACY_ENABLE.getBoolean() && PrivacyCenterServiceHelper.isEncryptField(dynamicProperty)) {
            QFilterUtilHR.handlePrivacyProperty(dynamicProperty, filter, queryEntity, propertyname);
            return getNestedBasicDataPropertyVO(filter, entityName, isMainEntity);
        }
        vo.dataEntityProperty = dynamicProperty;
        vo.filter = filter;
        return vo;
    }
    
    /**
     * Rewrites comparisons the database cannot express directly. The steps run in order, so the
     * empty-collection rule at the end overrides earlier choices.
     */
    @ExcludeFromJacocoGeneratedReport
    private void processSpecialFilter(QFilter filter, IDataEntityProperty property)
            throws NoSuchFieldException, SecurityException, IllegalArgumentException,
            IllegalAccessException {
        
        // A "not exists" whose value text is "1 = 1" becomes "= 0L".
        if (filter.getCP().equalsIgnoreCase("not exists") && filter.getValue().toString().equalsIgnoreCase("1 = 1")) {
            filter.__setCP("=");
            filter.__setValue(0L);
            return;
        }
        
        String[] nameKeys = filter.getProperty().split("\\.");
        // A path ending in "id" with an empty value is rewritten whatever its operator. A base
        // data field with a long reference id gets the decimal empty operator, a varchar reference
        // id gets the text empty operator, and any other property gets "is null".
        if ((nameKeys[nameKeys.length - 1]).equalsIgnoreCase("id")) {
            if ((null != filter.getValue()) && (filter.getValue() instanceof QEmptyValue)) {
                if (property instanceof BasedataProp) {
                    IDataEntityProperty refIdProp = ((BasedataProp) property).getRefIdProp();
                    if (refIdProp instanceof LongProp) {
                        resetDecimalFilter(filter);
                    } else if (refIdProp instanceof VarcharProp) {
                        resetVarcharFilter(filter);
                    } else {
                        filter.__setCP("is null");
                    }
                } else {
                    filter.__setCP("is null");
                }
            }
        } else {
            // For other paths, only "=" against an empty value is rewritten: a decimal property
            // gets the decimal empty operator, a text property gets the text empty operator, and
            // anything else gets "is null".
            if ((filter.getCP()).equals("=") && (filter.getValue() instanceof QEmptyValue)) {
                if (property instanceof DecimalProp) {
                    resetDecimalFilter(filter);
                } else if (property instanceof TextProp) {
                    resetVarcharFilter(filter);
                } else {
                    filter.__setCP("is null");
                }

            }
        }

        // in null 视为 is null
        if (filter.getCP().equalsIgnoreCase("in") && filter.getValue() == null) {
            filter.__setCP("is null");
        }

        // 参数值为空列表，转化为 is null
        if (filter.getValue() != null && (filter.getValue() instanceof Collection)) {
            Collection cl = (Collection) filter.getValue();
            if (cl.isEmpty()) {
                filter.__setCP("is null");
            }
        }
    }
    
    /**
     * Writes the private field "cp" by reflection. getDeclaredField looks only at the filter's
     * exact runtime class, so a subclass of QFilter raises NoSuchFieldException here.
     */
    @ExcludeFromJacocoGeneratedReport
    private void resetVarcharFilter(QFilter filter) throws NoSuchFieldException, IllegalAccessException {
        Field field = filter.getClass().getDeclaredField("cp");
        field.setAccessible(true);
        field.set(filter, QFilterUtilHR.hrEmptyText);
    }
    
    /**
     * Same reflective write as resetVarcharFilter, but it stores QFilterUtilHR.hrEmptyDecimal.
     */
    @ExcludeFromJacocoGeneratedReport
    private void resetDecimalFilter(QFilter filter) throws NoSuchFieldException, IllegalAccessException {
        Field field = filter.getClass().getDeclaredField("cp");
        field.setAccessible(true);
        field.set(filter, QFilterUtilHR.hrEmptyDecimal);
    }
    
}
