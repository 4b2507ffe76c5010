/*
 * Tests HRCloudServiceHelper's cloud id lookups, whose data come from the T_HRCS_HRCLOUD table on
 * the "hmp" route and from the "hbss_cloud" and "hrcs_hrcloud" entities. It also tests the
 * helper's tenant-count check. clear runs both before and after each test: it empties all three
 * sources and resets the environment to one tenant, so every test starts with no HR cloud and one
 * tenant.
 */
package kd.hr.hbp.business.servicehelper;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.tenant.TenantInfo;

class HRCloudServiceHelperTest {

    /**
     * Route to the database that holds T_HRCS_HRCLOUD.
     */
    private static final DBRoute HMP = new DBRoute("hmp");

    @BeforeEach
    @AfterEach
    void clear() {
        DB.execute(HMP, "DELETE FROM T_HRCS_HRCLOUD", new Object[0]);
        // A null filter removes every row of the entity.
        new HRBaseServiceHelper("hbss_cloud").deleteByFilter(null);
        new HRBaseServiceHelper("hrcs_hrcloud").deleteByFilter(null);
        // Restores a single tenant, because onlyMoreThanThreeTenantsAreMultiTenant replaces the
        // tenant list.
        AccountUtils.setAllTenantsByCurrentEnv(Collections.singletonList(new TenantInfo("tenant", "tenant")));
    }

    @Test
    void cloudIdsComeFromTheTableAndFromTheCloudEntitiesByIndex() {
        // Rows are written out of index order (hr2 with index 2 first), so the sorted getters must
        // order by index, not by insertion.
        DB.execute(HMP, "INSERT INTO T_HRCS_HRCLOUD (FID, FINDEX) VALUES (?, ?), (?, ?)", new Object[]{"hr2", 2, "hr1", 1});
        save("hbss_cloud", null, "cloud", "hr2", "index", 2);
        save("hbss_cloud", null, "cloud", "hr1", "index", 1);
        save("hrcs_hrcloud", "hr2", "index", 2);
        save("hrcs_hrcloud", "hr1", "index", 1);

        Set<String> expected = new HashSet<>(Arrays.asList("hr1", "hr2"));
        assertEquals(expected, HRCloudServiceHelper.getAllHRCloudId());
        String inStr = HRCloudServiceHelper.getAllHRCloudIdInStr();
        // The joined string has no fixed element order, so it is split on ", " and compared as a
        // set of single-quoted ids.
        assertEquals(new HashSet<>(Arrays.asList("'hr1'", "'hr2'")), new HashSet<>(Arrays.asList(inStr.split(", "))));
        // The HR-and-system variant appends one fixed quoted system cloud id after a comma with no
        // space.
        assertEquals(inStr + ",'83bfebc800000bac'", HRCloudServiceHelper.getAllHRAndSYSCloudIdInStr());
        assertEquals(expected, HRCloudServiceHelper.getAllHRCommonCloudIds());
        List<String> byIndex = Arrays.asList("hr1", "hr2");
        // Both sorted getters are expected to give hr1 (index 1) before hr2 (index 2).
        assertEquals(byIndex, HRCloudServiceHelper.getAllHRCommonCloudIdsSort());
        assertEquals(byIndex, HRCloudServiceHelper.getAllHRPermCloudOrderByAsc());
    }

    @Test
    void noHrCloudStillGivesAQuotedList() {
        // With no HR cloud, the result is a single quoted empty string, not an empty string.
        assertEquals("''", HRCloudServiceHelper.getAllHRCloudIdInStr());
        assertEquals("'','83bfebc800000bac'", HRCloudServiceHelper.getAllHRAndSYSCloudIdInStr());
    }

    @Test
    void onlyMoreThanThreeTenantsAreMultiTenant() {
        TenantInfo tenant = new TenantInfo("t", "t");
        // Three tenants is the boundary: isMultiTenants is false with 3 tenants and true with 4.
        AccountUtils.setAllTenantsByCurrentEnv(Collections.nCopies(3, tenant));
        assertFalse(HRCloudServiceHelper.isMultiTenants());
        AccountUtils.setAllTenantsByCurrentEnv(Collections.nCopies(4, tenant));
        assertTrue(HRCloudServiceHelper.isMultiTenants());
    }
}
