/*
 * Declares the configuration a KSQL query builder consults per query entity: entity info, database
 * route, field and table alias maps, and ready-made select, primary-key and count SQL, optionally
 * paged by limit and start.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public interface IKsqlConfig {
    QueryEntityInfo getQueryEntityInfo(String entityName);
    DBRoute getDBRoute(String entityName);
    Map<String,Object> getPropMap(String entityName);
    Map<String,Object> getPKPropMap(String entityName);
    Map<String,String> getWhiteSQLFilter(String entityName);
    Map<String,Map<String,String>> getTableAliasMap(String entityName);
    String getSqlStr(int limit,int start);
    String getSqlStr();
    String getSqlStr(int limit,int start,String entityName);
    String getSqlStr(String entityName);
    String getPKSqlStr(int limit, int start, String entityName);

    String getPKSqlStr(String entityName);
    String getSqlCount(String entityName);
    void addUnIgnoreTable(String table);
    /**
     * The default returns a new empty set on each call, so tables passed to addUnIgnoreTable show
     * up here only where an implementation overrides this method.
     */
    default Set<String> getUnIgnoreTable(){
        return new HashSet<>(0);
    }
    String getOnlyMainPKSqlStr(String entityName);
    String getOnlyMainPKSqlStr(String entityName, int limit, int start, String orderBy);
    default Map<String, List<QFilter>> getJoinOnRelationMap(){return null;}

    default String getCustomSelectedFields(){return null;};
    void clearJoinConfig();

}
