// Stand-in for the platform: base data services.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /**
     * Releases what the platform keeps beside deleted base data (use-org assignments). The stand-in
     * keeps no such tables, so there is nothing to release.
     */
    public static void baseDataDeleteHandler(DynamicObject[] dynamicObjects) {
        // no assignment tables in the stand-in
    }
}
