/*
 * Builds the rows of HR function entities that can still take function permissions, one per cloud,
 * app and entity, with cloud, app and industry names. getFunctionEntityDS drives the flow: it
 * gathers non-template entities of HR clouds and the entities deployed to other apps, and drops
 * entities excluded by the forbid configuration or by a stored no-control flag. It then joins what
 * remains to their function permission items and removes related and forbidden items, before
 * attaching cloud, app and industry data. getControlPermNotAuthorize, getAllRelatedPerms and
 * queryNoCtrlPermEntitiesHr each load one exclusion source, and queryAllIndependentPerm feeds
 * getAllRelatedPerms.
 */
package kd.hr.hbp.business.service.funcentity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.funcentity.constants.FunctionEntityConstants;
import kd.hr.hbp.business.service.funcentity.model.ControlPermNotAuthorize;
import kd.hr.hbp.business.service.funcentity.model.FunctionEntityRowMeta;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * All members are static and keep no state between calls, so every call reloads its data.
 */
public class FunctionEntityService implements FunctionEntityConstants {

    private static final Log LOGGER = LogFactory.getLog(FunctionEntityService.class);

    /**
     * Reads every hrcs_entityforbid row with no filter and sorts each row into one of five
     * exclusion buckets by its forbidtype. A row of another type, or one missing a key its bucket
     * needs, is skipped. Buckets are sets or nested maps, so duplicate rows add nothing, and a key
     * exists only if some value was added beneath it.
     */
    public static ControlPermNotAuthorize getControlPermNotAuthorize() {
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        final QFilter[] qFilters = new QFilter[0];
        final DynamicObject[] dys = serviceHelper.queryOriginalArray("id,entitytypeid,app,permitem,forbidtype", qFilters);

        // Every set and map is presized to the row count, nested ones too; this only sizes the
        // tables and does not limit their contents.
        final Set<String> notAuthEntityNumbers = Sets.newHashSetWithExpectedSize(dys.length);
        final Set<String> notAuthAppIds = Sets.newHashSetWithExpectedSize(dys.length);
        final Map<String, Set<String>> notAuthAppEntities = Maps.newHashMapWithExpectedSize(dys.length);
        final Map<String, Set<String>> notAuthEntityPerms = Maps.newHashMapWithExpectedSize(dys.length);
        final Map<String, Map<String, Set<String>>> notAuthAppEntityPerms = Maps.newHashMapWithExpectedSize(dys.length);
        for (final DynamicObject dy : dys) {
            final String forBidType = dy.getString("forbidtype");
            final String entityNum = dy.getString("entitytypeid");
            final String appId = dy.getString("app");
            final String permItemId = dy.getString("permitem");

            switch (forBidType) {
                // 实体屏蔽
                case "1":
                    if (HRStringUtils.isNotEmpty(entityNum)) {
                        notAuthEntityNumbers.add(entityNum);
                    }
                    break;

                // 应用屏蔽
                case "2":
                    if (HRStringUtils.isNotEmpty(appId)) {
                        notAuthAppIds.add(appId);
                    }
                    break;

                // 应用-实体屏蔽
                case "3":
                    if (HRStringUtils.isNotEmpty(appId) && HRStringUtils.isNotEmpty(entityNum)) {
                        // The per-app set is created the first time its app is seen and shared by
                        // later rows, so rows (A,E1) and (A,E2) give A -> {E1, E2}.
                        final Set<String> entityList = notAuthAppEntities.computeIfAbsent(appId,
                                (key) -> Sets.newHashSetWithExpectedSize(dys.length));
                        entityList.add(entityNum);
                    }
                    break;

                // 权限屏蔽
                case "4":
                    if (HRStringUtils.isNotEmpty(entityNum) && HRStringUtils.isNotEmpty(permItemId)) {
                        final Set<String> permItemList = notAuthEntityPerms.computeIfAbsent(entityNum,
                                (key) -> Sets.newHashSetWithExpectedSize(dys.length));
                        permItemList.add(permItemId);
                    }
                    break;

                // 应用-实体-权限屏蔽
                case "5":
                    if (HRStringUtils.isNotEmpty(appId) && HRStringUtils.isNotEmpty(entityNum) && HRStringUtils.isNotEmpty(permItemId)) {
                        // This is a two-level lookup, app then entity, with each level created on
                        // first use; rows (A,E,P1) and (A,E,P2) give A -> E -> {P1, P2}.
                        final Map<String, Set<String>> entityPermMap = notAuthAppEntityPerms.computeIfAbsent(appId,
                                (key) -> Maps.newHashMapWithExpectedSize(dys.length));
                        final Set<String> permItemList = entityPermMap.computeIfAbsent(entityNum,
                                (key) -> Sets.newHashSetWithExpectedSize(dys.length));
                        permItemList.add(permItemId);
                    }
                    break;
                default:
                    break;
            }
        }

        return new ControlPermNotAuthorize(notAuthEntityNumbers, notAuthAppIds, notAuthAppEntities, notAuthEntityPerms, notAuthAppEntityPerms);
    }

