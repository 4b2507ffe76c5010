/*
 * Writes success and failure operation logs through OperateLogService and reads them back from the
 * recording log service, checking the op key, name, description, business object, app and current
 * user.
 */
package kd.hr.hbp.business.service.operatelog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.service.ServiceFactory;

class OperateLogServiceTest {

    /**
     * The factory's log service is the recording one, so each written log lands in this shared
     * list, which setUp empties before every test.
     */
    private final List<AppLogInfo> logs =
        ((ServiceFactory.RecordingLogService) ServiceFactory.getService(ILogService.class)).getLogs();

    @BeforeEach
    void setUp() {
        logs.clear();
        RequestContext rc = new RequestContext();
        rc.setCurrUserId(42L);
        RequestContext.set(rc);
    }

    @Test
    void successLogReachesTheLogService() {
        OperateLogService.commonWriteLog4Success("hbp", "hbp_entity", "save",
            new MultiLangEnumBridge("保存", "op_save", "hrmp-hbp-business"));

        assertEquals(1, logs.size());
        OpLogAppInfo log = (OpLogAppInfo) logs.get(0);
        assertEquals("save", log.getOpKey());
        assertEquals("保存", log.getOpName());
        // The description is the operation name followed by the success suffix.
        assertEquals("保存操作执行成功。", log.getOpDescription());
        assertEquals("hbp_entity", log.getBizObjID());
        assertEquals("hbp", log.getBizAppID());
        assertEquals(42L, log.getUserID());
    }

    @Test
    void plainTextFailureLogNamesTheOperation() {
        // Given a plain string, the name is used as it is and also prefixes the failure text.
        OperateLogService.commonWriteLog4Fail("audit", "hbp_entity", "hbp");

        AppLogInfo log = logs.get(0);
        assertEquals("audit", log.getOpName());
        assertEquals("audit操作执行失败。", log.getOpDescription());
        assertEquals(42L, log.getUserID());
    }
}
