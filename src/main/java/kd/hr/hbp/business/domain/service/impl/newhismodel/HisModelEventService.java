/*
 * Writes the record of a history transaction into three entities named by an event group. It
 * writes one event row, one business-event row per business object pointing to that event, and one
 * version-event row per version pointing to its business event. The event id is written back onto
 * the transaction only after the saves. A later call with the same transaction then reuses that
 * event row instead of creating another. A single lazily created instance is shared and holds no
 * state.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisModelEventService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

/**
 * Saves a transaction of version changes in the event group of its entity: one event row, one
 * business-event row per business object and one version-event row per touched version.
 */
public class HisModelEventService implements IHisModelEventService {

    private static volatile HisModelEventService service = null;

    /**
     * Double-checked locking on a volatile field, so only one instance is ever built even under
     * concurrent first calls.
     */
    public static HisModelEventService getInstance() {
        if (service == null) {
            synchronized (HisModelEventService.class) {
                if (service == null) {
                    service = new HisModelEventService();
                }
            }
        }
        return service;
    }

    /**
     * The event takes the transaction's event id when one is given (an event row of that id is
     * then reused), else a new id. Nothing is saved when the transaction has no business object
     * or its entity has no event group.
     */
    @Override
    public void saveEvent(HisTransBo hisTransBo) {
        if (hisTransBo == null || hisTransBo.getListHisTransBusinessBo() == null
                || hisTransBo.getListHisTransBusinessBo().isEmpty()) {
            return;
        }
        List<HisTransBusinessBo> businessBos = hisTransBo.getListHisTransBusinessBo();
        DynamicObject eventGroup = null;
        // The group of the first business object whose entity has one serves all objects, so
        // objects of other entities are filed under that group's entities too.
        for (HisTransBusinessBo businessBo : businessBos) {
            eventGroup = HisModelEventDataService.getInstance().getEventGroupDyByEntity(businessBo.getEntityNumber());
            if (eventGroup != null) {
                break;
            }
        }
        // If no entity has a group, nothing is saved and the transaction's event id stays
        // unchanged.
        if (eventGroup == null) {
            return;
        }
        // The three target entities come from the group's evententity, busevententity and
        // hisevententity references.
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper(eventGroup.getDynamicObject("evententity").getString("number"));
        HRBaseServiceHelper busiEventHelper = new HRBaseServiceHelper(eventGroup.getDynamicObject("busevententity").getString("number"));
        HRBaseServiceHelper versionEventHelper = new HRBaseServiceHelper(eventGroup.getDynamicObject("hisevententity").getString("number"));
        // One ORM instance generates every id in this call.
        ORM orm = ORM.create();
        Date now = new Date();
        // Every row of this call shares this already-executed status and this operate time.
        String status = EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue();

        Long eventId = hisTransBo.getEventId();
        // Null or 0 counts as no event id, and a new id is generated for the event entity.
        if (eventId == null || eventId == 0L) {
            eventId = orm.genLongId(eventHelper.getEntityName());
        }
        // An existing row with this id is left untouched and only a missing one is created, so an
        // id saved by an earlier call gets further business events attached to it.
        if (!eventHelper.isExists(new QFilter[]{new QFilter("id", QCP.equals, eventId)})) {
            DynamicObject event = eventHelper.generateEmptyDynamicObject();
            event.set("id", eventId);
            event.set("eventtype", EventOperateEnums.EVENT_TYPE_NORMAL.getValue());
            event.set("batchtype", hisTransBo.getTransBatchType());
            // A transaction without an execute mode is recorded as manual.
            event.set("executeway", hisTransBo.getTransExecuteMode() != null ? hisTransBo.getTransExecuteMode()
                    : EventOperateEnums.EVENT_EXECUTE_MANUAL.getValue());
            event.set("status", status);
            // 0 records that no event was canceled.
            event.set("canceledeventid", 0L);
            event.set("operatedate", now);
            eventHelper.save(new DynamicObject[]{event});
        }

        List<DynamicObject> busiEvents = new ArrayList<>(businessBos.size());
        List<DynamicObject> versionEvents = new ArrayList<>(8);
        for (HisTransBusinessBo businessBo : businessBos) {
            DynamicObject busiEvent = busiEventHelper.generateEmptyDynamicObject();
            // The id is generated before any save so that this object's version events can
            // reference it in the same call.
            long busiEventId = orm.genLongId(busiEventHelper.getEntityName());
            busiEvent.set("id", busiEventId);
            busiEvent.set("event", eventId);
            busiEvent.set("boid", businessBo.getBoId());
            busiEvent.set("sourceentity", businessBo.getEntityNumber());
            busiEvent.set("ismainbo", businessBo.isMainBo());
            busiEvent.set("appid", businessBo.getAppId());
            busiEvent.set("status", status);
            busiEvent.set("canceledeventid", 0L);
            busiEvent.set("operatedate", now);
            busiEvents.add(busiEvent);
            // A business object without a version list still gets its business-event row.
            if (businessBo.getListHisTransVersionBo() == null) {
                continue;
            }
            for (HisTransVersionBo versionBo : businessBo.getListHisTransVersionBo()) {
                DynamicObject versionEvent = versionEventHelper.generateEmptyDynamicObject();
                versionEvent.set("id", orm.genLongId(versionEventHelper.getEntityName()));
                versionEvent.set("busievent", busiEventId);
                versionEvent.set("versionid", versionBo.getVersionId());
                // Only the state each version had before the change is recorded: start date, end
                // date and status.
                versionEvent.set("beforebsed", versionBo.getBeforeEffStartDate());
                versionEvent.set("beforebsled", versionBo.getBeforeEffEndDate());
                versionEvent.set("beforestatus", versionBo.getBeforeStatus());
                versionEvents.add(versionEvent);
            }
        }
        // The event row is saved first, then the business events, then the version events that
        // reference them; the last save is skipped when no version was touched.
        busiEventHelper.save(busiEvents.toArray(new DynamicObject[0]));
        if (!versionEvents.isEmpty()) {
            versionEventHelper.save(versionEvents.toArray(new DynamicObject[0]));
        }
        // If a save throws, this line is never reached and the transaction keeps its old event id.
        hisTransBo.setEventId(eventId);
    }
}
