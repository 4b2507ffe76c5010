/*
 * Builds the column list of a KSQL SELECT for a query entity. It turns entity field aliases into
 * fragments of the form tableAlias.column as alias$, using metadata from EntityMetadataCache and
 * table aliases from KsqlConfig. getSelectListSql starts from the key list of getPkSelectList and
 * then adds each query select field, while getMainEntityPkSelectList builds the main key plus the
 * order-by fields. Both route each field to the main entity or a join entity by the first segment
 * of its alias. They then call genSimpleSelectList, which skips aliases already held in a shared
 * set so each alias appears once. Every fragment ends in a comma, and the builders cut the last
 * one off before returning.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryKSqlUtil;

import org.apache.commons.lang.StringUtils;

public class QueryKSqlSelectListParse {
    private final static Log LOGGER = LogFactory.getLog(QueryKSqlSelectListParse.class);
    /**
     * Source of the table alias map: for a query entity number it gives, per entity key (the edit
     * entity number or a join alias), a map from table name to the SQL table alias used in the
     * statement.
     */
    private KsqlConfig ksqlConfig;
    public QueryKSqlSelectListParse(KsqlConfig ksqlConfig){
        this.ksqlConfig = ksqlConfig;

    }

    /**
     * 获取数据主键id select list
     * @param queryEntityInfo
     * @return
     */
    public String getPkSelectList(QueryEntityInfo queryEntityInfo){
        // Passing null means the emitted aliases are not recorded anywhere.
        return getPkSelectList(queryEntityInfo,null);
    }

    /**
     * 获取数据主键id select list
     * @param queryEntityInfo
     * @return
     */
    public String getPkSelectList(QueryEntityInfo queryEntityInfo,Set<String> recordFieldAlias){
        StringBuilder selectList = new StringBuilder();

        // The outer key is the edit entity number or a join alias and the inner key is a table
        // name; the chained gets below need both levels to be present.
        Map<String,Map<String,String>> entityTableAliasMap = ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum());

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryEntityInfo.getEditEntityNum());

        ISimpleProperty primaryKey = entityType.getPrimaryKey();
        selectList.append(composeSimpleSelectList(entityTableAliasMap.get(queryEntityInfo.getEditEntityNum()).get(queryEntityInfo.getEditEntityTable()),primaryKey.getAlias(),primaryKey.getName()));

        if(recordFieldAlias != null) {

            // Recording the key name lets genSimpleSelectList skip a later select field with the
            // same alias, so the key is not selected twice.
            recordFieldAlias.add(primaryKey.getName());
        }


        List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
        for (JoinEntity joinEntity : joinEntitys) {
            String joinEntityName = joinEntity.getEntityName();
            MainEntityType joinEntityType = EntityMetadataCache.getDataEntityType(joinEntityName);
            String joinEntityTable = HREntityHelper.getTableName(joinEntityName);
            // Join keys are qualified with the join alias, so alias org and key id give org.id,
            // rendered as org$id$, which keeps them apart from the main key.
            String joinEntityPkFieldAlias = joinEntity.getAlias() + "." + joinEntityType.getPrimaryKey().getName();
            selectList.append(composeSimpleSelectList(entityTableAliasMap.get(joinEntity.getAlias()).get(joinEntityTable), joinEntityType.getPrimaryKey().getAlias(),
                    joinEntityPkFieldAlias));

            if(recordFieldAlias != null) {
                recordFieldAlias.add(joinEntityPkFieldAlias);
            }
        }

        String selectSql = selectList.toString();
        // Every fragment ends with a comma and the main key always adds one, so the string is
        // never empty here and cutting at the last comma leaves a valid list.
        if(HRStringUtils.isNotEmpty(selectSql)) {
            selectSql = selectSql.substring(0, selectSql.lastIndexOf(","));
        }
        return selectSql;
    }

    /**
     * Builds the main entity's key column followed by one column per order-by field, using the
     * table alias map given by the caller rather than the one from ksqlConfig.
     */
    public String getMainEntityPkSelectList(String orderBy,QueryEntityInfo queryEntityInfo,Map<String,Map<String,String>> entityTableAliasMap){
        StringBuilder selectList = new StringBuilder();

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryEntityInfo.getEditEntityNum());

        ISimpleProperty primaryKey = entityType.getPrimaryKey();

        // A local set seeded with the key name, so an order-by on the key itself adds no second
        // column.
        Set<String> recordFieldAlias = new HashSet<>();

        recordFieldAlias.add(primaryKey.getName());
        selectList.append(composeSimpleSelectList(entityTableAliasMap.get(queryEntityInfo.getEditEntityNum()).get(queryEntityInfo.getEditEntityTable()),primaryKey.getAlias(),primaryKey.getName()));

        if(StringUtils.isNotEmpty(orderBy)){
            // Keeps only the field aliases, so "org.number desc,id" becomes "org.number,id".
            // Lower-casing comes first, so "DESC" and "ASC" are removed too; only where they end an
            // item, so a field such as "description" keeps its name.
            orderBy = orderBy.toLowerCase().replaceAll("\\s+desc(?=\\s*(,|$))","").replaceAll("\\s+asc(?=\\s*(,|$))","").trim();
            // Splitting on commas together with their surrounding spaces yields bare aliases such
            // as org.number and id.
            String[] orderBys = orderBy.split("\\s*,\\s*");

            List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();

            // Collectors.toMap throws IllegalStateException if two join entities share an alias.
            Map<String,JoinEntity> joinEntityMap = joinEntitys.stream().collect(Collectors.toMap(JoinEntity::getAlias,Function.identity()));

            for(String queryFieldAlias : orderBys) {
                String[] fieldAliasArr = queryFieldAlias.split("\\.");
                String firstField = fieldAliasArr[0];
                // A first segment equal to a join alias sends the field to that join entity;
                // anything else is read as a field of the edit entity.
                JoinEntity joinEntity = joinEntityMap.get(firstField);

                String curEntityNum = null;
                String curEntityAlias = null;
                String curFieldAlias = null;
                String fieldPrefix = null;

                if(joinEntity != null) {

                    curEntityNum = joinEntity.getEntityName();
                    curEntityAlias = joinEntity.getAlias();
                    fieldPrefix = firstField;
                    // Removes the join alias prefix, so org.number becomes number before it is
                    // converted.
                    String realFieldAlias = queryFieldAlias.replaceFirst(firstField+".","");
                    curFieldAlias = QueryKSqlUtil.convertFieldAlias(joinEntity.getEntityName(),firstField,realFieldAlias);
                } else {
                    curEntityNum = queryEntityInfo.getEditEntityNum();
                    // In the alias map the main entity is keyed by its own entity number, matching
                    // the lookup in getPkSelectList.
                    curEntityAlias = queryEntityInfo.getEditEntityNum();
                    curFieldAlias = QueryKSqlUtil.convertFieldAlias(queryEntityInfo.getEditEntityNum(),"",queryFieldAlias);
                    fieldPrefix = "";

                }

                selectList.append(genSimpleSelectList(curEntityNum,entityTableAliasMap.get(curEntityAlias),fieldPrefix,curFieldAlias,recordFieldAlias));


            }
        }

        String selectSql = selectList.toString();

        if(HRStringUtils.isNotEmpty(selectSql)) {

            selectSql = selectSql.substring(0, selectSql.lastIndexOf(","));
        }
        return selectSql;
    }
    /**
     * select list sql
     *
     * @param queryEntityInfo
     * @return
     */
    public String getSelectListSql(QueryEntityInfo queryEntityInfo) {

        Set<String> recordFieldAlias = new HashSet<>();


        // The key columns come first and their aliases go into recordFieldAlias, so select fields
        // that repeat a key are dropped later.
        StringBuilder selectList = new StringBuilder(getPkSelectList(queryEntityInfo,recordFieldAlias));

        // This separator is always added; if no select field contributes, it becomes the last
        // comma and is cut off at the end.
        selectList.append(",");

        Map<String,Map<String,String>> entityTableAliasMap = ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum());

        List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
        Map<String,JoinEntity> joinEntityMap = joinEntitys.stream().collect(Collectors.toMap(JoinEntity::getAlias,Function.identity()));


        //遍历查询字段
        List<QuerySelectField> selectFields = queryEntityInfo.getQuerySelectFields();
        for (QuerySelectField selectField : selectFields) {
            String queryFieldAlias = selectField.getAlias();
            String[] fieldAliasArr = queryFieldAlias.split("\\.");
            String firstField = fieldAliasArr[0];
            JoinEntity joinEntity = joinEntityMap.get(firstField);

            String curEntityNum = null;
            String curEntityAlias = null;
            String curFieldAlias = null;
            String fieldPrefix = null;

            if(joinEntity != null) {

                curEntityNum = joinEntity.getEntityName();
                curEntityAlias = joinEntity.getAlias();
                fieldPrefix = firstField;
                String realFieldAlias = queryFieldAlias.replaceFirst(firstField+".","");
                curFieldAlias = QueryKSqlUtil.convertFieldAlias(joinEntity.getEntityName(),firstField,realFieldAlias);
            } else {
                curEntityNum = queryEntityInfo.getEditEntityNum();
                curEntityAlias = queryEntityInfo.getEditEntityNum();
                curFieldAlias = QueryKSqlUtil.convertFieldAlias(queryEntityInfo.getEditEntityNum(),"",queryFieldAlias);
                fieldPrefix = "";
            }

            try {
                selectList.append(genSimpleSelectList(curEntityNum, entityTableAliasMap.get(curEntityAlias), fieldPrefix, curFieldAlias, recordFieldAlias));
            } catch (Exception exception){

                // Logs which prefix and field failed, then rethrows the same exception so the
                // caller still sees the failure.
                LOGGER.error("parse prex:{}, field :{}",fieldPrefix,curFieldAlias);
                throw exception;
            }

        }
        String selectSql = selectList.toString();
        if(HRStringUtils.isNotEmpty(selectSql)) {
            selectSql = selectSql.substring(0, selectSql.lastIndexOf(","));
        }


        return selectSql;
    }

    /**
     * select list sql
     *
     * @param entityName
     * @param prefix
     * @param queryFieldAlias
     * @return
     */
    private String genSimpleSelectList(String entityName,Map<String, String> entityTableAlias, String prefix, String queryFieldAlias,Set<String> recordFieldAlias) {
        // Returning an empty string for an alias that is already recorded is how duplicates are
        // dropped; a null alias from convertFieldAlias is skipped the same way.
        if(queryFieldAlias == null || recordFieldAlias.contains(queryFieldAlias)){
            return "";
        }

        if (HRStringUtils.isNotEmpty(prefix)) {
            // With the dot added, removeStart strips the whole prefix, so prefix org and alias
            // org.number leave number; an empty prefix leaves the alias unchanged.
            prefix += ".";
        }

        String realFieldAlias = StringUtils.removeStart(queryFieldAlias, prefix);
        String[] fieldAliasArr = realFieldAlias.split("\\.");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);

        // Only the first segment names a property of this entity, so for org.name the property org
        // is looked up.
        DynamicProperty property = entityType.getProperty(fieldAliasArr[0]);

        // The alias is recorded before the SQL is built, so it counts as used even when
        // getSelectFieldSql returns nothing for it.
        recordFieldAlias.add(queryFieldAlias);

        String entityTableName = HREntityHelper.getTableName(entityName);
        // The full alias, prefix included, becomes the column alias, so a joined field keeps its
        // join name in the result.
        return getSelectFieldSql(property, entityTableAlias, entityTableName,  queryFieldAlias);

    }

    /**
     * Picks the table alias and column for one property and renders them as a single select
     * fragment.
     */
    private String getSelectFieldSql( DynamicProperty property, Map<String, String> entityTableAlias,String entityTableName,String fieldAlias) {
        String selectFieldSql;
        if (property instanceof EntryProp) {
            // entry properties contribute no column
            return "";

        } else {
            String tableGroup = property.getTableGroup();

            String tableAlias = entityTableAlias.get(entityTableName);

            if(HRStringUtils.isNotEmpty(tableGroup)){
                // Properties stored in a table group use the key tableName_group, so table t_a
                // with group 1 gives t_a_1; without a group the base table name is the key.
                tableAlias = entityTableAlias.get(entityTableName +"_"+ tableGroup);
            }
            if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isEncrypt()) {
                // Encrypted fields are read from the column whose alias carries an _enp suffix.
                selectFieldSql = composeSimpleSelectList(tableAlias, property.getAlias() + "_enp", fieldAlias);
            } else if(property instanceof MulBasedataProp) {


                // For a multi-select base data property, the selected column is the key column of
                // the entity named by the property's parent, not a column of the property itself.
                String propEntityName = property.getParent().getName();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(propEntityName);
                String primaryKey = entityType.getPrimaryKey().getName();
                String selectField = entityType.getProperty(primaryKey).getAlias();
                selectFieldSql = composeSimpleSelectList(tableAlias, selectField, fieldAlias);

            } else {
                selectFieldSql = composeSimpleSelectList(tableAlias, property.getAlias(), fieldAlias);
            }
        }

        return selectFieldSql;
    }

    /**
     * Renders a CASE expression that takes the multi-language table's column unless it is NULL, ''
     * or a single space, and otherwise falls back to the main table's column; the alias and
     * trailing comma follow composeSimpleSelectList's format.
     */
    private String composeMuliLangSelectList(String mainTabelAlias, String muliLangTableAlias, String selectField,
                                             String fieldAlias) {
        StringBuilder builder = new StringBuilder();
        builder.append(" CASE WHEN ").append(muliLangTableAlias).append(".").append(selectField)
                .append(" IS NULL THEN ").append(mainTabelAlias).append(".").append(selectField)
                .append(" WHEN ").append(muliLangTableAlias).append(".").append(selectField).append(" = '' THEN ")
                .append(mainTabelAlias).append(".").append(selectField).append(" WHEN ").append(muliLangTableAlias)
                .append(".").append(selectField).append(" = ' ' THEN ").append(mainTabelAlias).append(".")
                .append(selectField).append(" ELSE ").append(muliLangTableAlias).append(".").append(selectField)
                .append(" END ").append(fieldAlias.replace(".", "$")).append("$").append(",");

        return builder.toString();
    }

    /**
     * Renders one fragment as tableAlias.selectField, then the alias with dots replaced by $ and a
     * $ appended, then a comma; so t1, fnumber and org.number give t1.fnumber as org$number$,. An
     * empty column name yields an empty string literal under the same alias.
     */
    private String composeSimpleSelectList(String tableAlias, String selectField,String fieldAlias) {
        StringBuilder builder = new StringBuilder();
        if(HRStringUtils.isEmpty(selectField)){
            builder.append(" ''  as ").append(fieldAlias.replace(".", "$")).append("$").append(",");
        } else {
            builder.append(tableAlias).append(".").append(selectField).append(" as ")
                    .append(fieldAlias.replace(".", "$")).append("$").append(",");
        }

        return builder.toString();
    }

}
