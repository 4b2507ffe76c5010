package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the release record of a query entity (entity hbp_entityreleaseinfo): the data source its
 * queries use (datasourcetype ALGO, KSQL or ES) and, for KSQL, the query type (ksqlquerytype,
 * IDQUERY for key-first) and whether fuzzy searches run as a union (ksqluseunion).
 */
public class EntityReleaseInfoService {
    private static final String ENTITY_RELEASE_INFO = "hbp_entityreleaseinfo";

    private EntityReleaseInfoService() {
    }

    /**
     * The release record of the query entity, or null when it has none.
     */
    public static DynamicObject getEntityReleaseInfoByName(String queryEntityName) {
        DynamicObject[] infos = BusinessDataServiceHelper.load(ENTITY_RELEASE_INFO,
            "entitynumber,datasourcetype,ksqlquerytype,ksqluseunion",
            new QFilter[] {new QFilter("entitynumber", "=", queryEntityName)});
        return infos == null || infos.length == 0 ? null : infos[0];
    }
}
