/*
 * Tests HRMServiceHelper's service calls against a PersonService stub registered with
 * DispatchServiceHelper. invokeHRService looks the service up under "hr.<app>". invokeService puts
 * the current ISV id in front of the cloud and app, and throws KDBizException when no ISV id is
 * set. tearDown clears the ISV info and both registrations.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.ISVInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;

class HRMServiceHelperTest {

    /**
     * The stub's result spells out its arguments, so a test can see that they were passed through
     * in order.
     */
    public static class PersonService {
        public String getPersonName(Long personId, String lang) {
            return "person-" + personId + "-" + lang;
        }
    }

    @AfterEach
    void tearDown() {
        ISVServiceHelper.setISVInfo(null);
        DispatchServiceHelper.unregister("hr.hpdi", "IPersonService");
        DispatchServiceHelper.unregister("isv.hr.hpdi", "IPersonService");
    }

    @Test
    void registeredServiceIsCalledAndItsResultReturned() {
        DispatchServiceHelper.register("hr.hpdi", "IPersonService", new PersonService());

        // 7L and "zh_CN" are forwarded to getPersonName, giving "person-7-zh_CN".
        String name = HRMServiceHelper.invokeHRService("hpdi", "IPersonService", "getPersonName", 7L, "zh_CN");

        assertEquals("person-7-zh_CN", name);
    }

    @Test
    void invokeServiceUsesTheIsvPrefix() {
        DispatchServiceHelper.register("isv.hr.hpdi", "IPersonService", new PersonService());
        // The ISV id "isv" combined with cloud "hr" and app "hpdi" gives "isv.hr.hpdi", the only
        // key registered in this test.
        ISVServiceHelper.setISVInfo(new ISVInfo("isv"));

        String name = HRMServiceHelper.invokeService("hr", "hpdi", "IPersonService", "getPersonName", 8L, "en_US");

        assertEquals("person-8-en_US", name);
    }

    @Test
    void invokeServiceWithoutIsvThrows() {
        // No ISV info is set, because tearDown clears it after every test, so the call fails
        // before any dispatch.
        KDBizException e = assertThrows(KDBizException.class,
            () -> HRMServiceHelper.invokeService("hr", "hpdi", "IPersonService", "getPersonName", 8L, "en_US"));

        assertEquals("IPersonService. getPersonName获取ISV供应商标识为空。", e.getMessage());
    }
}
