// Stand-in for the platform: the hbss parameter service of another application, answering from hbss_entityparam.
package kd.bos.servicehelper.remote;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HbssParamService {

    public static void register() {
        DispatchServiceHelper.register("hrmp.hbss", "IHBSSService", new HbssParamService());
    }

    /** The parameters of the entity's hbss_entityparam row, empty when it has none. */
    public Map<String, Object> getParamByEntity(String formId) {
        Map<String, Object> params = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("hbss_entityparam", "enablestatus,auditcheck,changecheck",
            new QFilter[] {new QFilter("entity", "=", formId)})) {
            params.put("enablestatus", row.getString("enablestatus"));
            params.put("auditcheck", row.getBoolean("auditcheck"));
            params.put("changecheck", row.getBoolean("changecheck"));
        }
        return params;
    }
}