    /**
     * > 该方法用于查询所有独立的权限
     *
     * @return 一个应用ID到实体类型ID到权限编码集合的映射。
     */
    public static Map<String, Map<String, Set<String>>> queryAllIndependentPerm() {
        // Only configs whose isassign is 1 are read. The result is keyed by app id, then entity
        // type id, and holds permission item numbers, not ids.
        final HRBaseServiceHelper configHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
        final QFilter filter = new QFilter("isassign", "=", "1");
        final DynamicObject[] configs = configHelper.query("app,entitytype,permitem", new QFilter[]{filter});

        final Map<String, Map<String, Set<String>>> result = Maps.newHashMapWithExpectedSize(configs.length);
        for (final DynamicObject config : configs) {
            final String app = config.getString("app.id");
            final String entityType = config.getString("entitytype.id");
            // A config without an app or entity type has no place in the nested map, so it is
            // skipped.
            if (app == null || null == entityType) {
                continue;
            }
            final Map<String, Set<String>> map = result.computeIfAbsent(app, (key) -> Maps.newHashMapWithExpectedSize(16));
            final String permItemNum = config.getString("permitem.number");
            Set<String> perms = map.get(entityType);
            // The first number for an entity type creates its set and later numbers add to it, so
            // duplicates across configs collapse.
            if (null == perms) {
                perms = Sets.newHashSet(permItemNum);
                map.put(entityType, perms);
            } else {
                perms.add(permItemNum);
            }
        }

        return result;
    }

    /**
     * > 它从数据库中获取数据，将其转换为 Map，并返回该 Map
     *
     * @return 一个映射集，键是应用程序的ID，值是映射集，键是实体类型的ID，值是与实体类型相关的权限项目。
     */
    public static Map<String, Map<String, Set<String>>> getAllRelatedPerms() {
        // Independent permissions are loaded first because they are subtracted from each relation
        // entry below.
        Map<String, Map<String, Set<String>>> allIndependentPerm = queryAllIndependentPerm();

        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        final QFilter[] qFilters = new QFilter[0];
        // Every hrcs_permrelat record is read. Each one holds entry rows that name an entity type,
        // an app and a comma-separated list of permission items.
        final DynamicObject[] permRelates = serviceHelper.query("entryentity.entitytypeid,entryentity.app,entryentity.permitemid", qFilters);

        final Map<String, Map<String, Set<String>>> entityPermMap = Maps.newHashMapWithExpectedSize(16);
        if (permRelates.length > 0) {
            for (final DynamicObject permRelate : permRelates) {
                final DynamicObjectCollection entry = permRelate.getDynamicObjectCollection("entryentity");
                for (final DynamicObject dy : entry) {
                    final String entityTypeId = dy.getString("entitytypeid.id");
                    final String appId = dy.getString("app.id");
                    // Entry rows without an entity type or app are skipped before any key is
                    // created, so no bucket has an empty key.
                    if (HRStringUtils.isEmpty(entityTypeId) || HRStringUtils.isEmpty(appId)) {
                        continue;
                    }
                    // Buckets are created before the subtraction, so an entity whose related items
                    // are all independent still appears, with an empty set.
                    final Map<String, Set<String>> appMap = entityPermMap.computeIfAbsent(appId, (key) -> Maps.newHashMapWithExpectedSize(16));
                    final Set<String> permItems = appMap.computeIfAbsent(entityTypeId, (key) -> Sets.newHashSetWithExpectedSize(16));
                    // Splitting "P1,P2,P3" gives {P1, P2, P3}.
                    final Set<String> idSet = Arrays.stream(dy.getString("permitemid").split(",")).collect(Collectors.toSet());

                    // Items set as independent for the same app and entity are not treated as
                    // related. For example, related {P1, P2, P3} with independent {P2} leaves {P1,
                    // P3}.
                    if (allIndependentPerm.get(appId) != null && allIndependentPerm.get(appId).get(entityTypeId) != null) {
                        allIndependentPerm.get(appId).get(entityTypeId).forEach(idSet::remove);
                    }
                    // Several entries for the same app and entity add into one shared set.
                    permItems.addAll(idSet);
                }
            }
        }
        return entityPermMap;
    }

