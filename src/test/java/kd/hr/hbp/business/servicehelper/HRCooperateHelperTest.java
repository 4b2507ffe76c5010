/*
 * Checks HRCooperateHelper.startYzjChat: for a user with a stored open id, the view receives a
 * "chatToYZJ_PC" action carrying that id and no tip. For a user with no record, the view gets
 * exactly one tip and no action.
 */
package kd.hr.hbp.business.servicehelper;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.ORM;

class HRCooperateHelperTest {

    @Test
    void chatActionForUserWithOpenIdTipOtherwise() {
        // The store is cleared so that only user 11 exists and id 99 has no record.
        ORM.clear();
        save("bos_user", 11L, "useropenid", "oid-11");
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
