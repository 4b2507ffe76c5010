// Stand-in for the platform: the apps and clouds that the run mode hides (blacklists), empty unless set.
package kd.bos.servicehelper.runmode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class RunModeServiceHelper {

    private static final List<String> APP_IDS = new ArrayList<>();

    private static final List<String> CLOUD_IDS = new ArrayList<>();

    /** Replaces the hidden apps and clouds (the platform's run-mode configuration). */
    public static synchronized void setBlacklist(Collection<String> appIds, Collection<String> cloudIds) {
        APP_IDS.clear();
        APP_IDS.addAll(appIds);
        CLOUD_IDS.clear();
        CLOUD_IDS.addAll(cloudIds);
    }

    /** The hidden app ids as a quoted list ('a','b'), or "" when there are none. */
    public static synchronized String getAppIdFromBlacklist() {
        return quoted(APP_IDS);
    }

    /** The hidden cloud ids as a quoted list ('a','b'), or "" when there are none. */
    public static synchronized String getCloudIdsFromBlackList() {
        return quoted(CLOUD_IDS);
    }

    private static String quoted(List<String> ids) {
        return ids.stream().map(id -> "'" + id.replace("'", "''") + "'").collect(Collectors.joining(","));
    }
}
