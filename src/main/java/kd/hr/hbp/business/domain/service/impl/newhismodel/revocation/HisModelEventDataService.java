package kd.hr.hbp.business.domain.service.impl.newhismodel.revocation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Event data of history entities: which event group (hrcs_evententityreg) records an entity's
 * events.
 */
public class HisModelEventDataService {

    private static volatile HisModelEventDataService service = null;

    public static HisModelEventDataService getInstance() {
        if (service == null) {
            synchronized (HisModelEventDataService.class) {
                if (service == null) {
                    service = new HisModelEventDataService();
                }
            }
        }
        return service;
    }

    /**
     * The event group of the entity, as registered in hrcs_entityevent, with its event,
     * business-event and version-event entities; null when the entity has none.
     */
    public DynamicObject getEventGroupDyByEntity(String entityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityevent");
        DynamicObject entityEvent = helper.queryOne("entity,evententity",
                new QFilter[]{new QFilter("entity", QCP.equals, entityNumber)});
        if (entityEvent == null || entityEvent.getDynamicObject("evententity") == null) {
            return null;
        }
        return HisEventEntityRepository.getEventGroupByNumber(entityEvent.getDynamicObject("evententity").getString("number"));
    }
}
