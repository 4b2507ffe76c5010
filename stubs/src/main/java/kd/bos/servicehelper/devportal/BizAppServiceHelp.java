// Stand-in for the platform: the business app of a form, read from the stored entity metadata (bos_entitymeta).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {

    /** The bizapp id of the entity whose number is formNum, or null when it is not stored. */
    public static String getAppIdByFormNum(String formNum) {
        DynamicObject meta = QueryServiceHelper.queryOne("bos_entitymeta", "bizapp",
            new QFilter[] {new QFilter("number", "=", formNum)});
        return meta == null ? null : meta.getString("bizapp");
    }
}
