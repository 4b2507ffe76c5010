package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

class HRCooperateHelperTest {

    @Test
    void chatActionForUserWithOpenIdTipOtherwise() {
        ORM.clear();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 11L);
        user.set("useropenid", "oid-11");
        SaveServiceHelper.save(new DynamicObject[] {user});
        RecordingView withOpenId = new RecordingView();
        RecordingView unknown = new RecordingView();

        HRCooperateHelper.startYzjChat(11L, withOpenId.view);
        HRCooperateHelper.startYzjChat(99L, unknown.view);

        assertEquals(Map.of("oid", "oid-11"), withOpenId.actions.get("chatToYZJ_PC"));
        assertTrue(withOpenId.tips.isEmpty());
        assertTrue(unknown.actions.isEmpty());
        assertEquals(1, unknown.tips.size());
    }
}