    /**
     * Every intermediate DataSet is kept in the locals below so the finally block can close them,
     * whether the build returns or throws.
     */
    public static DataSet getFunctionEntityDS(FunctionEntityRowMeta rowMeta) {
        // The locals start as null so that closeDataSets can skip any set that was never assigned.
        DataSet mainEntityDS = null;
        DataSet deployAppEntityDS = null;
        DataSet deployAppToEntityIdDs = null;
        DataSet allAppEntityIdDS = null;
        DataSet funcPermDS = null;
        DataSet cloudSeqDS = null;
        DataSet cloudNameDS = null;
        DataSet industryDS = null;

        try {
            // 获取所有HR的云ID
            final Set<String> allHRCloudIds = HRCloudServiceHelper.getAllHRCloudId();

            // 获取 bos_entityobject 中HR云下非模板实体的名称、实体编码和应用ID
            mainEntityDS = new HRBaseServiceHelper("bos_entityobject").queryDataSet("FunctionEntityService_mainEntity",
                    String.join(",", "bizappid", "bizappid.masterid", "dentityid,id,name"),
                    new QFilter[]{new QFilter("istemplate", "=", "0"), new QFilter("bizappid.bizcloud", "in", allHRCloudIds)});

            // 有主应用时用主应用ID替换应用ID
            mainEntityDS = mainEntityDS.map(new MergeMasterAppIdMapFunction(mainEntityDS.getRowMeta()));

            // 获取部署应用的实体
            deployAppEntityDS = new HRBaseServiceHelper("perm_bizobjapp").queryDataSet("FunctionEntityService_deployEntity", "bizapp,bizobj");
            // An entity deployed to another app gets one row per deploying app, with bizapp in
            // place of its own app. The select order (bizapp, dentityid, id, name) matches the
            // mapped main set's columns, so the union below lines up column by column.
            deployAppToEntityIdDs = deployAppEntityDS.join(mainEntityDS).on("bizobj", "id")
                    .select(new String[]{"bizapp"}, new String[]{"dentityid", "id", "name"}).finish();

            // 合并主实体与部署应用的实体
            allAppEntityIdDS = mainEntityDS.union(deployAppToEntityIdDs);

            // 获取功能权限屏蔽
            final ControlPermNotAuthorize controlPermNotAuthorize = FunctionEntityService.getControlPermNotAuthorize();

            // 不控制权限的实体编码
            Set<String> bosNotAuthEntities = FunctionEntityService.queryNoCtrlPermEntitiesHr(allHRCloudIds);
            // This step is skipped when the set is empty, so the expression never gets an empty
            // in-list.
            if (!bosNotAuthEntities.isEmpty()) {
                Map<String, Object> filterData = Maps.newHashMapWithExpectedSize(1);
                filterData.put("bos_not_auth_entities", bosNotAuthEntities);

                // The set is bound as a named parameter of the filter expression, not written into
                // the expression text.
                allAppEntityIdDS = allAppEntityIdDS.filter("id not in (bos_not_auth_entities)", filterData);
            }

            // Drops rows whose whole app is forbidden or whose entity number is forbidden in every
            // app. The app compared here is the one after master-app substitution.
            allAppEntityIdDS = allAppEntityIdDS.filter(new FilterFunction() {
                private static final long serialVersionUID = 3922963415921785316L;

                @Override
                public boolean test(Row row) {
                    final Set<String> notAuthAppIds = controlPermNotAuthorize.getNotAuthAppIds();
                    final Set<String> notAuthEntityNumbers = controlPermNotAuthorize.getNotAuthEntityNumbers();
                    final String appId = row.getString("bizappid");
                    final String entityNumber = row.getString("id");
                    return !(notAuthAppIds.contains(appId) || notAuthEntityNumbers.contains(entityNumber));
                }
            });

            // 去除黑名单中的应用
            String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
            // The blacklist string goes into the expression as given, so it must already be a list
            // the expression can parse.
            if (HRStringUtils.isNotEmpty(appBlacklist)) {
                allAppEntityIdDS = allAppEntityIdDS.filter("bizappid not in (" + appBlacklist + ")");

            }

            // 将上面的数据集跟t_perm_functionperm进行关联,查找出所有功能权限
            funcPermDS = DB.queryDataSet("FunctionEntityService_functionPermItem", DBRoute.permission,
                    "select distinct funcperm.FDENTITYTYPEID funcperm_entid, funcperm.fpermitemid funcperm_permitemid ,permitem.fnumber perm_item_num from t_perm_functionperm funcperm INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ");

            // 将所有功能权限id对应的实体编码、实体名称以及所属的应用id汇总
            DataSet finalDS = allAppEntityIdDS.join(funcPermDS).on("dentityid", "funcperm_entid").select(
                    new String[]{"bizappid as biz_app_id", "dentityid as entity_id", "id as entity_number", "name as entity_name"},
                    new String[]{"funcperm_permitemid as perm_item_id", "perm_item_num"}).finish();

            // Loaded once, outside the filter, so each row only does map lookups.
            final Map<String, Map<String, Set<String>>> allRelatedPerms = getAllRelatedPerms();

            // Checks run in order: related permission matched by item number, app-entity forbid,
            // entity-permission forbid matched by item id, then app-entity-permission forbid. The
            // first check that matches drops the row.
            finalDS = finalDS.filter(new FilterFunction() {

                private static final long serialVersionUID = -5366576814941645232L;

                @Override
                public boolean test(Row row) {
                    // 校验关联权限
                    final String appId = row.getString("biz_app_id");
                    final String entityNumber = row.getString("entity_number");
                    final String permItemId = row.getString("perm_item_id");
                    final String permItemNum = row.getString("perm_item_num");

                    if (allRelatedPerms.get(appId) != null) {
                        Set<String> relPerms = allRelatedPerms.get(appId).get(entityNumber);
                        // Related permissions are matched by item number, so a row with an empty
                        // number is never dropped by this check.
                        if (relPerms != null && HRStringUtils.isNotEmpty(permItemNum) && relPerms.contains(permItemNum)) {
                            return false;
                        }
                    }

                    // 校验应用->实体屏蔽
                    final Map<String, Set<String>> notAuthAppEntities = controlPermNotAuthorize.getNotAuthAppEntities();
                    final Set<String> appEntityNumbers = notAuthAppEntities.get(appId);
                    if (appEntityNumbers != null && appEntityNumbers.contains(entityNumber)) {
                        return false;
                    }

                    // 校验实体-权限屏蔽
                    final Map<String, Set<String>> notAuthEntityPerms = controlPermNotAuthorize.getNotAuthEntityPerms();
                    final Set<String> entityPermItems = notAuthEntityPerms.get(entityNumber);
                    // Entity-level permission forbids are matched by item id whatever the app.
                    if (entityPermItems != null && entityPermItems.contains(permItemId)) {
                        return false;
                    }

                    // 校验应用-实体-权限屏蔽
                    final Map<String, Map<String, Set<String>>> notAuthAppEntityPerm = controlPermNotAuthorize.getNotAuthAppEntityPerms();
                    final Map<String, Set<String>> appEntityPerms = notAuthAppEntityPerm.get(appId);
                    if (appEntityPerms != null) {
                        final Set<String> permItems = appEntityPerms.get(entityNumber);
                        if (permItems != null) {
                            // When an app-entity-permission entry exists, this is the last check
                            // and its answer is returned directly. For example, forbidden {P1}
                            // keeps a P2 row and drops a P1 row.
                            return !permItems.contains(permItemId);
                        }
                    }
                    return true;
                }
            });

            //查询云的序号，用来排序
            cloudSeqDS = new HRBaseServiceHelper("hrcs_hrcloud").queryDataSet("FunctionEntityService_cloudSeq", "id,index cloud_index");

            // Adds each cloud's index for sorting. This is an inner join, so an app whose cloud
            // has no hrcs_hrcloud row is dropped.
            cloudNameDS = FunctionEntityService.getCloudDS().join(cloudSeqDS).on("cloud_id", "id").
                    select(new String[]{"cloud_id", "cloud_name", "app_id", "app_name", "app_industry"}, new String[]{"cloud_index"}).finish();

            // Permission columns are left out here, so distinct collapses the many permission rows
            // of one entity into one row per cloud, app and entity. Apps missing from the cloud
            // list drop out of the inner join.
            finalDS = cloudNameDS.join(finalDS).on("app_id", "biz_app_id").
                    select(new String[]{"cloud_id", "cloud_name", "cloud_index", "app_id", "app_name", "app_industry"},
                            new String[]{"entity_id", "entity_number", "entity_name"})
                    .finish().distinct();

            //行业名称
            industryDS = FunctionEntityService.getIndustryDS();

            // The left join keeps apps with no matching industry, with a null industry name. Rows
            // are then sorted by cloud index and app id and renamed through getReturnFieldAlias.
            finalDS = finalDS.leftJoin(industryDS).on("app_industry", "industry_id").select(
                    new String[]{"cloud_id", "cloud_name", "cloud_index", "app_id", "app_name", "entity_id", "entity_number", "entity_name"},
                    new String[]{"app_industry_name"}
            ).finish().orderBy(new String[]{"cloud_index asc", "app_id asc"}).select(FunctionEntityService.getReturnFieldAlias(rowMeta));

            return finalDS;
        } finally {
            // Runs on both return and exception.
            FunctionEntityService.closeDataSets(mainEntityDS, deployAppEntityDS, deployAppToEntityIdDs, allAppEntityIdDS, funcPermDS, cloudSeqDS, cloudNameDS, industryDS);
        }
    }

