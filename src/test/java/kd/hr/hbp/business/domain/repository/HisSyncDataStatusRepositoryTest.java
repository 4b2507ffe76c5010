/*
 * Checks HisSyncDataStatusRepository on two objects that each get a second version starting
 * tomorrow. Shifting all of one object's dates two days back makes its second version start
 * yesterday, so only that object is due for sync. The join then lists, for the pending object's
 * current row, the rows that share its boid along with their data status and version number.
 */
package kd.hr.hbp.business.domain.repository;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.ENTITY;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

class HisSyncDataStatusRepositoryTest {

    private final HisSyncDataStatusRepository repository = HisSyncDataStatusRepository.getInstance();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    @BeforeEach
    void setUp() {
        HisRestTestData.reset();
    }

    @Test
    void dueVersionsAndTheVersionStatusesOfObjects() {
        long due = HisRestTestData.saveNew("JOB-1", "clerk", day(-10));
        HisRestTestData.saveVersion(due, "JOB-1", "manager", day(1));
        HisRestTestData.shiftDays(due, -2);
        long pending = HisRestTestData.saveNew("JOB-2", "clerk", day(-10));
        HisRestTestData.saveVersion(pending, "JOB-2", "manager", day(1));

        // Only the object whose later version now starts in the past is returned.
        assertEquals(List.of(due), repository.getNeedSyncVersion(helper));

        Map<Long, List<Map<String, Object>>> statuses = repository.getJoinEntityStatus(
            repository.getDataSet(helper, new QFilter("id", "=", pending), "id as currentid,boid"),
            repository.getJoinDataSet(helper, "id,boid,datastatus,hisversion"), Map.of("boid", Set.of("boid")), true);

        List<Map<String, Object>> rows = statuses.get(pending);
        assertEquals(Set.of(pending), statuses.keySet());
        // The pending object has three rows with its boid, and exactly one of them is version
        // V0002 waiting to take effect.
        assertEquals(3, rows.size());
        assertEquals(1, rows.stream().filter(row -> EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(row.get("datastatus"))
            && "V0002".equals(row.get("hisversion"))).count());
    }
}
