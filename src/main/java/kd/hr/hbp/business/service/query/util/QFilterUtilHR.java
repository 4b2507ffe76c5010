/*
 * Rewrites HR query filters into forms the ORM and SQL layer can run, and renders filters as SQL
 * text. Filters on base data one or two levels deep, including multi-select "fbasedataid" chains,
 * are resolved by querying the referenced entities for matching ids. The original filter is then
 * replaced by an id filter on the first-level field, returned inside a NestedBasicDataPropertyVO.
 * changeSecondLvBDToFirstLvBDByFilterEx is the dispatcher: it classifies the property path with
 * isNestedBasicData and isNormaldBasicData, then routes it to the matching change method.
 * toQFilterString turns filters into SQL, with literal values or temporary tables for large in
 * lists, and records each table in a caller-supplied map. Other helpers turn "ftlike" searches
 * into like or ilike groups and rewrite permission and privacy filters to compare ids.
 */
package kd.hr.hbp.business.service.query.util;

import com.google.common.collect.Sets;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.pktemptable.PKTempTables;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.sequence.DBType;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.xdb.XDBConfig;
import kd.hr.hbp.business.service.complexobj.util.DBConfigUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.model.mulbasedata.HRMulBaseDataQueryInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

public class QFilterUtilHR {
    private static final Log LOGGER = LogFactory.getLog(QFilterUtilHR.class);
    /**
     * Types printed unquoted by parametertoString, together with Boolean; any class missing here,
     * such as Byte or BigInteger, is printed as a quoted string.
     */
    private static final Set<Class<?>> numberClsSet = new HashSet<>();
    /**
     * Operator names that toQFilterString checks ignoring case; hrEmptyDecimal and hrEmptyText
     * each expand into a parenthesized null-or-empty test instead of "property cp value".
     */
    public static String hrEmptyDecimal = "hrEmptyDecimal";
    public static String hrEmptyText = "hrEmptyText";
    public static String hrEmptyFieldText = "hrEmptyFieldText";
    public static String hrEmptyOther = "hrEmptyOther";

    static {
        numberClsSet.add(int.class);
        numberClsSet.add(long.class);
        numberClsSet.add(short.class);
        numberClsSet.add(float.class);
        numberClsSet.add(double.class);

        numberClsSet.add(Integer.class);
        numberClsSet.add(Long.class);
        numberClsSet.add(Short.class);
        numberClsSet.add(Float.class);
        numberClsSet.add(Double.class);

        numberClsSet.add(BigDecimal.class);
    }

    private static boolean isNumber(Class<?> cls) {

        return numberClsSet.contains(cls);
    }

    /**
     * Doubles each single quote so the text can sit inside a SQL string literal; for example
     * O'Neil becomes O''Neil. A null value becomes the text "null".
     */
    private static String toSqlValueString(Object value) {

        String v = String.valueOf(value);
        return v.replaceAll("'", "''");
    }

    /**
     * Renders the values of an in or compare filter as a comma-separated SQL literal list. Values
     * are first deduplicated through getInQParameter, so the output follows HashSet order rather
     * than input order. For example, a list holding "O'Neil" and 5 gives 'O''Neil',5 in some
     * order. A null value, or one with no elements, gives "".
     */
    public static String parametertoString(Object value) {

        QParameter p = getInQParameter(value);
        if (p == null) {
            return "";
        }
        Object[] params = p.getParameters();
        StringBuilder s = new StringBuilder(params.length * 10);
        for (Object param : params) {
            if (s.length() > 0) {
                s.append(',');
            }
            // A null element is written as a quoted single space when XDBConfig stores empty
            // strings as a space, and as '' otherwise.
            if (param == null) {
                if (XDBConfig.get().isSpaceAsEmptyString()) {
                    s.append("\' \'");
                } else {
                    s.append("\'\'");
                }
            } else {
                Class<?> cls = param.getClass();
                // Numbers and Booleans go out bare; everything else is quoted or handled as a date
                // or an array below.
                if (!isNumber(cls) && cls != Boolean.class) {
                    if (Date.class.isAssignableFrom(cls)) {
                        Date date = (Date) param;
                        // A new SimpleDateFormat is built for each date, so no formatter is shared
                        // between threads; it uses the JVM default time zone and drops
                        // milliseconds. The result looks like {ts'2000-01-31 08:05:00'}.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateString = format.format(date);
                        s.append("{ts").append('\'').append(dateString).append('\'').append("}");
                    } else if (cls.isArray()) {
                        int n = Array.getLength(param);
                        for (int i = 0; i < n; ++i) {
                            if (i > 0) {
                                s.append(',');
                            }
                            s.append(parametertoString(Array.get(param, i)));
                        }
                    } else {
                        // An element whose text HRStringUtils.isEmpty treats as empty is written
                        // as a quoted space when spaces stand for empty strings, so the literal
                        // matches what the database holds.
                        if (XDBConfig.get().isSpaceAsEmptyString()
                                && HRStringUtils.isEmpty(String.valueOf(param))) {
                            s.append("\' \'");
                        } else {
                            s.append('\'').append(toSqlValueString(param)).append('\'');
                        }
                    }
                } else {
                    s.append(param);
                }
            }
        }
        return s.toString();
    }

    /**
     * Wraps the deduplicated values in a QParameter whose SQL is one "?" per value. It returns
     * null for a null value or for zero values, and parametertoString turns that into "".
     */
    static QParameter getInQParameter(Object value) {
        if (value == null) {
            return null;
        } else {
            Object[] params = getWithoutDuplicateInValues(value);
            int c = params.length;
            if (c > 0) {
                String sql = multiParamsSQL(c);
                return new QParameter(sql, params);
            }

            return null;
        }
    }

    /**
     * Builds c question marks separated by commas; for example c = 3 gives "?,?,?", and c = 0
     * gives "".
     */
    static String multiParamsSQL(int c) {
        StringBuilder s = new StringBuilder(c * 2);

        for (int i = 0; i < c; ++i) {
            if (i > 0) {
                s.append(',');
            }

            s.append('?');
        }

        return s.toString();
    }

    /**
     * Flattens the supported container types into an array of distinct values, so an in list never
     * repeats an entry. A null input gives null. Any other object, including a String or a Map,
     * becomes a one-element array. Order follows HashSet iteration, not the input order.
     */
    public static Object[] getWithoutDuplicateInValues(Object values) {
        if (values == null) {
            return null;
        } else {
            Object[] params = null;
            // Array.get boxes the elements of primitive arrays, so an int[] becomes Integer values
            // here. HugeInConfig.limitInSize is given the count after duplicates are removed.
            if (values.getClass().isArray()) {
                int c = Array.getLength(values);
                Set<Object> set = new HashSet<>(c);

                for (int i = 0; i < c; ++i) {
                    set.add(Array.get(values, i));
                }

                c = set.size();
                HugeInConfig.limitInSize(c);
                params = new Object[c];
                params = set.toArray(params);
            } else if (values instanceof Set) {
                params = new Object[((Set<?>) values).size()];
                params = ((Set<?>) values).toArray(params);
            } else if (values instanceof Collection) {
                Set<Object> set = new HashSet<>((Collection<?>) values);
                int c = set.size();
                HugeInConfig.limitInSize(c);
                params = new Object[c];
                params = set.toArray(params);
            } else if (values instanceof Iterable) {
                Set<Object> set = new HashSet<>(16);
                for (Object item : (Iterable<?>) values) {
                    set.add(item);
                }
                int c = set.size();
                HugeInConfig.limitInSize(c);
                params = new Object[c];
                params = set.toArray(params);
            } else {
                params = new Object[] {values};
            }
            return params;
        }
    }

