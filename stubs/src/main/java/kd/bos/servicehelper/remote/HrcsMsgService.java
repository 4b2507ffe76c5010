// Stand-in for the platform: the hrcs message service of another application; records consume results in hrcs_msgconsume.
package kd.bos.servicehelper.remote;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

public class HrcsMsgService {

    public static void register() {
        DispatchServiceHelper.register("hrmp.hrcs", "IHRCSMsgService", new HrcsMsgService());
    }

    /**
     * Records how a subscriber handled a message of the message centre: one row per message and
     * subscriber number, created on the first report and updated after.
     */
    public void updateConsumeMsgInfo(Map<String, Object> info) {
        long msgCenterId = Long.parseLong(String.valueOf(info.get("msgCenterId")));
        String msgSubNo = String.valueOf(info.get("msgSubNo"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle("hrcs_msgconsume", null, new QFilter[] {
            new QFilter("msgcenterid", "=", msgCenterId), new QFilter("msgsubno", "=", msgSubNo)});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("hrcs_msgconsume");
            row.set("msgcenterid", msgCenterId);
            row.set("msgsubno", msgSubNo);
        }
        Object businessTypeId = info.get("businessTypeId");
        row.set("businesstypeid", businessTypeId == null ? 0L : Long.parseLong(String.valueOf(businessTypeId)));
        row.set("consumemsg", info.get("consumeMsg") == null ? "" : String.valueOf(info.get("consumeMsg")));
        row.set("handlestatus", String.valueOf(info.get("handleStatus")));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
