/*
 * Tests HisClearErrorEventDataService.clearEventData on five events over three days. The first day
 * has two auto events and one manual event, and the third and fifth days have one auto event each.
 * Every event has a business-event row whose id is the event id plus 10. Clearing a day range with
 * a minimum of 1 removes the auto events in the range together with their business rows. The
 * manual event and the events outside the range stay. A minimum of 3, or an unknown event group,
 * removes nothing.
 */
package kd.hr.hbp.business.domain.service.impl.clearevent;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.EVENT_ENTITIES;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.EVENT_GROUP;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.domain.repository.HisRestTestData;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class HisClearErrorEventDataServiceTest {

    private static final String AUTO = EventOperateEnums.EVENT_EXECUTE_AUTO.getValue();

    private static final String MANUAL = EventOperateEnums.EVENT_EXECUTE_MANUAL.getValue();

    @BeforeEach
    void setUp() throws ParseException {
        HisRestTestData.reset();
        event(1L, "2024-01-01 10:00:00", AUTO);
        event(2L, "2024-01-01 11:00:00", AUTO);
        event(3L, "2024-01-01 12:00:00", MANUAL);
        event(4L, "2024-01-03 09:00:00", AUTO);
        event(5L, "2024-01-05 09:00:00", AUTO);
    }

    /** An event and its business-event row (id + 10). */
    private static void event(long id, String operateDate, String executeWay) throws ParseException {
        save(EVENT_ENTITIES[0], id, "operatedate", HRDateTimeUtils.parseDate(operateDate), "executeway", executeWay);
        // The business row points back to its event through the "event" field.
        save(EVENT_ENTITIES[1], id + 10, "event", id);
    }

    private static List<Long> left(String entity) {
        // stored orders the rows by id, so the lists compare in id order.
        return Arrays.stream(stored(entity)).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void autoExecutedEventsOfEachDayInTheRangeAreDeletedWithTheirBusinessEvents() throws ParseException {
        // Event 4 on the third day is removed, so the end day counts as part of the range.
        HisClearErrorEventDataService.getInstance().clearEventData(EVENT_GROUP, "2024-01-01", "2024-01-03", "1");

        assertEquals(List.of(3L, 5L), left(EVENT_ENTITIES[0]));
        assertEquals(List.of(13L, 15L), left(EVENT_ENTITIES[1]));
    }

    @Test
    void daysWithFewerEventsThanTheMinimumOrAnUnknownGroupDeleteNothing() throws ParseException {
        // No day has three auto events, since the first day has only two besides the manual one,
        // so nothing is deleted.
        HisClearErrorEventDataService.getInstance().clearEventData(EVENT_GROUP, "2024-01-01", "2024-01-05", "3");
        HisClearErrorEventDataService.getInstance().clearEventData("hrtest_nogroup", "2024-01-01", "2024-01-05", "1");

        assertEquals(List.of(1L, 2L, 3L, 4L, 5L), left(EVENT_ENTITIES[0]));
    }
}