    /**
     * Returns the index of the times-th space in string. For example, "a b c" with times 2 finds
     * spaces at 1 and 3 and returns 3. The string must hold at least times spaces and times must
     * be at least 1. Otherwise the loop ends on a failed find(), and Matcher.start() throws
     * IllegalStateException.
     */
    public static int getCharacterPosition(String string, int times) {
        Matcher slashMatcher = Pattern.compile(" ").matcher(string);
        int mIdx = 0;
        while (slashMatcher.find()) {
            mIdx++;
            if (mIdx == times) {
                break;
            }
        }
        return slashMatcher.start();
    }

    /**
     * Same as the four-argument form with transDate false, so the sub-select returns FID without
     * conversion.
     */
    public static String createTmpTableAndSQL(DBRoute dbRoute, Object[] params, Map<String, PKTempTable> tmpTableMap) {
        return createTmpTableAndSQL(dbRoute, params, tmpTableMap, false);
    }

    /**
     * Loads params into a new primary-key temp table and returns a sub-select over its FID column,
     * ready to follow "in". params must hold at least one element, because its first element picks
     * the table kind. The table is not dropped here; it is stored in tmpTableMap under its name,
     * so it stays reachable after the call.
     */
    @ExcludeFromJacocoGeneratedReport
    public static String createTmpTableAndSQL(DBRoute dbRoute, Object[] params, Map<String, PKTempTable> tmpTableMap,
            boolean transDate) {
        PKTempTable tempTable;
        // A String first element selects a big-string table; any other type, Integer included,
        // goes into a Long table. All params are assumed to share the first element's type.
        if (params[0] instanceof String) {
            tempTable = PKTempTables.createPKBigString(dbRoute);
            tempTable.insert(Arrays.asList(params));
        } else {
            tempTable = PKTempTables.createPKLong(dbRoute);
            tempTable.insert(Arrays.asList(params));
        }
        String inSQL = " (SELECT FID FROM " + tempTable.getName() + ") ";
        // With transDate the sub-select wraps FID in CONVERT(DATETIME, FID), so the values can be
        // compared with date columns.
        if (transDate) {
            inSQL = " (SELECT CONVERT(DATETIME, FID) FROM " + tempTable.getName() + ") ";
        }
        tmpTableMap.put(tempTable.getName(), tempTable);
        return inSQL;
    }

