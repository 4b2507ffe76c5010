package kd.hr.hbp.business.application.impl.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Fills the common fields of a data object: creator, modifier and their times, and the master id.
 * Fields the entity lacks are left alone.
 */
public class DynamicObjectCommonService {

    private static volatile DynamicObjectCommonService service = null;

    public static DynamicObjectCommonService getInstance() {
        if (service == null) {
            synchronized (DynamicObjectCommonService.class) {
                if (service == null) {
                    service = new DynamicObjectCommonService();
                }
            }
        }
        return service;
    }

    /**
     * Modifier is the current user and modify time is now.
     */
    public void setSimpleModifyInfo(DynamicObject dynamicObject) {
        setUserAndTime(dynamicObject, "modifier", "modifytime", new Date());
    }

    /**
     * Creator and modifier are the current user, create and modify time are now.
     */
    public void setSimpleNewInfo(DynamicObject dynamicObject) {
        Date now = new Date();
        setUserAndTime(dynamicObject, "creator", "createtime", now);
        setUserAndTime(dynamicObject, "modifier", "modifytime", now);
    }

    /**
     * A row without a master id becomes its own master (masterid = id).
     */
    public void setMastId(DynamicObject dynamicObject) {
        if (dynamicObject == null || !dynamicObject.getDynamicObjectType().getProperties().containsKey("masterid")) {
            return;
        }
        if (dynamicObject.getLong("masterid") == 0L) {
            long id = dynamicObject.getLong("id");
            dynamicObject.set("masterid", id != 0L ? id : dynamicObject.getLong("boid"));
        }
    }

    public void setMastId(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            setMastId(dynamicObject);
        }
    }

    private void setUserAndTime(DynamicObject dynamicObject, String userField, String timeField, Date time) {
        if (dynamicObject == null) {
            return;
        }
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        if (properties.containsKey(userField)) {
            long userId = RequestContext.getOrCreate().getCurrUserId();
            dynamicObject.set(userField + "_id", userId == 0L ? null : userId);
        }
        if (properties.containsKey(timeField)) {
            dynamicObject.set(timeField, time);
        }
    }
}
