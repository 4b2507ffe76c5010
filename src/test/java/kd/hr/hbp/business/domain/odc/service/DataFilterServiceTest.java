/*
 * Exercises the data-permission filters of DataFilterService against the OdcTestData fixture,
 * switching the current user with OdcTestData.user. User 1 gets null filters. User 2 has
 * permission on organisations 200, 101 and 102. User 3 gets filters that match nothing. Most
 * filters are checked by running them through QueryServiceHelper.query on the level or grade
 * entity and comparing the ids that pass. The rest are checked by reading the QFilter's property,
 * operator and value directly. The last two tests fill a FieldNameInfo for a position or a
 * standard position and check the level, grade and scheme filters built from it.
 */
package kd.hr.hbp.business.domain.odc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.domain.odc.OdcTestData;
import kd.hr.hbp.business.domain.odc.util.FieldConfigMap;
import kd.hr.hbp.common.odc.FieldNameInfo;

class DataFilterServiceTest {

    private final DataFilterService service = DataFilterService.getInstance();

    @BeforeEach
    void setUp() {
        OdcTestData.reset();
    }

    /** The ids of the stored rows of the entity that pass the filter. */
    private static Set<Long> passing(String entity, QFilter filter) {
        // A set makes the check ignore the order and duplicates of the query result.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[] {filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    void jobSchemeFiltersFollowTheUsersOrgPermission() {
        OdcTestData.user(1L);
        assertNull(service.getJobLevelScmFilter(OdcTestData.ENTITY));

        OdcTestData.user(2L);
        // The comparison is on a List, so the order is checked as well: 200 first, then 101 and
        // 102.
        assertEquals(Arrays.asList(200L, 101L, 102L), service.getOrgDesignPerm(OdcTestData.ENTITY).getOrgIds());
        assertEquals(Set.of(32L), passing("hbjm_joblevelhr", service.getJobLevelScmFilter(OdcTestData.ENTITY)));
        assertEquals(Set.of(41L), passing("hbjm_jobgradehr", service.getJobGradeScmFilter(OdcTestData.ENTITY)));

        OdcTestData.user(3L);
        // User 3 gets a real filter rather than null, and that filter lets no level through.
        assertEquals(Set.of(), passing("hbjm_joblevelhr", service.getJobLevelScmFilter(OdcTestData.ENTITY)));
    }

    @Test
    void adminOrgSuitRangeFilterKeepsTheStandardPositionsOfManagedOrgs() {
        OdcTestData.user(1L);
        assertNull(service.getAdminorgSuitRangeFilter(OdcTestData.ENTITY));

        OdcTestData.user(2L);
        QFilter filter = service.getAdminorgSuitRangeFilter(OdcTestData.ENTITY);
        assertEquals("boid", filter.getProperty());
        // Copying into a HashSet makes the check independent of the Set type held in the filter.
        assertEquals(Set.of(71L, 72L), new HashSet<>((Set<?>) filter.getValue()));

        OdcTestData.user(3L);
        filter = service.getAdminorgSuitRangeFilter(OdcTestData.ENTITY);
        // For user 3 the filter is an equality test against a null value, so no standard position
        // passes.
        assertEquals("=", filter.getCP());
        assertNull(filter.getValue());
    }

    @Test
    void standardPositionFilterOfAnOrg() {
        QFilter filter = service.getQFilterWithStdposition(101L);
        // The value is cast to List and copied so it can be compared with List.of.
        assertEquals(List.of(71L), new ArrayList<>((List<?>) filter.getValue()));
        // Organisation 103 has no standard positions and yields a filter with a null value, while
        // id 0 yields no filter at all.
        assertNull(service.getQFilterWithStdposition(103L).getValue());
        assertNull(service.getQFilterWithStdposition(0L));
    }

    @Test
    void levelAndGradeFiltersOfAPositionFallBackToItsJob() {
        // Each call returns a fresh FieldNameInfo, so the values set here stay inside this test.
        FieldNameInfo info = FieldConfigMap.getFieldName(OdcTestData.ENTITY);
        // Position type "1" takes the position path; the next test uses "0" for a standard
        // position.
        info.setFieldValue("positiontype", "1");
        info.setFieldValue("position", 81L);
        // The position has grades but no levels: its levels come from the range of its job 52.
        assertEquals(Set.of(33L), passing("hbjm_joblevelhr", service.getQFilterWithJobLevel(info)));
        assertEquals(Set.of(42L), passing("hbjm_jobgradehr", service.getQFilterWithJobGrade(info)));
        // The level scheme is that of the highest level; the position has no grade, so job 52's.
        assertEquals(11L, service.getQFilterWithJobLevelScm(info).getValue());
        assertEquals(22L, service.getQFilterWithJobGradeScm(info).getValue());
    }

    @Test
    void levelAndGradeFiltersOfAStandardPositionAddTheChosenScheme() {
        FieldNameInfo info = FieldConfigMap.getFieldName(OdcTestData.ENTITY);
        info.setFieldValue("positiontype", "0");
        info.setFieldValue("stdposition", 71L);
        // Standard position 71 has level 32 in scheme 12, so choosing scheme 13 leaves no level
        // and choosing 12 keeps 32.
        info.setFieldValue("joblevelscm", 13L);
        assertEquals(Set.of(), passing("hbjm_joblevelhr", service.getQFilterWithJobLevel(info)));
        info.setFieldValue("joblevelscm", 12L);
        assertEquals(Set.of(32L), passing("hbjm_joblevelhr", service.getQFilterWithJobLevel(info)));
        assertEquals(Set.of(41L), passing("hbjm_jobgradehr", service.getQFilterWithJobGrade(info)));
        assertEquals(12L, service.getQFilterWithJobLevelScm(info).getValue());
        assertEquals(21L, service.getQFilterWithJobGradeScm(info).getValue());
    }
}