    /**
     * Rewrites a filter whose base data field is also joined in the query as its own entity, so
     * that the filter names that join entity directly. For example, "bd.name" on the main entity
     * becomes "<base entity>.name", and "al.bd.name" on join alias al becomes "<base
     * entity>.name". The filter is changed in place and returned; other shapes come back
     * unchanged.
     */
    @ExcludeFromJacocoGeneratedReport
    public static QFilter changeBasicDataToSubEntityFilterEx(QFilter qFilter, QueryEntityType queryEntity) {
        String fullPropertyName = qFilter.getProperty();
        String subEntityName = getSubEntityNameByBasicData(fullPropertyName, queryEntity);
        if (subEntityName != null) {
            String[] nameKeys = fullPropertyName.split("\\.");
            // getSubEntityNameByBasicData only returns non-null for two segments on the main
            // entity or three on a join, so these length checks repeat that rule for each branch.
            if (isMainEntityPropery(fullPropertyName, queryEntity)) {
                if (nameKeys.length == 2) {
                    String basicDataName = nameKeys[0];
                    // The first segment is replaced and the rest is kept with its leading dot;
                    // "bd.name" with sub entity X gives "X.name".
                    String newPropertyName = subEntityName + fullPropertyName.substring(basicDataName.length());
                    qFilter.__setProperty(newPropertyName);
                }
            } else {
                if (nameKeys.length == 3) {
                    // For a join path only the last segment is kept; "al.bd.name" gives "X.name".
                    String attributeString = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);
                    StringBuilder newPropertyNameBuilder = new StringBuilder();
                    newPropertyNameBuilder.append(subEntityName).append('.').append(attributeString);
                    String newPropertyName = newPropertyNameBuilder.toString();
                    qFilter.__setProperty(newPropertyName);
                }
            }
        }
        return qFilter;
    }

    /**
     * Returns the base entity id of basicDataName on entityName, but only when a join entity in
     * queryEntity has that same entity name, ignoring case. Otherwise it returns null.
     */
    @ExcludeFromJacocoGeneratedReport
    public static String getSubEntityNameBySameBasicData(String entityName, String basicDataName,
            QueryEntityType queryEntity) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicProperty dynamicProperty = dataEntityType.getProperty(basicDataName);
        // An unknown property name or a non-complex property gives null. Any complex property is
        // cast to BasedataProp, so a complex property of another kind would fail with
        // ClassCastException.
        if (dynamicProperty instanceof DynamicComplexProperty) {
            MainEntityType subEntityType =
                (MainEntityType) ((DynamicComplexProperty) dynamicProperty).getComplexType();
            BasedataProp basedataProp = (BasedataProp) dynamicProperty;
            String basicDataEntityName = basedataProp.getBaseEntityId();
            for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
                if (basicDataEntityName.equalsIgnoreCase(joinEntity.getEntityName())) {
                    return basicDataEntityName;
                }
            }
        }
        return null;
    }

    /**
     * Accepts only "alias.bd.attr" for a join alias or "bd.attr" for the main entity. Any other
     * segment count gives null before metadata is read.
     */
    public static String getSubEntityNameByBasicData(String fullPropertyName, QueryEntityType queryEntity) {
        if (getSubEntityName(fullPropertyName, queryEntity) != null) {
            String[] nameKeys = fullPropertyName.split("\\.");
            if (nameKeys.length != 3) {
                return null;
            }
            String entityAlias = nameKeys[0];
            // The alias is mapped back to its entity number, because base data properties are
            // looked up on the entity metadata.
            String relEntityNumber = QueryEntityUtil.getEntityNameByAlias(entityAlias, queryEntity);
            return getSubEntityNameBySameBasicData(relEntityNumber, nameKeys[1], queryEntity);
        }
        String[] nameKeys = fullPropertyName.split("\\.");
        if (nameKeys.length != 2) {
            return null;
        }
        return getSubEntityNameBySameBasicData(queryEntity.getEntityName(), nameKeys[0], queryEntity);
    }

    /**
     * Maps the first dotted segment to a join entity by comparing it with each join alias,
     * ignoring case, and returns that join's entity name. It returns null when the segment is not
     * a join alias, which callers read as "the path starts on the main entity".
     */
    public static String getSubEntityName(String fullPropertyName, QueryEntity queryEntity) {
        String[] nameKeys = fullPropertyName.split("\\.");
        String subEntityName = fullPropertyName;
        // String.split drops trailing empty parts, so a name made only of dots yields no parts;
        // the whole string is then compared as the alias.
        if (nameKeys.length > 0) {
            subEntityName = nameKeys[0];
        }
        for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
            if (subEntityName.equalsIgnoreCase(joinEntity.getAlias())) {
                return joinEntity.getEntityName();
            }
        }
        return null;
    }

    /**
     * Same alias lookup as the QueryEntity overload, over the join list of a runtime
     * QueryEntityType.
     */
    public static String getSubEntityName(String fullPropertyName, QueryEntityType queryEntityType) {
        String[] nameKeys = fullPropertyName.split("\\.");
        String subEntityName = fullPropertyName;
        if (nameKeys.length > 0) {
            subEntityName = nameKeys[0];
        }
        for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
            if (subEntityName.equalsIgnoreCase(joinEntity.getAlias())) {
                return joinEntity.getEntityName();
            }
        }
        return null;
    }

    /**
     * A path counts as main-entity when its first segment is not a join alias; a leading main
     * entity name therefore also counts as main-entity.
     */
    public static Boolean isMainEntityPropery(String fullPropertyName, QueryEntityType queryEntity) {
        String subEntityName = getSubEntityName(fullPropertyName, queryEntity);
        if (subEntityName != null) {
            return false;
        }
        return true;
    }

    /**
     * Entry point that turns a filter on a base data path into an id filter on the first-level
     * base data field. Two-level paths go to changeFirstLvBDFromSecondLvBDEx, or to the
     * three-level multi-select helpers when "fbasedataid" appears deep enough. One-level paths go
     * to changeNoramlBDEx. It returns null when the path is neither shape, and callers then keep
     * the filter as it is.
     */
    public static NestedBasicDataPropertyVO changeSecondLvBDToFirstLvBDByFilterEx(String fullPropertyName,
        QFilter filter, QueryEntityType queryEntity) {
        if (isNestedBasicData(fullPropertyName, queryEntity)) {
            if (getSubEntityName(fullPropertyName, queryEntity) != null) {
                String[] nameKeys = fullPropertyName.split("\\.");

                // 关联实体特定场景：主实体.关联实体.基础资料1.基础资料2.字段
                if (isMultiSelectBaseDataMoreThanTwoLevelOfRelatedEntity(nameKeys)) {
                    return changeRelateEntityFirstLvBDFromThirdLvBDEx(filter, queryEntity);
                }

                // For a join path the alias both picks the entity metadata and is passed on as
                // entityAlias, so the rebuilt filter keeps the "alias." prefix; for example
                // "al.bd1.bd2.name" gives firstBD bd1 and secondBD bd2.
                String relEntityNumber = QueryEntityUtil.getEntityNameByAlias(nameKeys[0], queryEntity);
                return changeFirstLvBDFromSecondLvBDEx(nameKeys[1], nameKeys[2], relEntityNumber, nameKeys[0],
                    filter, queryEntity);
            } else {
                String[] nameKeys = fullPropertyName.split("\\.");
                // 处理主实体mulfbase.mulfbase
                if (isMultiSelectBaseDataMoreThanTwoLevelOfMainEntity(fullPropertyName, nameKeys)) {
                    return changeMainFirstLvBDFromThirdLvBDEx(filter, queryEntity);
                }
                String firstBDName = null;
                String secondBDName = null;
                String mainEntityName = queryEntity.getEntityName();
                // A leading main entity name is skipped, so "main.bd1.bd2.name" and "bd1.bd2.name"
                // both give bd1 and bd2.
                if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                    firstBDName = nameKeys[1];
                    secondBDName = nameKeys[2];
                } else {
                    firstBDName = nameKeys[0];
                    secondBDName = nameKeys[1];
                }
                // The main entity name is passed as entityAlias; a prefix is added downstream only
                // if that name matches a join alias.
                return changeFirstLvBDFromSecondLvBDEx(firstBDName, secondBDName, queryEntity.getEntityName(),
                    queryEntity.getEntityName(), filter, queryEntity);
            }
        } else if (isNormaldBasicData(fullPropertyName, queryEntity)) {
            if (getSubEntityName(fullPropertyName, queryEntity) != null) {
                String[] nameKeys = fullPropertyName.split("\\.");
                // Join path "al.bd.name" gives basic data bd on the entity of alias al, with al
                // kept as the prefix.
                String relEntityNumber = QueryEntityUtil.getEntityNameByAlias(nameKeys[0], queryEntity);
                return changeNoramlBDEx(nameKeys[1], relEntityNumber, nameKeys[0], filter, queryEntity);
            } else {
                String[] nameKeys = fullPropertyName.split("\\.");
                String basicDataName = null;
                String mainEntityName = queryEntity.getEntityName();
                // "main.bd.name" and "bd.name" both give bd.
                if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                    basicDataName = nameKeys[1];
                } else {
                    basicDataName = nameKeys[0];
                }
                return changeNoramlBDEx(basicDataName, queryEntity.getEntityName(), queryEntity.getEntityName(), filter,
                    queryEntity);
            }
        }
        return null;
    }

    /**
     * One-level base data paths are "bd.attr" (2 segments) or "main.bd.attr" (3) on the main
     * entity, and "alias.bd.attr" (3) on a join. Anything else, a single field name included,
     * gives false.
     */
    public static Boolean isNormaldBasicData(String fullPropertyName, QueryEntityType queryEntity) {
        if (isMainEntityPropery(fullPropertyName, queryEntity)) {
            String[] nameKeys = fullPropertyName.split("\\.");
            String mainEntityName = queryEntity.getEntityName();
            int nLevel = 2;
            if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                nLevel = 3;
            }
            if (nameKeys.length == nLevel) {
                return true;
            } else {
                return false;
            }
        } else {
            if (getSubEntityName(fullPropertyName, queryEntity) != null) {
                String[] nameKeys = fullPropertyName.split("\\.");
                if (nameKeys.length == 3) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Two-level paths have one more segment than one-level paths. On the main entity that is 3
     * segments, or 4 with a leading main name. Longer main paths also count when they contain
     * ".fbasedataid", as in "bd.mul.fbasedataid.name". A join path counts at exactly 4 or 5
     * segments.
     */
    public static Boolean isNestedBasicData(String fullPropertyName, QueryEntityType queryEntity) {
        if (isMainEntityPropery(fullPropertyName, queryEntity)) {
            String[] nameKeys = fullPropertyName.split("\\.");
            String mainEntityName = queryEntity.getEntityName();
            int nLevel = 3;
            if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                nLevel = 4;
            }
            if (nameKeys.length == nLevel || (nameKeys.length > nLevel && isMultiBaseDataPropName(fullPropertyName))) {
                return true;
            } else {
                return false;
            }
        } else {
            if (getSubEntityName(fullPropertyName, queryEntity) != null) {
                String[] nameKeys = fullPropertyName.split("\\.");
                if (nameKeys.length == 4 || nameKeys.length == 5) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Resolves a filter on bd1.bd2.attr in two lookups. First it queries the bd2 entity for rows
     * where attr meets the original operator and value, and collects their ids. Then it turns
     * those ids into a filter on bd1. For example, "bd1.bd2.name = 'x'" finds bd2 ids {7, 9}, then
     * bd1 ids where bd2 in {7, 9}, say {3}, and yields "bd1.id in 3". It returns the VO built by
     * convertNestedBasicDataName, with filter and metadata set.
     */
    public static NestedBasicDataPropertyVO changeFirstLvBDFromSecondLvBDEx(String firstBDName, String secondBDName,
        String entityName, String entityAlias, QFilter filter, QueryEntityType queryEntity) {
        String fullPropertyName = filter.getProperty();

        NestedBasicDataPropertyVO netstedBDVo =
            QFilterUtilHR.convertNestedBasicDataName(firstBDName, secondBDName, entityName);

        // Only the last segment is used against the second-level entity, so "bd1.bd2.name" queries
        // by name.
        String attributeName = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(netstedBDVo.secondBDEntityName);
        QFilter qFilter = new QFilter(attributeName, filter.getCP(), filter.getValue());
        Set<Long> secondIDSets = Sets.newHashSetWithExpectedSize(16);
        QFilter filterNew = null;
        // 对多基础资料类型的适配
        if ("fbasedataid".equals(secondBDName)) {
            // The id lookup runs with in, while the original not in filter is still handed to
            // getMulBaseDataIdFilter along with the ids.
            if ("not in".equals(qFilter.getCP())) {
                // not in转in处理
                QFilter inQFilter = new QFilter(qFilter.getProperty(), "in", qFilter.getValue());
                DataSet dataSet = serviceHelper.queryDataSet("HRMultiQuery_queryMulData", "id", new QFilter[]{inQFilter});
                for (Row row : dataSet) {
                    secondIDSets.add(row.getLong("id"));
                }
                filterNew = getMulBaseDataIdFilter(firstBDName, entityAlias, qFilter, queryEntity, secondIDSets);
                dataSet.close();
            } else {
                DataSet dataSet = serviceHelper.queryDataSet("HRMultiQuery_queryMulData", "id", new QFilter[]{qFilter});
                for (Row row : dataSet) {
                    secondIDSets.add(row.getLong("id"));
                }
                filterNew = getMulBaseDataIdFilter(firstBDName, entityAlias, qFilter, queryEntity, secondIDSets);
                dataSet.close();
            }
        } else {
            // For a single-valued second level, the found ids are mapped to first-level ids by
            // changeFirstLvBDFromSecondLvBDSub.
            DynamicObjectCollection baseDataList =
                serviceHelper.queryOriginalCollection("id", new QFilter[] {qFilter});
            for (DynamicObject row : baseDataList) {
                secondIDSets.add(row.getLong("id"));
            }
            filterNew = changeFirstLvBDFromSecondLvBDSub(firstBDName, secondBDName, entityAlias, secondIDSets,
                netstedBDVo.firstBDEntityName, netstedBDVo.secondBDEntityName, queryEntity);
        }
        netstedBDVo.filter = filterNew;
        // Metadata for the main entity and the first-level property is attached only with a
        // filter, because callers read it together with that filter.
        if (filterNew != null) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            netstedBDVo.mainEntityType = dataEntityType;
            DynamicProperty dynamicProperty = dataEntityType.getProperty(firstBDName);
            netstedBDVo.dataEntityProperty = dynamicProperty;
        }
        return netstedBDVo;
    }

    /**
     * Builds a VO naming the entities behind bd1 and bd2 on entityName. When bd1 or bd2 is a
     * multi-select property, firstBDEntityName becomes the entity of its collection rows and
     * secondBDEntityName becomes the referenced base entity. When bd1 is neither complex nor
     * multi-select, both entity names are left unset. The three name fields are always filled.
     */
    public static NestedBasicDataPropertyVO convertNestedBasicDataName(String firstBDName, String secondBDName,
        String entityName) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicProperty dynamicProperty = dataEntityType.getProperty(firstBDName);
        NestedBasicDataPropertyVO vo = new NestedBasicDataPropertyVO();
        // A single-valued bd1 is read through its complex type, so bd2 is looked up on bd1's own
        // entity metadata.
        if (dynamicProperty instanceof DynamicComplexProperty) {
            MainEntityType subEntityType =
                (MainEntityType) ((DynamicComplexProperty) dynamicProperty).getComplexType();
            BasedataProp firstdataProp = (BasedataProp) dynamicProperty;
            String firstBDEntityName = firstdataProp.getBaseEntityId();
            vo.firstBDEntityName = firstBDEntityName;
            DynamicProperty dynamicProperty2 = subEntityType.getProperty(secondBDName);
            if (dynamicProperty2 instanceof DynamicComplexProperty) {
                BasedataProp basedataProp2 = (BasedataProp) dynamicProperty2;
                String secondBDEntityName = basedataProp2.getBaseEntityId();
                vo.secondBDEntityName = secondBDEntityName;
            } else if (dynamicProperty2 instanceof MulBasedataProp) {
                MulBasedataProp mulBasedataProp = (MulBasedataProp) dynamicProperty2;
                IDataEntityType entityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
                vo.firstBDEntityName = entityType.getName();
                vo.secondBDEntityName = mulBasedataProp.getBaseEntityId();
            }
        } else if (dynamicProperty instanceof MulBasedataProp) {
            MulBasedataProp mulBasedataProp = (MulBasedataProp) dynamicProperty;
            IDataEntityType entityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
            vo.firstBDEntityName = entityType.getName();
            vo.secondBDEntityName = mulBasedataProp.getBaseEntityId();
        }
        vo.entityName = entityName;
        vo.firstBDName = firstBDName;
        vo.secondBDName = secondBDName;
        return vo;
    }

    /**
     * Maps second-level ids to a filter on the first level. It queries the first-level entity for
     * rows whose secondBDName is in secondIDSets, then returns "[alias.]firstBD.id in ids". For
     * example, bd2 ids {7, 9} that match bd1 rows {3, 4} give "bd1.id in (3, 4)". The alias prefix
     * is added only when entityAlias is a join alias.
     */
    @ExcludeFromJacocoGeneratedReport
    public static QFilter changeFirstLvBDFromSecondLvBDSub(String firstBDName, String secondBDName, String entityAlias,
        Set<Long> secondIDSets, String firstBDEntityName, String secondBDEntityName, QueryEntityType queryEntity) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(firstBDEntityName);
        // An empty secondIDSets still runs this query, with an empty in list.
        QFilter qFilter = new QFilter(secondBDName, "in", secondIDSets);
        Set<Long> firstIDSets = Sets.newHashSetWithExpectedSize(16);
        DynamicObjectCollection baseDataList = serviceHelper.queryOriginalCollection("id", new QFilter[] {qFilter});
        for (DynamicObject row : baseDataList) {
            firstIDSets.add(row.getLong("id"));
        }
        StringBuilder fullFilterName = new StringBuilder();
        if (getSubEntityName(entityAlias, queryEntity) != null) {
            fullFilterName.append(entityAlias).append(".");
        }
        fullFilterName.append(firstBDName).append(".id");
        QFilter firstBDFilter = null;
        // 一级IDSets size为0，即满足不到条件，因此查询结果肯定为0
        if (firstIDSets.size() > 0) {
            firstBDFilter = new QFilter(fullFilterName.toString(), "in", firstIDSets);
        } else {
            firstBDFilter = new QFilter(fullFilterName.toString(), "=", -9999L);
        }
        return firstBDFilter;
    }

    /**
     * Resolves a filter on bd.attr to an id filter on bd. It queries bd's entity for rows where
     * attr meets the original operator, then returns "[alias.]bd.id in ids". It returns null when
     * bd is not a complex property on entityName. A filter already on "id" is returned as is, with
     * only the metadata attached.
     */
    public static NestedBasicDataPropertyVO changeNoramlBDEx(String BasicDataName, String entityName,
        String entityAlias, QFilter filter, QueryEntityType queryEntity) {
        String fullPropertyName = filter.getProperty();
        NestedBasicDataPropertyVO vo = null;
        String attributeName = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicProperty dynamicProperty = dataEntityType.getProperty(BasicDataName);
        if (dynamicProperty instanceof DynamicComplexProperty) {
            vo = new NestedBasicDataPropertyVO();
            if (attributeName.equalsIgnoreCase("id")) {
                vo.filter = filter;
                vo.mainEntityType = dataEntityType;
                vo.dataEntityProperty = dynamicProperty;
                return vo;
            }

            // The original operator and value are applied to the base data's own attribute; for
            // example "bd.name like 'a%'" becomes "name like 'a%'" on the base entity.
            BasedataProp firstdataProp = (BasedataProp) dynamicProperty;
            String BasicDataEntityName = firstdataProp.getBaseEntityId();

            QFilter qFilter = new QFilter(attributeName, filter.getCP(), filter.getValue());
            Set<Long> basicDataIDSets = Sets.newHashSetWithExpectedSize(16);

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(BasicDataEntityName);
            DynamicObjectCollection baseDataList =
                serviceHelper.queryOriginalCollection("id", new QFilter[] {qFilter});
            for (DynamicObject row : baseDataList) {
                basicDataIDSets.add(row.getLong("id"));
            }
            // For "<>", id 0 is added to the list, so rows whose bd holds id 0 also pass. For
            // example, found ids {4, 5} give "bd.id in (4, 5, 0)".
            if (filter.getCP().equalsIgnoreCase("<>")) {
                basicDataIDSets.add(0L);
            }
            StringBuilder fullFilterName = new StringBuilder();
            if (getSubEntityName(entityAlias, queryEntity) != null) {
                fullFilterName.append(entityAlias).append(".");
            }
            fullFilterName.append(BasicDataName).append(".id");
            QFilter firstBDFilter = null;
            // IDSets size为0，即满足不到条件，因此查询结果肯定为0
            if (basicDataIDSets.size() > 0) {
                firstBDFilter = new QFilter(fullFilterName.toString(), "in", basicDataIDSets);
            } else {
                // With no ids found, "is null" gives "bd.id = 0" and every other operator gives
                // "bd.id = -1".
                Long value = -1L;
                if (filter.getCP().equalsIgnoreCase("is null")) {
                    value = 0L;
                }
                firstBDFilter = new QFilter(fullFilterName.toString(), "=", value);
            }
            vo.filter = firstBDFilter;
            vo.mainEntityType = dataEntityType;
            vo.dataEntityProperty = dynamicProperty;
        }
        return vo;
    }

    /**
     * Rewrites a permission filter that names a base data property so it compares that property's
     * id. For example "bd" on the main entity becomes "bd.id", and "al.bd" on join alias al
     * becomes "al.bd.id". A bare join alias gets ".id" appended. Longer paths, and multi-segment
     * main paths, are returned unchanged. The filter is changed in place.
     */
    public static QFilter convertPermQFilterEx(QFilter filter, QueryEntityType queryEntity) {
        Boolean bSubEntity = true;
        String entityName = getSubEntityName(filter.getProperty(), queryEntity);
        if (entityName == null) {
            entityName = queryEntity.getEntityName();
            bSubEntity = false;
        }
        String propertyName = filter.getProperty();
        String[] nameKeys = propertyName.split("\\.");
        String attributeName = null;
        // For a join the first segment is the alias, so the property to check is the second one.
        if (bSubEntity) {
            if (nameKeys.length == 1) {
                filter.__setProperty(propertyName + ".id");
            } else if (nameKeys.length == 2) {
                attributeName = nameKeys[1];
            } else {
                // 超过2个，直接返回,不处理
                return filter;
            }
        } else {
            if (nameKeys.length == 1) {
                attributeName = nameKeys[0];
            } else {
                return filter;
            }
        }

        // Metadata comes from the join entity when the path starts with a join alias, otherwise
        // from the main entity. Only a complex property gets ".id" added to the original property
        // text.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicProperty dynamicProperty = dataEntityType.getProperty(attributeName);
        if (dynamicProperty instanceof DynamicComplexProperty) {
            StringBuilder builder = new StringBuilder();
            builder.append(propertyName).append(".id");
            filter.__setProperty(builder.toString());
        }
        return filter;
    }

    /**
     * Turns every "ftlike" filter in qFilters into like or ilike filters and returns only those
     * rebuilt filters. Each converted slot in qFilters is set to null, and non-ftlike filters are
     * left in place and not returned. unionFiltersMap is cleared first and then filled, keyed by
     * each converted filter's index, with the single-value like filters for union queries.
     * searchType selects contains or prefix matching through getLikeQFilter.
     */
    public static QFilter[] rebuidFlikeQFilterEx(Map<Integer, List<QFilter>> unionFiltersMap, QFilter[] qFilters,
        Boolean isFullUnion, QueryEntityType queryEntity, String searchType) {
        unionFiltersMap.clear();
        List<QFilter> flikeFilters = new ArrayList<QFilter>();
        for (int i = 0; i < qFilters.length; ++i) {
            QFilter filter = qFilters[i];
            if (filter == null) {
                continue;
            }
            if ("ftlike".equals(filter.getCP())) {
                // Property "1" or "2" marks a packed search whose value carries the property list
                // and values. A value without "#" is skipped, and that filter stays in qFilters.
                if (filter.getProperty().equals("1") || filter.getProperty().equals("2")) {
                    String values = filter.getOriginValue().toString();
                    int valSplitIdx = values.indexOf("#");
                    if (valSplitIdx < 0) {
                        continue;
                    }
                    // 格式为：属性名1,属性名2#属性值1\b属性值2
                    String properties = values.substring(0, valSplitIdx);
                    String[] propertyArray = properties.split(",");

                    values = values.substring(valSplitIdx + 1);
                    // Values are split on the separator character shown in the format comment
                    // above, and properties on commas. For example "name,number#ab" plus that
                    // separator plus "cd" gives two properties and two values.
                    String[] valueArray = values.split(String.valueOf((char)8));

                    QFilter parentFilter = null;
                    // For each property the values are joined with or, and the property groups are
                    // then joined with or. The example gives name matching ab or cd, or number
                    // matching ab or cd.
                    for (String property : propertyArray) {
                        QFilter subFilter = null;
                        for (String value : valueArray) {
                            QFilter qf = getLikeQFilter(queryEntity, searchType, property, value);
                            if (subFilter == null) {
                                subFilter = qf.copy();
                            } else {
                                subFilter = subFilter.or(qf);
                            }

                            // The union list for slot i is created on first use. Each single-value
                            // filter is either ored into an existing entry by mergeQFilter or
                            // added as a new entry.
                            List<QFilter> filterList = unionFiltersMap.get(i);
                            if (filterList == null) {
                                filterList = new ArrayList<QFilter>();
                                unionFiltersMap.put(i, filterList);
                            }
                            // With isFullUnion every like filter becomes its own union entry;
                            // otherwise filters on the same object are ored together.
                            Boolean bMerge = false;
                            if (isFullUnion) {
                                bMerge = false;
                            } else {
                                // queryEntity只是用来判断主实体和子实体时，有个传值需求
                                bMerge = mergeQFilter(filterList, qf, queryEntity);
                            }
                            if (bMerge == false) {
                                filterList.add(qf);
                            }
                        }
                        if (subFilter != null) {
                            if (parentFilter == null) {
                                parentFilter = subFilter.copy();
                            } else {
                                parentFilter = parentFilter.or(subFilter);
                            }
                        }
                    }

                    flikeFilters.add(parentFilter);
                    // 置空原条件，保证后面条件的索引不变
                    qFilters[i] = null;
                } else {
                    // Any other ftlike filter becomes a plain like with the same value. Its nests
                    // stay on it with their own and/or; ftlike nests are converted recursively with
                    // searchType "1" and their own union filters map.
                    QFilter qf = new QFilter(filter.getProperty(), "like", filter.getValue());
                    flikeFilters.add(qf);
                    // 置空原条件，保证后面条件的索引不变
                    qFilters[i] = null;

                    List<QFilter.QFilterNest> nests = filter.getNests(false);
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter nestFilter = nest.getFilter();
                        QFilter[] filterEx =
                            rebuidFlikeQFilterEx(new HashMap<>(), nestFilter.toArray(), isFullUnion, queryEntity);
                        QFilter nestNew = filterEx.length > 0 ? filterEx[0] : nestFilter;
                        if (nest.isAnd()) {
                            qf.and(nestNew);
                        } else {
                            qf.or(nestNew);
                        }
                    }
                }
            }
        }
        // The result may be shorter than qFilters and holds only the converted filters, in input
        // order.
        return flikeFilters.toArray(new QFilter[flikeFilters.size()]);
    }

    /**
     * Uses searchType "1", the contains match "%value%".
     */
    public static QFilter[] rebuidFlikeQFilterEx(Map<Integer, List<QFilter>> unionFiltersMap, QFilter[] qFilters,
        Boolean isFullUnion, QueryEntityType queryEntity) {
        return rebuidFlikeQFilterEx(unionFiltersMap, qFilters, isFullUnion, queryEntity, "1");
    }

    /**
     * Ors qf into the first filter in filterList that is also on the main entity or starts with
     * the same first segment, ignoring case. It returns true when it merged. Two main-entity
     * filters merge even with different fields, so "name" and "number" end up in one or group.
     * With no match, qf is left for the caller to add.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Boolean mergeQFilter(List<QFilter> filterList, QFilter qf, QueryEntityType queryEntity) {
        // 同一对象下合并成A.Name like xxx or A.Code like yyy的形式
        Boolean bMerge = false;
        for (QFilter unionFilter : filterList) {
            if (isMainEntityPropery(unionFilter.getProperty(), queryEntity)
                && isMainEntityPropery(qf.getProperty(), queryEntity)) {
                unionFilter.or(qf);
                bMerge = true;
                break;
            } else {
                String[] nameKeys1 = unionFilter.getProperty().split("\\.");
                String[] nameKeys2 = qf.getProperty().split("\\.");
                if (nameKeys1[0].equalsIgnoreCase(nameKeys2[0])) {
                    unionFilter.or(qf);
                    bMerge = true;
                    break;
                }
            }
        }
        return bMerge;
    }

    /**
     * Renders a filter and, when recursive, its nests as SQL text. Values are inlined as literals,
     * or loaded into temp tables when bTmpTable is set and an in list reaches tmpTableThresh.
     * Tables created here are put into tmpTableMap, and route picks the database they go to.
     */
    public static String
        toQFilterString(QFilter filter, boolean recursive, boolean bTmpTable, Map<String, PKTempTable> tmpTableMap,
            DBRoute route, int tmpTableThresh) {
        StringBuilder s = new StringBuilder(128);
        String property = filter.getProperty();
        Object value = filter.getValue();
        String cp = filter.getCP();
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        // Expands to "(p is null or p = 0)".
        if (cp.equalsIgnoreCase(hrEmptyDecimal)) {
            s.append("(");
            s.append(property).append(' ').append("is null").append(" or ").append(property).append(' ')
                .append("= 0");
            s.append(")");
        } else if (cp.equalsIgnoreCase(hrEmptyText)) {
            s.append("(");
            s.append(property).append(' ').append("is null").append(" or ").append(property).append(' ')
                .append("=\' \'");
            // When spaces stand for empty strings the '' case cannot occur, so it is left out.
            if (!XDBConfig.get().isSpaceAsEmptyString()) {
                s.append(" or ").append(property).append(' ').append("=\'\'");
            }
            s.append(")");
        } else if (!cp.equalsIgnoreCase("is null") && !cp.equalsIgnoreCase("is not null")) {
            if (cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("not in")) {
                s.append(property).append(' ').append(cp);
                // A multi-select sub-select value from getMulBaseDataIdFilter is rendered by
                // getMultiBaseDataInFilterSql, which replaces the placeholder in its SQL with
                // either an id list or a temp table.
                if (value instanceof HRMulBaseDataQueryFilterInfo) {
                    HRMulBaseDataQueryFilterInfo hrMulBaseDataQueryFilterInfo =
                        (HRMulBaseDataQueryFilterInfo)value;
                    Object[] params = getWithoutDuplicateInValues(hrMulBaseDataQueryFilterInfo.getIdList());
                    String multiBaseDataFilterInSql =
                        getMultiBaseDataInFilterSql(tmpTableMap, route, bTmpTable, tmpTableThresh,
                            hrMulBaseDataQueryFilterInfo, params);
                    s.append(multiBaseDataFilterInSql);
                } else {
                    // 数值/字符大数据暂存表
                    Object[] params = getWithoutDuplicateInValues(value);
                    // A temp table is used only for String, Integer or Long values, judged by the
                    // first element. For example, with threshold 1000, 1500 distinct Long ids give
                    // " (SELECT FID FROM <table>) ". Shorter lists, and other types such as dates,
                    // are written inline.
                    if (params != null && bTmpTable && params.length >= tmpTableThresh && ((params[0] instanceof String)
                        || (params[0] instanceof Integer) || (params[0] instanceof Long))) {
                        String tmpTableName = createTmpTableAndSQL(route, params, tmpTableMap);
                        LOGGER.info("HR queryentity gen tmptable:{}", tmpTableName);
                        s.append(tmpTableName);
                    } else {
                        // A null or empty value renders as " ()".
                        s.append(" (").append(parametertoString(value)).append(')');
                    }
                }
            } else {
                // Other operators print the value as literals, so "=" with 5 gives "p = 5" and
                // with "a" gives "p = 'a'".
                s.append(property).append(' ').append(cp);
                s.append(' ').append(parametertoString(value));
            }
        } else {
            // "is null" and "is not null" take no value.
            s.append(property).append(' ').append(cp);
        }
        // Each nest wraps what has been built so far, so nests group from the left. For example "a
        // = 1" with nests "and b = 2" and "or c = 3" gives "((a = 1 and b = 2) or c = 3)".
        if (recursive) {
            for (QFilter.QFilterNest nest : nests) {
                s.insert(0, '(');
                if (nest.isAnd()) {
                    s.append(' ').append("and").append(' ');
                } else {
                    s.append(' ').append("or").append(' ');
                }
                s.append(toQFilterString(nest.getFilter(), true, bTmpTable, tmpTableMap, route,
                    tmpTableThresh));
                s.append(')');
            }
        }
        return s.toString();
    }

    /**
     * Returns true only when limit is at least 100000 and some non-null filter is "id in", with
     * property and operator compared ignoring case. For example limit 100000 with "ID IN" gives
     * true, and limit 99999 gives false whatever the filters.
     */
    public static Boolean isIngoreCountData(int limit, QFilter[] qFilters) {
        if (limit >= 100000) {
            for (int i = 0; i < qFilters.length; ++i) {
                if (qFilters[i] != null && qFilters[i].getProperty().equalsIgnoreCase("id")
                    && qFilters[i].getCP().equalsIgnoreCase("in")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 处理数据隐私性字段
     * 
     * @param prop 原字段
     * @param filter 过滤条件
     * @param queryEntityType 查询实体
     * @param propertyname 名称（password,name等）
     */
    @ExcludeFromJacocoGeneratedReport
    public static void handlePrivacyProperty(DynamicProperty prop, QFilter filter, QueryEntityType queryEntityType,
        String propertyname) {
        // prop's parent must be a BasedataEntityType or null, because of the cast; a null parent
        // leaves the filter untouched.
        BasedataEntityType parent = (BasedataEntityType)prop.getParent();
        if (parent == null) {
            return;
        } else {
            String privacyEntityName = parent.getName();
            // The lookup runs on the entity that holds prop, using the given column name with the
            // original operator and value, and collects the matching ids.
            QFilter privacyQfilter = new QFilter(propertyname, filter.getCP(), filter.getValue());
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(privacyEntityName);
            DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id", privacyQfilter.toArray());
            Set<Object> ids =
                Arrays.stream(dynamicObjects).map(dyo -> dyo.get("id")).collect(Collectors.toSet());
            boolean isMainEntity = false;
            String entityName = getSubEntityName(filter.getProperty(), queryEntityType);
            if (entityName == null) {
                isMainEntity = true;
            }
            // The id property is the path without its last segment: "creator.name" gives
            // "creator", and a bare field name gives "id".
            String property = filter.getProperty();
            int dotIndex = property.lastIndexOf(".");
            String idProperty;
            if (dotIndex == -1) {
                idProperty = "id";
            } else {
                idProperty = property.substring(0, dotIndex);
            }
            // Only a join path gets ".id" added: "al.creator.name" gives "al.creator.id", while
            // the main path "creator.name" stays "creator".
            if (dotIndex >= 0 && !isMainEntity) {
                idProperty = idProperty + ".id";
            }
            // The filter is rewritten in place to compare ids with those found. The ids already
            // meet the original operator, "!=" and "not in" included, so every operator becomes in.
            filter.__setProperty(idProperty);
            filter.__setCP("in");
            filter.__setValue(ids);
        }
    }

    /**
     * Builds one match filter. searchType "2" matches a prefix (value + "%"); "1" and every other
     * type match anywhere ("%" + value + "%"). ilike is used instead of like when isPgIgnoreCase
     * holds.
     */
    private static QFilter getLikeQFilter(QueryEntityType queryEntity, String searchType, String property,
        String value) {
        QFilter qf;
        if ("1".equals(searchType)) {
            if (isPgIgnoreCase(queryEntity)) {
                qf = new QFilter(property, "ilike", "%" + value + "%");
            } else {
                qf = new QFilter(property, "like", "%" + value + "%");
            }

        } else if ("2".equals(searchType)) {
            if (isPgIgnoreCase(queryEntity)) {
                qf = new QFilter(property, "ilike", value + "%");
            } else {
                qf = new QFilter(property, "like", value + "%");
            }
        } else {
            if (isPgIgnoreCase(queryEntity)) {
                qf = new QFilter(property, "ilike", "%" + value + "%");
            } else {
                qf = new QFilter(property, "like", "%" + value + "%");
            }
        }
        return qf;
    }

    /**
     * True only when the query entity's database route is Postgres and the tenant property
     * orm.opt.pg.ignorecase is "true", ignoring case. The property is read again on each call.
     */
    private static boolean isPgIgnoreCase(QueryEntityType queryEntityType) {
        String pgIgnoreCase = SystemPropertyUtils.getProptyByTenant("orm.opt.pg.ignorecase",
            RequestContext.get().getTenantId());
        return ORMUtil.getDBType(queryEntityType.getDBRouteKey()) == DBType.Postgres
            && "true".equalsIgnoreCase(pgIgnoreCase);
    }

    /**
     * A join alias is resolved to its entity for the metadata lookup; any other entityAlias is
     * taken as the entity number. The result targets "[alias.]<primary key>" with an
     * HRMulBaseDataQueryFilterInfo value, which toQFilterString renders as a sub-select.
     */
    private static QFilter getMulBaseDataIdFilter(String firstBDName, String entityAlias, QFilter filter,
        QueryEntityType queryEntity, Set<Long> secondIDSets) {
        String joinEntityName = getSubEntityName(entityAlias, queryEntity);
        MainEntityType dataEntityType =
            EntityMetadataCache.getDataEntityType(joinEntityName == null ? entityAlias : joinEntityName);
        // firstBDName must be a multi-select property on that entity, because of the cast.
        MulBasedataProp mulBasedataProp = (MulBasedataProp)dataEntityType.getProperty(firstBDName);
        IDataEntityType complexType = mulBasedataProp.getComplexType();
        boolean isBaseDataPkLongType = complexType.getPrimaryKey() instanceof LongProp;
        boolean isPkLongType = complexType.getPrimaryKey() instanceof LongProp;
        FilterField filterField = FilterField.create(dataEntityType, mulBasedataProp.getName());
        // The primary key alias comes from the parent of the multi-select field, which FilterField
        // resolves from the entity and the property name.
        String entryPKAlias = filterField.getFieldProp().getParent().getPrimaryKey().getAlias();

        // 根据实体可以获取actualDbKey
        IDataEntityType entityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        HRMulBaseDataQueryFilterInfo hrMulBaseDataQueryFilterInfo = new HRMulBaseDataQueryFilterInfo();
        // The sub-select info is built only when second-level ids were found; otherwise the
        // default empty info is never used, because the fixed-value branch below is taken.
        if (!secondIDSets.isEmpty()) {
            ArrayList secondIdList = new ArrayList(secondIDSets);
            HRMulBaseDataQueryInfo mulBaseDataQueryInfo = new HRMulBaseDataQueryInfo(entityType.getDBRouteKey(),
                entityType.getAlias(), entryPKAlias, isPkLongType, secondIdList, isBaseDataPkLongType);
            hrMulBaseDataQueryFilterInfo =
                HRMulBaseDataQuery.getHRMulBaseBaseDataFilterInfo(mulBaseDataQueryInfo, filter);
        }
        StringBuilder fullFilterName = new StringBuilder();
        if (getSubEntityName(entityAlias, queryEntity) != null) {
            fullFilterName.append(entityAlias).append(".");
        }
        // The filter targets the entity's own primary key, with "alias." in front only for a join
        // alias.
        fullFilterName.append(dataEntityType.getPrimaryKey().getName());
        QFilter firstBDFilter = null;
        // 二级IDSets size为0，即满足不到条件，因此查询结果肯定为0
        if (!secondIDSets.isEmpty()) {
            firstBDFilter = new QFilter(fullFilterName.toString(), "in", hrMulBaseDataQueryFilterInfo);
        } else {
            firstBDFilter = new QFilter(fullFilterName.toString(), "=", -9999L);
        }
        return firstBDFilter;
    }

    /**
     * The multi-select sub-select holds the placeholder "$hrMultiBaseDataInTag$". It is replaced
     * by a temp table sub-query when bTmpTable is set and the id list reaches tmpTableThresh, and
     * by a literal list otherwise. A null tmpTableMap is replaced by a local map, so the table is
     * then not registered with the caller.
     */
    private static String getMultiBaseDataInFilterSql(Map<String, PKTempTable> tmpTableMap, DBRoute route,
        boolean bTmpTable, int tmpTableThresh, HRMulBaseDataQueryFilterInfo hrMulBaseDataQueryFilterInfo, Object[] params) {
        // Builds " (<sub-select>)" with the placeholder replaced.
        StringBuilder stringBuilder = new StringBuilder();
        List<Object> idList = hrMulBaseDataQueryFilterInfo.getIdList();
        if (tmpTableMap == null) {
            tmpTableMap = new HashMap<>();
        }
        // The threshold is checked against the size of the info's id list, but the temp table is
        // filled from params, the deduplicated ids computed by toQFilterString.
        if (bTmpTable && idList != null && idList.size() >= tmpTableThresh) {
            String tmpTableName = createTmpTableAndSQL(route, params, tmpTableMap);
            LOGGER.info("HR queryentity gen tmptable:{}", tmpTableName);

            String multiDataFilterSql = hrMulBaseDataQueryFilterInfo.getSelectFieldFilterSql();
            multiDataFilterSql = multiDataFilterSql.replace("$hrMultiBaseDataInTag$", tmpTableName);
            stringBuilder.append(" (").append(multiDataFilterSql).append(")");
        } else {
            // The literal path renders idList through parametertoString, so duplicates are dropped
            // and strings are quoted.
            String multiDataFilterSql = hrMulBaseDataQueryFilterInfo.getSelectFieldFilterSql();
            multiDataFilterSql =
                multiDataFilterSql.replace("$hrMultiBaseDataInTag$", parametertoString(idList));
            stringBuilder.append(" (").append(multiDataFilterSql).append(")");
        }
        return stringBuilder.toString();
    }

    /**
     * Handles "al.rel.bd1.bd2.attr" paths that end in a multi-select, such as
     * "al.rel.bd.fbasedataid.name". The second segment is used both as the entity number and as
     * the alias. The third and fourth segments are the first and second base data levels. The ids
     * of bd2 rows that meet the operator become a multi-select sub-select filter through
     * getMulBaseDataIdFilter.
     */
    private static NestedBasicDataPropertyVO changeRelateEntityFirstLvBDFromThirdLvBDEx(QFilter filter,
        QueryEntityType queryEntity) {
        String fullPropertyName = filter.getProperty();
        String[] nameKeys = fullPropertyName.split("\\.");
        String firstBDName = nameKeys[2];
        String secondBDName = nameKeys[3];
        String entityName = nameKeys[1];
        String entityAlias = nameKeys[1];

        NestedBasicDataPropertyVO nestedBDVo = convertNestedBasicDataName(firstBDName, secondBDName, entityName);
        String attributeName = null;
        // A path that ends in ".fbasedataid" filters the referenced rows by their own id.
        if (fullPropertyName.endsWith(".fbasedataid")) {
            attributeName = "id";
        } else {
            attributeName = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(nestedBDVo.secondBDEntityName);
        QFilter qFilter = new QFilter(attributeName, filter.getCP(), filter.getValue());
        Set<Long> secondIDSets = Sets.newHashSetWithExpectedSize(16);
        QFilter filterNew = null;

        // As in the two-level case, the id lookup uses in, and the original not in filter still
        // goes to getMulBaseDataIdFilter.
        if ("not in".equals(qFilter.getCP())) {
            // not in转in处理
            QFilter inQFilter = new QFilter(qFilter.getProperty(), "in", qFilter.getValue());
            DataSet dataSet =
                serviceHelper.queryDataSet("HRMultiQuery_queryMulData", "id", new QFilter[] {inQFilter});
            for (Row row : dataSet) {
                secondIDSets.add(row.getLong("id"));
            }
            filterNew = getMulBaseDataIdFilter(firstBDName, entityAlias, qFilter, queryEntity, secondIDSets);
            dataSet.close();
        } else {
            DataSet dataSet =
                serviceHelper.queryDataSet("HRMultiQuery_queryMulData", "id", new QFilter[] {qFilter});
            for (Row row : dataSet) {
                secondIDSets.add(row.getLong("id"));
            }
            filterNew = getMulBaseDataIdFilter(firstBDName, entityAlias, qFilter, queryEntity, secondIDSets);
            dataSet.close();
        }

        // When the first two segments do not resolve to one logical database, the filter is passed
        // to HRMulBaseDataQuery.reAssembleMulBaseDataQFilter with the second segment.
        if (!inOneLDB(nameKeys[0], nameKeys[1])) {
            HRMulBaseDataQuery.reAssembleMulBaseDataQFilter(nameKeys[1], filterNew);
        }

        nestedBDVo.filter = filterNew;
        if (filterNew != null) {
            // The VO names are replaced by the first three path segments, and the metadata comes
            // from the first segment taken as an entity number.
            nameKeys = fullPropertyName.split("\\.");
            nestedBDVo.setEntityName(nameKeys[0]);
            nestedBDVo.setFirstBDEntityName(nameKeys[1]);
            nestedBDVo.setSecondBDEntityName(nameKeys[2]);

            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(nameKeys[0]);
            nestedBDVo.mainEntityType = dataEntityType;
            DynamicProperty dynamicProperty = dataEntityType.getProperty(nameKeys[1]);
            nestedBDVo.dataEntityProperty = dynamicProperty;
        }
        return nestedBDVo;
    }

    /**
     * Handles main-entity paths with a multi-select below a base data field, such as
     * "bd.mul.fbasedataid.name". bd's complex type becomes the entity, and the next two segments
     * become the first and second levels. The work is then passed to
     * changeFirstLvBDFromSecondLvBDEx.
     */
    private static NestedBasicDataPropertyVO changeMainFirstLvBDFromThirdLvBDEx(QFilter filter,
        QueryEntityType queryEntity) {
        String fullPropertyName = filter.getProperty();
        String[] nameKeys = fullPropertyName.split("\\.");
        String mainEntityName = queryEntity.getEntityName();
        // A leading main entity name is skipped, so "main.bd.mul.fbasedataid.name" and
        // "bd.mul.fbasedataid.name" resolve alike.
        if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
            nameKeys = Arrays.copyOfRange(nameKeys, 1, nameKeys.length);
        }
        // The first remaining segment must be a BasedataProp on the main entity; its complex type
        // name is used both as entity name and as alias downstream.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(mainEntityName);
        DynamicProperty dynamicProperty = dataEntityType.getProperty(nameKeys[0]);
        String entityName = ((BasedataProp)dynamicProperty).getComplexType().getName();
        String firstBDName = nameKeys[1];
        String secondBDName = nameKeys[2];
        // A path ending in "fbasedataid" gets ".id" appended in place, so the attribute taken
        // later from the last segment is "id"; for example "bd.mul.fbasedataid" becomes
        // "bd.mul.fbasedataid.id".
        if (fullPropertyName.endsWith("fbasedataid")) {
            fullPropertyName = fullPropertyName + ".id";
            filter.__setProperty(fullPropertyName);
        }
        NestedBasicDataPropertyVO nestedBDVo = changeFirstLvBDFromSecondLvBDEx(firstBDName, secondBDName,
            entityName, entityName, filter, queryEntity);

        // When both entities share a logical database, the filter is reassembled for the main
        // entity, and the VO is reset to the main entity, its bd property and the first two path
        // segments.
        if (inOneLDB(entityName, mainEntityName)) {
            QFilter filterNew =
                HRMulBaseDataQuery.reAssembleMulBaseDataQFilter(mainEntityName, nestedBDVo.getFilter());
            nestedBDVo.filter = filterNew;
            if (filterNew != null) {
                nameKeys = fullPropertyName.split("\\.");
                nestedBDVo.setEntityName(mainEntityName);
                nestedBDVo.setFirstBDEntityName(nameKeys[0]);
                nestedBDVo.setSecondBDEntityName(nameKeys[1]);

                nestedBDVo.mainEntityType = dataEntityType;
                nestedBDVo.dataEntityProperty = dynamicProperty;
            }
        }
        return nestedBDVo;
    }

    /**
     * Two entities count as one logical database when they have the same number, the same DB route
     * key, or route keys with the same sharing id. For example, different route keys with equal
     * sharing ids give true.
     */
    public static boolean inOneLDB(String entityNumberA, String entityNumberB) {
        DBConfigUtil dbConfigUtil = new DBConfigUtil();
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        // 1、获取主实体dbRouteKey
        // 2、判断副实体的dbRouteKey是否一致
        // 3、如果不一致根据dbRouteKey获取sharingId（dbConfigSharingId）
        // 4、判断sharingId是否一致
        if (entityNumberA.equals(entityNumberB)) {
            return true;
        }
        String dbRouteKeyA = mainEntityTypeUtil.getMainEntityType(entityNumberA).getDBRouteKey();
        String dbRouteKeyB = mainEntityTypeUtil.getMainEntityType(entityNumberB).getDBRouteKey();
        if (dbRouteKeyA.equals(dbRouteKeyB)) {
            return true;
        }
        // Only reached when the route keys differ; the sharing ids are then compared with equals.
        String dbSchemaA = dbConfigUtil.getDBConfigSharingId(dbRouteKeyA);
        String dbSchemaB = dbConfigUtil.getDBConfigSharingId(dbRouteKeyB);
        return dbSchemaA.equals(dbSchemaB);
    }

    /**
     * True for 4 or more segments with "fbasedataid" after the first character, or for 3 or more
     * segments ending in "fbasedataid". For example "bd.mul.fbasedataid" gives true and
     * "bd1.bd2.name" gives false.
     */
    private static boolean isMultiSelectBaseDataMoreThanTwoLevelOfMainEntity(String fullPropertyName,
        String[] nameKeys) {
        // 4级及以上且含多基础资料，或3级及以上且以多基础资料结尾
        return (nameKeys.length >= 4 && fullPropertyName.indexOf("fbasedataid") > 0)
            || ((nameKeys.length >= 3) && (fullPropertyName.endsWith("fbasedataid")));
    }

    /**
     * 判断是否是关联实体上的多基础资料。
     * 
     * @param nameKeys 按照.划分的字段。
     * @return true，是关联实体上的多基础资料；否则false。
     */
    private static boolean isMultiSelectBaseDataMoreThanTwoLevelOfRelatedEntity(String[] nameKeys) {
        // The last segment equal to "fbasedataid" sets the index; with none it stays 0. For
        // example "al.rel.bd.fbasedataid.name" gives 3, so true, while "al.mul.fbasedataid.name"
        // gives 2, so false.
        int multiBaseDataIndex = 0;
        for (int i = 0; i < nameKeys.length; i++) {
            if ("fbasedataid".equals(nameKeys[i])) {
                multiBaseDataIndex = i;
            }
        }
        return multiBaseDataIndex >= 3;
    }

    /**
     * 判断属性名称是否是多基础资料字段
     * 
     * @param fullPropertyName 属性名称
     * @return true，是多基础资料字段；否则false。
     */
    private static boolean isMultiBaseDataPropName(String fullPropertyName) {
        // The match must start after position 0, so a name beginning with ".fbasedataid" does not
        // count.
        return fullPropertyName.indexOf(".fbasedataid") > 0;
    }
}
