/*
 * Collects cloud ids from three sources: a direct SQL read of T_HRCS_HRCLOUD over the "hmp" route,
 * and entity queries on hbss_cloud and hrcs_hrcloud through HRBaseServiceHelper. The SQL result
 * feeds the two string builders, which turn it into a quoted, comma-separated string, one of them
 * adding the fixed system cloud id. Every method is static and keeps no state, so each call
 * queries again. isMultiTenants stands apart and only counts the tenants of the current
 * environment.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.tenant.TenantInfo;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 描述， hr云集合查询辅助类
 *
 *
 */
public class HRCloudServiceHelper {

    private  static final String SYS_CLOUD_ID = "83bfebc800000bac";
    private static final String HBSS_CLOUD = "hbss_cloud";

    public static Set<String> getAllHRCloudId() {
        String sql = "SELECT FID FROM T_HRCS_HRCLOUD ";
        DBRoute hmpRoute = new DBRoute("hmp");
        return HRDBUtil.query(hmpRoute, sql, new Object[0], rs -> {
            // The size is only a capacity hint; the set drops duplicate ids and keeps no order.
            Set<String> set = Sets.newHashSetWithExpectedSize(16);
            while(rs.next()) {
                set.add(rs.getString(1));
            }
            return set;
        });
    }

    public static String getAllHRCloudIdInStr() {
        Set<String> hrCloudIds = getAllHRCloudId();
        if(CollectionUtils.isEmpty(hrCloudIds)){
            // An empty result gives one empty quoted literal, so callers never get an empty
            // string.
            return "''";
        }
        // Each id is wrapped in single quotes and joined with ", ", e.g. {a, b} gives "'a', 'b'",
        // in hash-set order.
        return hrCloudIds.stream().map(it -> '\'' + it + '\'').collect(Collectors.joining(", "));
    }

    public static String getAllHRAndSYSCloudIdInStr() {
        StringBuilder cloudId = new StringBuilder(getAllHRCloudIdInStr());
        // The separator here has no space, e.g. "'a', 'b'" becomes "'a', 'b','<SYS_CLOUD_ID>'",
        // and an empty base gives "'','<SYS_CLOUD_ID>'".
        cloudId.append(",'");
        cloudId.append(SYS_CLOUD_ID);
        cloudId.append("'");
        return cloudId.toString();
    }


    /**
     * 获取所有云集合
     *
     * @return 云集合
     */
    public static Set<String> getAllHRCommonCloudIds() {
        HRBaseServiceHelper hbssCloudHelper = new HRBaseServiceHelper(HBSS_CLOUD);
        DynamicObject[] dys = hbssCloudHelper.queryOriginalArray("cloud.id", null);
        return Stream.of(dys)
                .map(dy -> dy.getString("cloud.id"))
                .collect(Collectors.toSet());
    }

    /**
     * 获取按索引排序的云集合
     * @return 云集合（有序）
     */
    public static List<String> getAllHRCommonCloudIdsSort() {
        HRBaseServiceHelper hbssCloudHelper = new HRBaseServiceHelper(HBSS_CLOUD);
        // Unlike getAllHRCommonCloudIds, this sorts by index ascending and collects into a List,
        // so order is kept and duplicates survive.
        DynamicObject[] dys = hbssCloudHelper.queryOriginalArray("cloud.id", null, "index asc");
        return Stream.of(dys)
                .map(dy -> dy.getString("cloud.id"))
                .collect(Collectors.toList());
    }

    // 按索引升序获取hrcs_hrcloud中的云id
    public static List<String> getAllHRPermCloudOrderByAsc() {
        HRBaseServiceHelper hrcsCloudHelper = new HRBaseServiceHelper("hrcs_hrcloud");
        DynamicObjectCollection dynoColl = hrcsCloudHelper.queryOriginalCollection("id", null, "index asc");
        return dynoColl.stream()
                .map(dyno -> dyno.getString("id"))
                .collect(Collectors.toList());
    }

    public static boolean isMultiTenants() {
        boolean result = false;
        List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
        // Null or up to three tenants gives false; e.g. 3 tenants gives false and 4 gives true.
        if (tenantInfoList != null && tenantInfoList.size() > 3) {
            result =  true;
        }
        return result;
    }
}
