/*
 * Deletes automatically executed events, together with the business-event rows whose event field
 * points to them, for the event group with the given number. clearEventData reads the event and
 * business-event entity numbers from that group, then walks one day at a time from the start date
 * through the end date inclusive. For each day, getEventIdSetByDay reads event ids ordered by
 * operatedate, and deleteEventData removes each batch: business events first, then events, inside
 * one transaction that is rolled back on any exception. Batches of 10000 are deleted as they fill;
 * the rest of a day is deleted only if it reaches the count limit or a full batch was already
 * deleted that day.
 */
package kd.hr.hbp.business.domain.service.impl.clearevent;

import com.google.common.collect.Sets;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisClearErrorEventDataService {
    private static final Log LOGGER = LogFactory.getLog(HisClearErrorEventDataService.class);
    private static volatile HisClearErrorEventDataService service = null;

    /**
     * Size at which the ids collected for a day are deleted immediately while rows are still being
     * read.
     */
    private static int MAX_DELETE_COUNT = 10000;
    /**
     * Default per-day limit and also its upper bound: a maxCount above it is ignored.
     */
    private static int MIN_THRESHOLD = 5000;

    /**
     * Same double-checked pattern as the other singletons; service is volatile, so the instance is
     * fully built before other threads can see it.
     */
    public static HisClearErrorEventDataService getInstance() {
        if (service == null) {
            synchronized (HisClearErrorEventDataService.class) {
                if (service == null) {
                    service = new HisClearErrorEventDataService();
                }
            }
        }
        return service;
    }

    /**
     * 参数： 1. 每次查询事件的起始天数，默认2023-03-01 2. 每次查询事件的结束天数，默认2024-07-01 3. 每次清理事件的最大值，默认5000
     */
    public void clearEventData(
            String eventGroupNumber,
            String strParamStartDate,
            String strParamEndDate,
            String maxCount)
            throws ParseException {
        // With no group number, nothing can be looked up, so the call only logs and returns.
        if (StringUtils.isEmpty(eventGroupNumber)) {
            LOGGER.info("HisClearErrorEventDataService paramter cannot be null ,'eventGroupNumber'");
            return;
        }

        LocalDate localStartDate;
        // An empty start uses 2023-03-01; otherwise the parsed Date becomes a LocalDate in the
        // system time zone, and a ParseException from bad text propagates to the caller.
        if (StringUtils.isEmpty(strParamStartDate)) {
            localStartDate = LocalDate.of(2023, 3, 1);
        } else {
            Date paramStartDate = HRDateTimeUtils.parseDate(strParamStartDate);
            Instant instantStart = paramStartDate.toInstant();
            localStartDate =
                    ZonedDateTime.ofInstant(instantStart, ZoneId.systemDefault()).toLocalDate();
        }

        LocalDate localEndDate;
        if (StringUtils.isEmpty(strParamEndDate)) {
            localEndDate = LocalDate.of(2024, 7, 1);
        } else {
            Date paramEndDate = HRDateTimeUtils.parseDate(strParamEndDate);
            Instant instantEnd = paramEndDate.toInstant();
            localEndDate =
                    ZonedDateTime.ofInstant(instantEnd, ZoneId.systemDefault()).toLocalDate();
        }

        // Equal dates are allowed and process exactly one day.
        if (localStartDate.isAfter(localEndDate)) {
            LOGGER.error("clearEventData error, start date can not be large than end date");
            return;
        }

        // Example: maxCount "3000" sets the limit to 3000, while "8000" keeps 5000; text that is
        // not a number makes Integer.parseInt throw NumberFormatException.
        int iMaxCount = MIN_THRESHOLD;
        if (StringUtils.isNotEmpty(maxCount)) {
            int maxCountParam = Integer.parseInt(maxCount);
            if (maxCountParam <= MIN_THRESHOLD) {
                iMaxCount = maxCountParam;
            }
        }

        // A missing group, a missing event or business-event entity, or an empty entity number
        // each ends the call quietly with nothing deleted.
        final DynamicObject eventGroup =
                HisEventEntityRepository.getEventGroupByNumber(eventGroupNumber);
        if (eventGroup == null) {
            return;
        }

        DynamicObject dyEvent = eventGroup.getDynamicObject("evententity");
        if (dyEvent == null) {
            return;
        }
        DynamicObject dyBusEvent = eventGroup.getDynamicObject("busevententity");
        if (dyBusEvent == null) {
            return;
        }

        String eventEntity = dyEvent.getString("number");
        if (StringUtils.isEmpty(eventEntity)) {
            return;
        }
        String busEventEntity = dyBusEvent.getString("number");
        if (StringUtils.isEmpty(busEventEntity)) {
            return;
        }

        HRBaseServiceHelper busServiceHelper = new HRBaseServiceHelper(busEventEntity);
        HRBaseServiceHelper eventServiceHelper = new HRBaseServiceHelper(eventEntity);

        int daysToAdd = 1;
        LocalDate nextDate;
        // Each pass covers [day, day + 1) and the loop stops only after the end date itself has
        // been processed.
        while (!localStartDate.isAfter(localEndDate)) {
            nextDate = localStartDate.plusDays(daysToAdd);

            DataSet dataSet = getEventIdSetByDay(localStartDate, nextDate, eventServiceHelper);
            // A null result skips the day but still advances the date, so the loop cannot stall.
            if (dataSet == null) {
                localStartDate = nextDate;
                continue;
            }
            Set<Long> idSet = Sets.newHashSetWithExpectedSize(16);
            boolean isDeletedOnce = false;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                idSet.add(row.getLong("id"));
                // Example with a limit of 5000: 23000 ids on one day are deleted at 10000 and
                // 20000, and the remaining 3000 go too because a batch was already deleted; a day
                // with 3000 ids and no full batch is left untouched.
                if (idSet.size() == MAX_DELETE_COUNT) {
                    deleteEventData(busServiceHelper, eventServiceHelper, idSet);
                    isDeletedOnce = true;
                    idSet = Sets.newHashSetWithExpectedSize(16);
                }
            }
            dataSet.close();
            if (CollectionUtils.isNotEmpty(idSet)
                    && (idSet.size() >= iMaxCount || isDeletedOnce)) {
                deleteEventData(busServiceHelper, eventServiceHelper, idSet);
            }
            localStartDate = nextDate;
        }
    }

    private void deleteEventData(
            HRBaseServiceHelper busServiceHelper,
            HRBaseServiceHelper eventServiceHelper,
            Set<Long> idSet) {
        // Deleting business events before the events they reference keeps the two tables
        // consistent; an exception is logged and marks the transaction for rollback instead of
        // reaching the caller, so the day loop goes on.
        try (TXHandle txHandle = TX.required()) {
            try {
                clearBusEventData(busServiceHelper, idSet);
                clearEventData(eventServiceHelper, idSet);
            } catch (Exception ex) {
                LOGGER.error("clearEventData error,message:{}", ex.toString());
                txHandle.markRollback();
            }
        }
    }

    private void clearBusEventData(HRBaseServiceHelper busEventServiceHelper, Set<Long> eventIdSet) {
        // Business-event rows are matched through their event field against the event ids, not by
        // their own ids.
        QFilter[] busQFilters = new QFilter[] {new QFilter("event", "in", eventIdSet)};
        int count = busEventServiceHelper.deleteByFilter(busQFilters);
        if (count > 0) {
            LOGGER.info("clearBusEventData count : {}", count);
        }
    }

    private void clearEventData(
            HRBaseServiceHelper eventServiceHelper, Set<Long> eventIdSet) {
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", eventIdSet)};

        int count = eventServiceHelper.deleteByFilter(qFilters);
        if (count > 0) {
            LOGGER.info("clearEventData : count : {}", count);
        }
    }

    private DataSet getEventIdSetByDay(
            LocalDate localStartDay,
            LocalDate localEndDay,
            HRBaseServiceHelper eventServiceHelper) {
        // Day boundaries are local midnight in the system time zone, and the end boundary is used
        // with "<", so each event falls into exactly one day.
        Date startDay = Date.from(localStartDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date endDay = Date.from(localEndDay.atStartOfDay(ZoneId.systemDefault()).toInstant());

        QFilter[] qFilters =
                new QFilter[] {
                    new QFilter("operatedate", ">=", startDay),
                    new QFilter("operatedate", "<", endDay),
                    // 仅查询自动执行的事件
                    new QFilter(
                            "executeway", "=", EventOperateEnums.EVENT_EXECUTE_AUTO.getValue())
                };

        // Rows are ordered by operatedate; the caller reads and closes the returned DataSet.
        return eventServiceHelper.queryDataSet(
                        "HisClearErrorEventDataService.getEventIdSetByDay",
                        "id",
                        qFilters,
                        "operatedate");
    }
}
