package kd.hr.hbp.business.util;

/**
 * Org look-ups shared by the HR services.
 */
public class OrgServiceUtil {

    /** The id of the root org of the HR administrative org tree. */
    private static final long HR_ROOT_ORG_ID = 100000L;

    public static long getHRRootOrgId() {
        return HR_ROOT_ORG_ID;
    }
}
