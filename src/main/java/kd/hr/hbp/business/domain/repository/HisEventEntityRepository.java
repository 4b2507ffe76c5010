/*
 * Static query and delete helpers over the business-event records, run through an
 * HRBaseServiceHelper that the caller binds to the right entity. Most later-event lookups share
 * one rule: status is already-executed, canceledeventid is 0, and operatedate is after a given
 * date. Count and list variants call the same private filter builders, so a count always matches
 * the rows its partner method would return. Methods that stream a DataSet close it in finally, and
 * they return null rather than an empty collection when nothing was read.
 */
package kd.hr.hbp.business.domain.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.MapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

import org.apache.commons.collections.CollectionUtils;

public class HisEventEntityRepository {

    /**
     * Returns each matching record's id and event for the given boids; queryBussEventByEventIds
     * selects the event of rows whose event is in eventIds but whose boid is outside boIds.
     */
    public static DynamicObject[] queryBussEventByBoIds(HRBaseServiceHelper serviceHelper, Long[] boIds) {
        return serviceHelper.query("id,event", new QFilter[]{new QFilter("boid", "in", boIds)});
    }
    public static DynamicObject[] queryBussEventByEventIds(HRBaseServiceHelper serviceHelper, Long[] boIds,Long[] eventIds) {
        return serviceHelper.query("event",
                new QFilter[]{new QFilter("boid", "not in", boIds),new QFilter("event", "in", eventIds)});
    }

    /**
     * The three delete helpers differ only in the column they match: boid, busievent, or the
     * record id.
     */
    public static void deleteBussEvent(HRBaseServiceHelper serviceHelper, Long[] boIds) {
        serviceHelper.deleteByFilter(new QFilter[]{new QFilter("boid", "in",
                boIds)});
    }

    public static void deleteVersionEvent(HRBaseServiceHelper serviceHelper, Long[] bussEventId) {
        serviceHelper.deleteByFilter(new QFilter[]{new QFilter("busievent", "in",
                bussEventId)});
    }

