/*
 * Checks the organisation-design lookup service against the shared fixture that OdcTestData.reset
 * loads. It covers standard positions grouped by organisation, the job level and grade sets of
 * positions and standard positions, and the level and grade range info built for each job. The
 * third test swaps the registered job-level service for a subclass that records the size of each
 * call. It then checks that 602 job ids are sent in calls of 500 and 102 and that only fixture
 * jobs 51 and 52 come back.
 */
package kd.hr.hbp.business.domain.odc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.remote.HbjmJobService;
import kd.hr.hbp.business.domain.odc.OdcTestData;

class BizMserviceInvokeServiceTest {

    private final BizMserviceInvokeService service = BizMserviceInvokeService.getInstance();

    @BeforeEach
    void setUp() {
        // Resetting before each test stops stored data and registrations from one test, such as
        // the wrapped job service, from reaching the next.
        OdcTestData.reset();
    }

    /**
     * Maps a list of rows to their ids. A value that is not a List fails with ClassCastException
     * and null fails with NullPointerException, so a missing key is checked with containsKey
     * instead.
     */
    private static List<Long> ids(Object objects) {
        return ((List<?>) objects).stream().map(o -> ((DynamicObject) o).getLong("id")).collect(Collectors.toList());
    }

    @Test
    void standardPositionsOfOrgs() {
        Map<Long, List<DynamicObject>> positions = service.queryStdPositionByOrg(List.of(101L, 102L, 103L));
        assertEquals(List.of(71L), ids(positions.get(101L)));
        assertEquals(List.of(72L), ids(positions.get(102L)));
        // Organisation 103 has no standard position, so it gets no key at all rather than an empty
        // list.
        assertFalse(positions.containsKey(103L));
        assertEquals(12L, service.getStandardIpositionSingle(71L).get("joblevelscm.id"));
        // An unknown position id gives an empty map, not null.
        assertTrue(service.getHrPositionSingle(999L).isEmpty());
    }

    @Test
    void levelsAndGradesOfPositionsAndStandardPositions() {
        Map<?, ?> position = (Map<?, ?>) service.queryJobLevelAndJobGradeByPositionIds(List.of(81L)).get(81L);
        // Position 81 has grades but no levels, and its "joblevel" key still holds an empty list.
        assertEquals(List.of(), ids(position.get("joblevel")));
        assertEquals(List.of(42L), ids(position.get("jobgrade")));
        Map<?, ?> stdPosition = (Map<?, ?>) service.queryJobLevelAndJobGradeByStdPositionIds(List.of(71L)).get(71L);
        assertEquals(List.of(32L), ids(stdPosition.get("joblevel")));
    }

    @Test
    void jobRangesFollowJobThenClassThenFamilyThenSchemeInBatchesOf500() {
        List<Integer> batchSizes = new ArrayList<>();
        // The subclass keeps the normal result through super and only records jobIds.size() for
        // each call.
        DispatchServiceHelper.register("hrmp.hbjm", "IHBJMJobLevelGradeService", new HbjmJobService() {
            @Override
            public Map<String, Object> getAllJobLevelGradeRangeInfoByJobVersionId(List<Long> jobIds) {
                batchSizes.add(jobIds.size());
                return super.getAllJobLevelGradeRangeInfoByJobVersionId(jobIds);
            }
        });
        List<Long> jobIds = new ArrayList<>();
        // Ids 1000 to 1599 give 600 ids with no data, and adding 51 and 52 makes 602, so the calls
        // are expected to hold 500 and then 102.
        for (long id = 1000L; id < 1600L; id++) {
            jobIds.add(id);
        }
        jobIds.add(51L);
        jobIds.add(52L);

        Map<Long, Map<String, Object>> ranges = service.getJobLevelGradeRangeInfoByJobIds(jobIds);

        assertEquals(List.of(500, 102), batchSizes);
        // Ids without data are dropped, so only jobs 51 and 52 have entries.
        assertEquals(2, ranges.size());
        Map<String, Object> job51 = ranges.get(51L);
        assertEquals(11L, job51.get("joblevelScmid"));
        assertEquals(List.of(31L), ids(job51.get("joblevelRanges")));
        assertEquals(21L, job51.get("jobgradeScmid"));
        assertEquals(List.of(41L), ids(job51.get("jobgradeRanges")));
        assertEquals("J51", job51.get("jobNumber"));
        Map<String, Object> job52 = ranges.get(52L);
        assertEquals(13L, job52.get("joblevelScmid"));
        assertEquals(List.of(42L), ids(job52.get("jobgradeRanges")));
    }
}