    /**
     * Queries deployed apps of the HR clouds with names in the request language. Both placeholders
     * take the same language code, one for app names and one for cloud names.
     */
    private static DataSet getCloudDS() {

        // cloud_seq is selected here, but the final order uses cloud_index joined from
        // hrcs_hrcloud.
        StringBuilder sb = new StringBuilder().append("select cloudl.fid cloud_id, cloudl.fname cloud_name, cloud.fseq cloud_seq, ")
                .append(" appr.FID app_id, appl.fname app_name, app.findustry app_industry")
                .append(" from  t_meta_appruntime appr ").append(" INNER JOIN  t_meta_appruntime_l appl ON (appr.fappid = appl.fappid AND appl.flocaleid = ?) ")
                .append(" INNER JOIN  t_meta_bizapp app ON (appr.FID = app.FID) ").append(" INNER JOIN  t_meta_bizcloud cloud ON (cloud.FID = appr.fcloudid) ")
                .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)").append(" AND appr.falluserapp <> '1'")
                .append(" AND appr.fdeploystatus  = '2' ");
        Set<String> cloudIds = HRCloudServiceHelper.getAllHRCloudId();
        // With no HR cloud ids, no cloud restriction is added and every deployed app that meets
        // the other conditions qualifies.
        if (!CollectionUtils.isEmpty(cloudIds)) {
            sb.append(" and cloudl.fid in ( '").append(String.join("','", cloudIds)).append("')");
        }
        // 增加云黑名单过滤条件
        String cloudNumBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        // The blacklist is appended as given, so it must already be a comma-separated list the SQL
        // can parse.
        if (StringUtils.isNotEmpty(cloudNumBlackList)) {
            sb.append(" and cloudl.fid not in (").append(cloudNumBlackList).append(')');
        }
        return DB.queryDataSet("FunctionEntityService_cloudApps", DBRoute.meta, sb.toString(),
                new Object[]{RequestContext.get().getLang().name(), RequestContext.get().getLang().name()});

    }

    /**
     * Supplies industry id and name pairs, which getFunctionEntityDS matches against app_industry.
     */
    private static DataSet getIndustryDS() {
        return new HRBaseServiceHelper("bos_devp_industry").queryDataSet("FunctionEntityService_industry", "id as industry_id, name as app_industry_name");
    }

    /**
     * Builds "source as alias" expressions in a fixed order; the output columns follow this list,
     * and each alias is taken unchanged from rowMeta.
     */
    private static String[] getReturnFieldAlias(FunctionEntityRowMeta rowMeta) {
        final List<String> returnFieldAlias = Lists.newArrayList();

        returnFieldAlias.add("cloud_id as " + rowMeta.getCloudIdAlias());
        returnFieldAlias.add("cloud_name as " + rowMeta.getCloudNameAlias());
        returnFieldAlias.add("cloud_index as " + rowMeta.getCloudIndexAlias());
        returnFieldAlias.add("app_id as " + rowMeta.getAppIdAlias());
        returnFieldAlias.add("app_name as " + rowMeta.getAppNameAlias());
        returnFieldAlias.add("app_industry_name as " + rowMeta.getAppIndustryNameAlias());
        returnFieldAlias.add("entity_id as " + rowMeta.getEntityIdAlias());
        returnFieldAlias.add("entity_number as " + rowMeta.getEntityNumberAlias());
        returnFieldAlias.add("entity_name as " + rowMeta.getEntityNameAlias());

        return returnFieldAlias.toArray(new String[0]);
    }

    /**
     * Null entries are skipped because a step that threw early leaves later locals unassigned.
     */
    private static void closeDataSets(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Returns the numbers of entities whose stored permission control type does not control
     * function permission. A null or empty cloudIds means no cloud filter.
     */
    public static Set<String> queryNoCtrlPermEntitiesHr(Set<String> cloudIds) {
        Set<String> noCtrlPermEntities = Sets.newHashSetWithExpectedSize(16);
        long startTime = System.currentTimeMillis();
        // 查询实体的控制权限类型，FDATA 为 PermissionControlType 的 JSON
        String sql = "select en.FNUMBER, en.FDATA from T_META_ENTITY en "
                + "left join t_meta_mainentityinfo e on en.fnumber = e.fid "
                + "left join t_meta_bizapp a on e.fbizappid = a.fid "
                + "where en.FKEY = 'CtrlType' AND en.FTYPE = '24' and en.FKEY = 'CtrlType' AND en.FTYPE = '24' ";
        if (cloudIds != null && !cloudIds.isEmpty()) {
            // 按云过滤
            sql += "and a.fbizcloudid in (" + cloudIds.stream().map(cloudId -> "'" + cloudId + "'").collect(Collectors.joining(",")) + ") ";
        }
        String algoKey = "FunctionEntityService.queryEntityIsCtrlPermBatch";
        // try-with-resources closes the DataSet even if parsing a row throws.
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.meta, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String data = row.getString("FDATA");
                // Each row's FDATA JSON is parsed into a PermissionControlType before its flag is
                // read.
                PermissionControlType pct = SerializationUtils.fromJsonString(data, PermissionControlType.class);
                // 显式标注“不控制权限”的实体
                if (!pct.isControlFunction()) {
                    noCtrlPermEntities.add(row.getString("FNUMBER"));
                }
            }
        }
        // Logs how many milliseconds the query and parsing took.
        LOGGER.info("FunctionEntityService_queryNoCtrlPermEntities end,cost_mills:{} ms", System.currentTimeMillis() - startTime);
        return noCtrlPermEntities;
    }

}
