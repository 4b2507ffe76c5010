package kd.hr.hbp.business.service.complexobj.util;

/**
 * Tells which physical database a route key is on. Route keys whose sharing id is the same share
 * one database; the sharing id of a route is set by the system property
 * {@code db.sharingid.<routeKey>}, and routes without one are on the default database.
 */
public class DBConfigUtil {

    public static final String DEFAULT_SHARING_ID = "default";

    public String getDBConfigSharingId(String routeKey) {
        return System.getProperty("db.sharingid." + routeKey, DEFAULT_SHARING_ID);
    }
}