    public static void deleteEvent(HRBaseServiceHelper serviceHelper, Long[] eventId) {
        serviceHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in",
                eventId)});
    }


    /**
     * 根据boId,queryId判断是否存在生效日期大于指定生效日期的其他事件
     *
     * @param busiEventHelper
     * @param entityNumber
     * @param boIds
     * @param operateDate
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static boolean existsLaterEvent(HRBaseServiceHelper busiEventHelper, String entityNumber, List<Long> boIds, Date operateDate) {
        // A null or empty boIds list answers false before any query runs.
        if (CollectionUtils.isEmpty(boIds)) {
            return false;
        }

        // All five conditions are passed as separate array elements, so a row must satisfy every
        // one of them: the same source entity, executed, not cancelled, one of the boids, and an
        // operatedate strictly after operateDate.
        QFilter[] qFilters = {
                new QFilter("sourceentity", QCP.equals, entityNumber),
                new QFilter("status", QCP.equals, EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()),
                new QFilter("canceledeventid", QCP.equals, 0L),
                new QFilter("boid", QCP.in, boIds),
                new QFilter("operatedate", QCP.large_than, operateDate)
        };
        return busiEventHelper.isExists(qFilters);
    }

    @ExcludeFromJacocoGeneratedReport
    private static QFilter[] getQueryLaterEventQFilter(Map<String, Set<Long>> entityBoIdMap, Date operateDate) {

        // Returns null for a null or empty map or a null date. Both callers treat that as "no
        // later events".
        if (MapUtils.isEmpty(entityBoIdMap) || operateDate == null) {
            return null;
        }

        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(10);

        qFilterList.add(new QFilter("status", QCP.equals, EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()));
        qFilterList.add(new QFilter("canceledeventid", QCP.equals, 0L));
        qFilterList.add(new QFilter("operatedate", QCP.large_than, operateDate));

        // The loop builds one OR of per-entity branches, each of the form "sourceentity = key AND
        // boid in the key's set". For {A:{1,2}, B:{3}} it gives (A and boid in {1,2}) or (B and
        // boid in {3}). Later entries are joined onto the first branch with or.
        QFilter qFilterEntityNumberAndBoId = null;
        for (Map.Entry<String, Set<Long>> entry : entityBoIdMap.entrySet()) {
            if (qFilterEntityNumberAndBoId == null) {
                qFilterEntityNumberAndBoId = new QFilter("sourceentity", QCP.equals, entry.getKey()).and(new QFilter("boid", QCP.in, entry.getValue()));
            } else {
                qFilterEntityNumberAndBoId.or(new QFilter("sourceentity", QCP.equals, entry.getKey()).and(new QFilter("boid", QCP.in, entry.getValue())));
            }
        }
        // The combined entity/boid filter is appended after the three shared conditions, giving
        // four array elements that a row must all satisfy.
        qFilterList.add(qFilterEntityNumberAndBoId);
        return qFilterList.toArray(new QFilter[qFilterList.size()]);
    }

    @ExcludeFromJacocoGeneratedReport
    public static int queryLaterEventCount(HRBaseServiceHelper busiEventHelper, Map<String, Set<Long>> entityBoIdMap, Date operateDate) {
        QFilter[] qFilters = getQueryLaterEventQFilter(entityBoIdMap, operateDate);
        if (qFilters == null || qFilters.length == 0) {
            return 0;
        }

        // The row count is taken on the helper's own entity name, so the helper must be bound to
        // the business-event entity.
        return busiEventHelper.count(busiEventHelper.getEntityName(), qFilters);
    }

    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] queryLaterEvent(HRBaseServiceHelper busiEventHelper, Map<String, Set<Long>> entityBoIdMap, Date operateDate) {
        QFilter[] qFilters = getQueryLaterEventQFilter(entityBoIdMap, operateDate);
        if (qFilters == null || qFilters.length == 0) {
            // Unlike queryLaterEventCount, this returns null rather than an empty array when there
            // is no filter.
            return null;
        }

        String queryFields = "id,event,sourceentity,boid,operatedate";
        return busiEventHelper.query(queryFields, qFilters);
    }

    @ExcludeFromJacocoGeneratedReport
    private static QFilter[] queryLaterEventByMultiEventQFilter(HRBaseServiceHelper busiEventHelper, DynamicObject[] dynamicObjectsOther) {
        // busiEventHelper is not read here. The filter is derived only from the rows passed in.
        if (dynamicObjectsOther == null || dynamicObjectsOther.length == 0) {
            return null;
        }

        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(10);

        qFilterList.add(new QFilter("status", QCP.equals, EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()));
        qFilterList.add(new QFilter("canceledeventid", QCP.equals, 0L));

        QFilter qFilterEntityNumberAndBoId = null;
        // Each input row contributes one branch: same sourceentity, same boid, and an operatedate
        // after that row's own operatedate. A row lacking a source entity, a non-zero boid or a
        // date is skipped. For example, a row (A, 7, D) asks for executed events of A for boid 7
        // dated after D.
        for (DynamicObject dynamicObject : dynamicObjectsOther) {
            String entityNumber = dynamicObject.getString("sourceentity");
            if (entityNumber == null) {
                continue;
            }
            Long boId = dynamicObject.getLong("boid");
            if (boId == null || boId == 0L) {
                continue;
            }
            Date date = dynamicObject.getDate("operatedate");
            if (date == null) {
                continue;
            }
            if (qFilterEntityNumberAndBoId == null) {
                qFilterEntityNumberAndBoId = new QFilter("sourceentity", QCP.equals, entityNumber)
                        .and(new QFilter("boid", QCP.equals, boId)).and(new QFilter("operatedate", QCP.large_than, date));
            } else {
                qFilterEntityNumberAndBoId.or(new QFilter("sourceentity", QCP.equals, entityNumber)
                        .and(new QFilter("boid", QCP.in, boId)).and(new QFilter("operatedate", QCP.large_than, date)));
            }
        }
        // 没有可用的行时，与空入参相同
        if (qFilterEntityNumberAndBoId == null) {
            return null;
        }
        qFilterList.add(qFilterEntityNumberAndBoId);
        return qFilterList.toArray(new QFilter[qFilterList.size()]);
    }

    @ExcludeFromJacocoGeneratedReport
    public static int queryLaterEventByMultiEventCount(HRBaseServiceHelper busiEventHelper, DynamicObject[] dynamicObjectsOther) {
        QFilter[] qFilters = queryLaterEventByMultiEventQFilter(busiEventHelper, dynamicObjectsOther);
        // Null arises for a null or empty input array, or when no row adds a branch.
        if (qFilters == null) {
            return 0;
        }
        return busiEventHelper.count(busiEventHelper.getEntityName(), qFilters);
    }

    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] queryLaterEventByMultiEvent(HRBaseServiceHelper busiEventHelper, DynamicObject[] dynamicObjectsOther) {
        QFilter[] qFilters = queryLaterEventByMultiEventQFilter(busiEventHelper, dynamicObjectsOther);
        if (qFilters == null) {
            return null;
        }
        // Returns only event, sourceentity, boid and operatedate, not the record id.
        String queryFields = "event,sourceentity,boid,operatedate";
        return busiEventHelper.query(queryFields, qFilters);
    }


    /**
     * 验证此人员是否存在后续业务事件
     * 事件状态==已执行
     * 事件标识==不是ORIGIN_ONLY_SINK——仅来源的子事件
     */
    @ExcludeFromJacocoGeneratedReport
    public static boolean existsPersonalLaterEvent(HRBaseServiceHelper hisEventHelper, HRBaseServiceHelper busiEventHelper, String entityNumber, List<Long> boIds, Date operateDate) {
        // An empty boIds list short-circuits to false without touching either helper.
        if (CollectionUtils.isEmpty(boIds)) {
            return false;
        }

        QFilter[] qFilters = {
                new QFilter("sourceentity", QCP.equals, entityNumber),
                new QFilter("status", QCP.equals, EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()),
                new QFilter("canceledeventid", QCP.equals, 0L),
                new QFilter("boid", QCP.in, boIds),
                new QFilter("operatedate", QCP.large_than, operateDate)
        };
        // Step one reads only the event column of matching later business-event rows; no rows
        // means no later event.
        DynamicObject[] dynamicObjects = busiEventHelper.query("event", qFilters);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return false;
        }
        // Duplicate event ids collapse into the set. A row with a null event would add null to the
        // set.
        Set<Long> eventIdSet = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("event")).collect(Collectors.toSet());

        // Step two checks the history event entity, so a later event counts only if its eventtype
        // is not the origin-only-sink type.
        QFilter[] eventFilters = {
                new QFilter("id", QCP.in, eventIdSet),
                new QFilter("eventtype", QCP.not_equals, EventOperateEnums.EVENT_TYPE_ORIGIN_ONLY_SINK.getValue())
        };

        return hisEventHelper.isExists(eventFilters);
    }

    @ExcludeFromJacocoGeneratedReport
    public static Set<String> getBusiEventSourceEntites(HRBaseServiceHelper busiEventHelper, Long eventId) {
        // Selects the source entities of every executed business-event row linked to eventId.
        QFilter qFilters = new QFilter("event", QCP.equals, eventId)
                .and(new QFilter("status", QCP.equals, EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()));

        DataSet dataSet = null;
        Set<String> entityNumberSet = null;
        try {
            dataSet = busiEventHelper.queryDataSet(HisEventEntityRepository.class.getName() + ".getBusiEventEntitys", "sourceentity", new QFilter[]{qFilters});
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The set is created on the first row read, so no rows gives null, while rows
                // whose sourceentity is all null give an empty set.
                if (entityNumberSet == null) {
                    entityNumberSet = new HashSet<>(16);
                }
                String entityNumber = (String) row.get("sourceentity");
                if (entityNumber == null) {
                    continue;
                }

                entityNumberSet.add(entityNumber);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // May be null; callers must check before iterating.
        return entityNumberSet;
    }

    @ExcludeFromJacocoGeneratedReport
    public static Map<String, Set<Long>> getBsEventSourceEntityAndBoIds(HRBaseServiceHelper busiEventHelper, Long eventId) {
        QFilter qFilters = new QFilter("event", QCP.equals, eventId)
                .and(new QFilter("status", QCP.equals, EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()));

        DataSet dataSet = null;
        Map<String, Set<Long>> entityBoIdMap = null;
        try {
            dataSet = busiEventHelper.queryDataSet(HisEventEntityRepository.class.getName() + ".getBsEventSourceEntityAndBoIds", "sourceentity,boid", new QFilter[]{qFilters});
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // As in getBusiEventSourceEntites, the map exists only once a row is read, so no
                // rows returns null.
                if (entityBoIdMap == null) {
                    entityBoIdMap = Maps.newHashMapWithExpectedSize(16);
                }
                String entityNumber = (String) row.get("sourceentity");
                if (entityNumber == null) {
                    continue;
                }
                // Rows with a null source entity, or a null or zero boid, are dropped. Each
                // remaining boid is grouped under its source entity, and duplicates collapse into
                // the set.
                Long boId = (Long) row.get("boid");
                if (boId == null || boId == 0L) {
                    continue;
                }
                Set<Long> boIdSet = entityBoIdMap.get(entityNumber);
                if (boIdSet == null) {
                    boIdSet = Sets.newHashSetWithExpectedSize(16);
                    entityBoIdMap.put(entityNumber, boIdSet);
                }
                boIdSet.add(boId);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // The result has the same shape as the entityBoIdMap accepted by queryLaterEventCount and
        // queryLaterEvent.
        return entityBoIdMap;
    }


    /**
     * 获取排除eventId之外的业务事件关联业务表
     *
     * @param busiEventHelper
     * @param excludeIdSet
     * @param idSet
     */
    @ExcludeFromJacocoGeneratedReport
    public static int getOtherBsEventSourceEntityAndBoIdsCount(HRBaseServiceHelper busiEventHelper, Set<Long> excludeIdSet, Set<Long> idSet) {
        // Counts executed rows whose event is in excludeIdSet and whose own id is not in idSet.
        // The status and id conditions are nested under the event condition with and.
        QFilter qFilters = new QFilter("event", QCP.in, excludeIdSet)
                .and(new QFilter("status", QCP.equals, EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue())
                        .and(new QFilter("id", QCP.not_in, idSet)));

        return busiEventHelper.count(busiEventHelper.getEntityName(), new QFilter[]{qFilters});
    }

    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] getOtherBsEventSourceEntityAndBoIds(HRBaseServiceHelper busiEventHelper, Set<Long> excludeIdSet, Set<Long> idSet) {
        QFilter qFilters = new QFilter("event", QCP.in, excludeIdSet)
                .and(new QFilter("status", QCP.equals, EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue())
                        .and(new QFilter("id", QCP.not_in, idSet)));

        // Uses the same filter as the count variant and returns the same five columns as
        // queryLaterEvent.
        String queryFields = "id,event,sourceentity,boid,operatedate";
        return busiEventHelper.query(queryFields, new QFilter[]{qFilters});
    }

    /**
     * 过滤非人员boids
     * 需要根据boId关联的通用模型hismodel找到masterId以判断是否人员数据
     * 业务上兼容masterId 为空/0的脏数据
     *
     * @param serviceHelper
     * @param boIds
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<Long> filterPersonalBoIds(HRBaseServiceHelper serviceHelper, List<Long> boIds) {
        // A null or empty list returns null, not an empty list.
        if (CollectionUtils.isEmpty(boIds)) {
            return null;
        }
        // Only current-version rows are read, one per boid, paired with their masterid.
        QFilter[] qFilters = {
                new QFilter("iscurrentversion", QCP.equals, '1'),
                new QFilter("boid", QCP.in, boIds)
        };

        DataSet dataSet = null;
        List<Long> boIdList = null;
        try {
            dataSet = serviceHelper.queryDataSet(HisEventEntityRepository.class.getName() + ".filterPersonalBoIds", "boid,masterid", qFilters);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The list is created on the first row, so matching no row returns null, whereas
                // rows that all fail the test return an empty list.
                if (boIdList == null) {
                    boIdList = new ArrayList<>(10);
                }
                Long boId = row.getLong("boid");
                Long masterId = row.getLong("masterid");
                // A boid is kept only when both it and its masterid are non-zero and the two
                // differ. For example, boid 5 with masterid 9 is kept; masterid 5, 0 or null drops
                // it.
                if (boId != null && boId != 0L && masterId != null && masterId != 0L && boId.longValue() != masterId.longValue()) {
                    boIdList.add(row.getLong("boid"));
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }

        }

        return boIdList;
    }

    public static DynamicObject getEventTableByNumber(String eventGroupNumber) {
        // Creates a helper bound to hrcs_entityevent on every call and returns the entity and
        // evententity of the single row whose number matches, or whatever queryOne yields when
        // none does.
        HRBaseServiceHelper hisModelRegHelper = new HRBaseServiceHelper("hrcs_entityevent");
        QFilter qFilters = new QFilter("number", QCP.equals, eventGroupNumber);
        return hisModelRegHelper.queryOne("entity,evententity", qFilters.toArray());
    }

    public static DynamicObject getEventGroupByNumber(String eventGroupNumber) {
        // Looks up the event-entity registration in hrcs_evententityreg by number and returns its
        // event, business-event and history-event entity references.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_evententityreg");
        QFilter qFilters = new QFilter("number", QCP.equals, eventGroupNumber);
        return serviceHelper.queryOne("number,evententity,busevententity,hisevententity", qFilters);
    }

}
