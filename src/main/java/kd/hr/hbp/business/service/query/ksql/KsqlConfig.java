/*
 * Assembles KSQL statements for a query entity by joining a select list from
 * QueryKSqlSelectListParse with a FROM clause from QueryKSqlFromParser, both given this config.
 * One QueryEntityInfo is cached and rebuilt whenever a different entity name is requested. The
 * table alias map is built lazily once and kept until clearJoinConfig or its setter replaces it.
 * The overloads without an entity name read the cached QueryEntityInfo directly, so a named call
 * or setQueryEntityInfo must run first; paged variants prefix "select top limit,start".
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class KsqlConfig implements IKsqlConfig{
    /**
     * Tables passed as mustLoadTb to every FROM build; the set only grows, and clearJoinConfig
     * leaves it as is.
     */
    private final Set<String> unIgnoreTable = new HashSet<>(16);
    /**
     * Keyed by entity alias, then by table name or by table name plus "_" plus table group, giving
     * a table alias, as CustomConditionFilterBuilder reads it.
     */
    private Map<String, Map<String,String>> entityTableAliasMap;
    private Map<String, List<QFilter>> joinOnRelationMap =null;
    private String customSelectedFields =null;

    private QueryEntityInfo queryEntityInfo;

    @Override
    public QueryEntityInfo getQueryEntityInfo(String entityName) {
        // Only one entity is held: a request whose name differs from the held object's
        // getQueryEntityNum replaces it with a new QueryEntityInfo.
        if(this.queryEntityInfo==null || !entityName.equals(this.queryEntityInfo.getQueryEntityNum())) {
            this.queryEntityInfo = new QueryEntityInfo(entityName);
        }
        return queryEntityInfo;
    }

    @Override
    public DBRoute getDBRoute(String entityName) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
       // The route key comes from the entity's metadata, fetched on each call.
       return new DBRoute(dataEntityType.getDBRouteKey());
    }

    @Override
    public Map<String, String> getWhiteSQLFilter(String entityName) {
        return null;
    }

    @Override
    public Map<String, Object> getPKPropMap( String entityName) {
        return QueryKSqlSelectFieldParse.getPkFields(getQueryEntityInfo(entityName));
    }

    @Override
    public Map<String, Object> getPropMap(String entityName) {
        return QueryKSqlSelectFieldParse.getAllFields(getQueryEntityInfo(entityName));
    }

    @Override
    public Map<String, Map<String, String>> getTableAliasMap(String entityName) {
        // The map is built from the entity named on the first call only; later calls with another
        // name get the same map until clearJoinConfig resets it.
        if(this.entityTableAliasMap==null) {
            this.entityTableAliasMap =QueryKSqlTableParse.getTableAlias(getQueryEntityInfo(entityName));
        }
        return entityTableAliasMap;
    }

    @Override
    public void clearJoinConfig() {
        this.entityTableAliasMap=null;
        this.joinOnRelationMap =null;
        this.customSelectedFields =null;
    }

    @Override
    public String getSqlStr(int limit, int start, String entityName) {
        QueryKSqlSelectListParse selectListParse=new QueryKSqlSelectListParse(this);

        // With limit 10 and start 20 the prefix is "select top 10,20 ". Full-field selects pass
        // false for ignoreMlSplitTb, while the primary-key and count variants pass true.
        return "select top "+ limit + ','+start+' '+ selectListParse.getSelectListSql(getQueryEntityInfo(entityName)) +  getTableFromSql(entityName,false,this.parseUnIgnoreTable());
    }

    @Override
    public String getSqlStr(String entityName) {
        QueryKSqlSelectListParse selectListParse=new QueryKSqlSelectListParse(this);
        return "select "+ selectListParse.getSelectListSql(getQueryEntityInfo(entityName)) +  getTableFromSql(entityName,false,this.parseUnIgnoreTable());
    }

    @Override
    public String getSqlStr(int limit, int start) {
        QueryKSqlSelectListParse selectListParse=new QueryKSqlSelectListParse(this);

        // Uses the cached field rather than getQueryEntityInfo, so no entity is loaded here.
        return "select top "+ limit + ','+start+' '+ selectListParse.getSelectListSql(queryEntityInfo) +  getTableFromSql(queryEntityInfo,this.parseUnIgnoreTable());
    }

    @Override
    public String getSqlStr() {
        QueryKSqlSelectListParse selectListParse=new QueryKSqlSelectListParse(this);

        return "select "+ selectListParse.getSelectListSql(queryEntityInfo) +  getTableFromSql(queryEntityInfo,this.parseUnIgnoreTable());
    }


    @Override
    public String getPKSqlStr(int limit, int start,String entityName) {
        QueryKSqlSelectListParse selectListParse=new QueryKSqlSelectListParse(this);
        return "select top "+ limit + ','+start+' '+ selectListParse.getPkSelectList(getQueryEntityInfo(entityName)) +  getTableFromSql(entityName,true,this.parseUnIgnoreTable());
    }

    @Override
    public String getPKSqlStr(String entityName) {
        QueryKSqlSelectListParse selectListParse=new QueryKSqlSelectListParse(this);
        return "select "+ selectListParse.getPkSelectList(getQueryEntityInfo(entityName)) +  getTableFromSql(entityName,true,this.parseUnIgnoreTable());
    }

    @Override
    public String getOnlyMainPKSqlStr(String entityName) {
        QueryKSqlSelectListParse selectListParse=new QueryKSqlSelectListParse(this);
        // An empty orderBy is passed to the primary-key select list; the paged overload passes the
        // caller's orderBy.
        return "select "+ selectListParse.getMainEntityPkSelectList("", getQueryEntityInfo(entityName),getTableAliasMap(entityName)) +  getTableFromSql(entityName,true,this.parseUnIgnoreTable());
    }

    @Override
    public String getOnlyMainPKSqlStr(String entityName, int limit, int start, String orderBy) {
        QueryKSqlSelectListParse selectListParse=new QueryKSqlSelectListParse(this);
        return "select top "+ limit + ','+start+' '+
                selectListParse.getMainEntityPkSelectList(orderBy, getQueryEntityInfo(entityName),getTableAliasMap(entityName)) +
                getTableFromSql(entityName,true,this.parseUnIgnoreTable());
    }

    @Override
    public String getSqlCount(String entityName) {
        return "select count(1) "+ getTableFromSql(entityName, true,this.parseUnIgnoreTable());
    }

    @Override
    public void addUnIgnoreTable(String tableName) {
        this.unIgnoreTable.add(tableName);
    }

    @Override
    public Set<String> getUnIgnoreTable(){
        // The live set is returned, so callers adding to it change later FROM clauses.
        return unIgnoreTable;
    }

    private Set<String> parseUnIgnoreTable(){
        return this.unIgnoreTable;
    }

    private String getTableFromSql(String entityName, boolean ignoreMlSplitTb,Set<String> mustLoadTb) {
        QueryKSqlFromParser fromParser= new QueryKSqlFromParser(getQueryEntityInfo(entityName), this);
        // The second flag is always true in this class.
        return fromParser.getTableFromSql(ignoreMlSplitTb,true,mustLoadTb);
    }

    private String getTableFromSql(QueryEntityInfo queryEntityInfo, Set<String> mustLoadTb) {
        QueryKSqlFromParser fromParser= new QueryKSqlFromParser(queryEntityInfo, this);
        return fromParser.getTableFromSql(false,true,mustLoadTb);
    }

    @Override
    public Map<String, List<QFilter>> getJoinOnRelationMap() {
        return joinOnRelationMap;
    }

    /**
     * Replaces the join-on filters returned by getJoinOnRelationMap; clearJoinConfig sets them
     * back to null.
     */
    public void setJoinOnRelationMap(Map<String, List<QFilter>> joinOnRelationMap) {
        this.joinOnRelationMap = joinOnRelationMap;
    }

    @Override
    public String getCustomSelectedFields() {
        return customSelectedFields;
    }

    public void setCustomSelectedFields(String customSelectedFields) {
        this.customSelectedFields = customSelectedFields;
    }

    public Map<String, Map<String, String>> getEntityTableAliasMap() {
        return entityTableAliasMap;
    }

    /**
     * Setting this skips the lazy build in getTableAliasMap, which builds only while the field is
     * null.
     */
    public void setEntityTableAliasMap(Map<String, Map<String, String>> entityTableAliasMap) {
        this.entityTableAliasMap = entityTableAliasMap;
    }

    public QueryEntityInfo getQueryEntityInfo() {
        return queryEntityInfo;
    }

    /**
     * A later getQueryEntityInfo(name) replaces this object when its getQueryEntityNum differs
     * from name.
     */
    public void setQueryEntityInfo(QueryEntityInfo queryEntityInfo) {
        this.queryEntityInfo = queryEntityInfo;
    }
}
