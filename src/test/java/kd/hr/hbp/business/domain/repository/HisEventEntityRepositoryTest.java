/*
 * Tests the static queries and deletes of HisEventEntityRepository over the event, business-event
 * and version-event entities that HisRestTestData registers, each reached through its own
 * HRBaseServiceHelper. Every test starts from two objects. boId is saved and then given a second
 * version five days later, so it has two events, and otherBoId has one version. The first test
 * checks which events count as later than a date, and how a changed event type or a
 * cancelled-event id hides them. The second deletes one object's events and checks the other's
 * remain. The third reads the event group and event table registry.
 */
package kd.hr.hbp.business.domain.repository;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.ENTITY;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.EVENT_ENTITIES;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.day;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

class HisEventEntityRepositoryTest {

    private final HRBaseServiceHelper eventHelper = new HRBaseServiceHelper(EVENT_ENTITIES[0]);

    private final HRBaseServiceHelper busiEventHelper = new HRBaseServiceHelper(EVENT_ENTITIES[1]);

    private final HRBaseServiceHelper versionEventHelper = new HRBaseServiceHelper(EVENT_ENTITIES[2]);

    private long boId;

    private long otherBoId;

    @BeforeEach
    void setUp() {
        HisRestTestData.reset();
        boId = HisRestTestData.saveNew("JOB-1", "clerk", day(-10));
        HisRestTestData.saveVersion(boId, "JOB-1", "manager", day(-5));
        otherBoId = HisRestTestData.saveNew("JOB-2", "clerk", day(-10));
    }

    private static Long[] ids(DynamicObject[] objects, String field) {
        // distinct is needed because several rows can share one event or boid, and the
        // first-occurrence order is kept.
        return Arrays.stream(objects).map(dy -> dy.getLong(field)).distinct().toArray(Long[]::new);
    }

    @Test
    void laterExecutedEventIsFoundButNotAnEarlierOrCancelledOne() {
        List<Long> boIds = List.of(boId);
        // boId's saved events count as later than yesterday but not tomorrow.
        assertTrue(HisEventEntityRepository.existsLaterEvent(busiEventHelper, ENTITY, boIds, day(-1)));
        assertFalse(HisEventEntityRepository.existsLaterEvent(busiEventHelper, ENTITY, boIds, day(1)));
        assertEquals(2, HisEventEntityRepository.queryLaterEventCount(busiEventHelper, Map.of(ENTITY, Set.of(boId)), day(-1)));
        DynamicObject[] busiEvents = HisEventEntityRepository.queryLaterEvent(busiEventHelper, Map.of(ENTITY, Set.of(boId)), day(-1));
        // Each row gives its own boid and operatedate as a cutoff. With one cutoff at yesterday
        // both of boId's events are found, and with both at tomorrow none are.
        busiEvents[0].set("operatedate", day(-1));
        busiEvents[1].set("operatedate", day(1));
        assertEquals(2, HisEventEntityRepository.queryLaterEventByMultiEventCount(busiEventHelper, busiEvents));
        busiEvents[0].set("operatedate", day(1));
        assertEquals(0, HisEventEntityRepository.queryLaterEventByMultiEventCount(busiEventHelper, busiEvents));
        // With boid 0 no row is usable, so the count is 0 and the list query returns null rather
        // than an empty array.
        busiEvents[0].set("boid", 0L);
        DynamicObject[] noUsableRow = {busiEvents[0]};
        assertEquals(0, HisEventEntityRepository.queryLaterEventByMultiEventCount(busiEventHelper, noUsableRow));
        assertNull(HisEventEntityRepository.queryLaterEventByMultiEvent(busiEventHelper, noUsableRow));
        assertTrue(HisEventEntityRepository.existsPersonalLaterEvent(eventHelper, busiEventHelper, ENTITY, boIds, day(-1)));

        DynamicObject[] events = stored(EVENT_ENTITIES[0]);
        for (DynamicObject event : events) {
            // Marking every event with this type makes existsPersonalLaterEvent report nothing,
            // even though the business-event rows are still there.
            event.set("eventtype", EventOperateEnums.EVENT_TYPE_ORIGIN_ONLY_SINK.getValue());
        }
        SaveServiceHelper.save(events);
        assertFalse(HisEventEntityRepository.existsPersonalLaterEvent(eventHelper, busiEventHelper, ENTITY, boIds, day(-1)));

        DynamicObject[] rows = stored(EVENT_ENTITIES[1], new QFilter("boid", "=", boId));
        for (DynamicObject row : rows) {
            // Setting a cancelled-event id on boId's business rows makes existsLaterEvent skip
            // them.
            row.set("canceledeventid", 99L);
        }
        SaveServiceHelper.save(rows);
        assertFalse(HisEventEntityRepository.existsLaterEvent(busiEventHelper, ENTITY, boIds, day(-1)));
    }

    @Test
    void eventsOfAnObjectAreCleanedUpAndOthersStay() {
        Long[] busiEventIds = ids(HisEventEntityRepository.queryBussEventByBoIds(busiEventHelper, new Long[] {boId}), "id");
        Long[] eventIds = ids(HisEventEntityRepository.queryBussEventByBoIds(busiEventHelper, new Long[] {boId}), "event");
        assertEquals(2, eventIds.length);
        assertEquals(0, HisEventEntityRepository.queryBussEventByEventIds(busiEventHelper, new Long[] {boId}, eventIds).length);

        // Version events are deleted by business-event id, business events by boid and events by
        // event id, so all ids are read before any delete runs.
        HisEventEntityRepository.deleteVersionEvent(versionEventHelper, busiEventIds);
        HisEventEntityRepository.deleteBussEvent(busiEventHelper, new Long[] {boId});
        HisEventEntityRepository.deleteEvent(eventHelper, eventIds);

        assertEquals(0, stored(EVENT_ENTITIES[2], new QFilter("busievent", "in", busiEventIds)).length);
        // Only otherBoId's business rows remain, and its single event is the one left in the event
        // entity.
        assertEquals(List.of(otherBoId), Arrays.asList(ids(stored(EVENT_ENTITIES[1]), "boid")));
        assertEquals(1, stored(EVENT_ENTITIES[0]).length);
    }

    @Test
    void eventRegistryLookUps() {
        DynamicObject group = HisEventEntityRepository.getEventGroupByNumber(HisRestTestData.EVENT_GROUP);
        // The group's references resolve to the event entity objects saved under those numbers.
        assertEquals(EVENT_ENTITIES[1], group.getDynamicObject("busevententity").getString("number"));
        assertEquals(EVENT_ENTITIES[2], group.getDynamicObject("hisevententity").getString("number"));
        DynamicObject table = HisEventEntityRepository.getEventTableByNumber("hrtest_jobevent");
        assertEquals(ENTITY, table.getString("entity"));
        assertEquals(HisRestTestData.EVENT_GROUP, table.getDynamicObject("evententity").getString("number"));
        Long eventId = stored(EVENT_ENTITIES[1], new QFilter("boid", "=", otherBoId))[0].getLong("event");
        // Both source lookups are given the event of otherBoId and return only that entity and
        // boid.
        assertEquals(Set.of(ENTITY), HisEventEntityRepository.getBusiEventSourceEntites(busiEventHelper, eventId));
        assertEquals(Map.of(ENTITY, Set.of(otherBoId)), HisEventEntityRepository.getBsEventSourceEntityAndBoIds(busiEventHelper, eventId));
    }
}
