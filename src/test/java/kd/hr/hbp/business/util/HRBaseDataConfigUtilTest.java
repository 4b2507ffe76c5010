/*
 * Tests where HRBaseDataConfigUtil takes an entity's base-data settings from. With org 0 in the
 * request they come from the app parameters of the HR root org. With another org they come from
 * that org's own parameters. A saved hbss_entityparam row for the entity is used ahead of the app
 * parameters. Each test starts from a cleared ORM, a registered HBSS parameter service and
 * root-org parameters enablestatus=10 and auditcheck=true. tearDown removes the hrmp.hbss
 * IHBSSService registration again.
 */
package kd.hr.hbp.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.remote.HbssParamService;

class HRBaseDataConfigUtilTest {

    /**
     * Every AppParam in these tests is saved under this app id, and the assertions only hold if
     * the util reads parameters of the same app.
     */
    private static final String APP = "XYRL3+A8Z+Z";

    @BeforeEach
    void setUp() {
        // The second test saves an hbss_entityparam row, and clearing first keeps that row from
        // answering in the other tests.
        ORM.clear();
        HbssParamService.register();
        RequestContext rc = new RequestContext();
        // Org 0 leads the util to the root org's parameters, which is where the map below is
        // saved. The third test switches to org 7 to show the other path.
        rc.setOrgId(0L);
        RequestContext.set(rc);
        Map<String, Object> params = new HashMap<>();
        params.put("enablestatus", "10");
        params.put("auditcheck", true);
        SystemParamServiceHelper.saveAppParameter(new AppParam(APP, OrgServiceUtil.getHRRootOrgId()), params);
    }

    @AfterEach
    void tearDown() {
        DispatchServiceHelper.unregister("hrmp.hbss", "IHBSSService");
    }

    @Test
    void statusComesFromTheAppParametersOfTheRootOrg() {
        Map<String, Object> status = HRBaseDataConfigUtil.getStatus("hbp_entity");

        assertEquals("10", status.get("enablestatus"));
        assertEquals(true, status.get("auditcheck"));
        // changecheck was never saved, so the util fills in false for the absent flag.
        assertEquals(false, status.get("changecheck"));
        assertEquals("10", HRBaseDataConfigUtil.getEnableStatus("hbp_entity"));
    }

    @Test
    void hbssAnswerReplacesTheAppParameters() {
        DynamicObject own = BusinessDataServiceHelper.newDynamicObject("hbss_entityparam");
        own.set("entity", "hbp_entity");
        own.set("enablestatus", "0");
        own.set("changecheck", true);
        SaveServiceHelper.save(new DynamicObject[] {own});

        // The row replaces the app parameters as a whole. auditcheck, true in the app parameters,
        // reads false here because the row does not set it.
        assertEquals("0", HRBaseDataConfigUtil.getEnableStatus("hbp_entity"));
        assertFalse(HRBaseDataConfigUtil.getAudit("hbp_entity"));
        // getRecordLog follows the row's changecheck=true.
        assertTrue(HRBaseDataConfigUtil.getRecordLog("hbp_entity"));
    }

    @Test
    void currentOrgParametersAreUsedWhenTheContextHasAnOrg() {
        RequestContext.get().setOrgId(7L);
        SystemParamServiceHelper.saveAppParameter(new AppParam(APP, 7L), Map.of("openhrssc", true));

        assertTrue(HRBaseDataConfigUtil.getOpenhrssc());
        // Org 7's parameters hold no enablestatus, and the root org's "10" is not consulted, so
        // the default "1" comes back.
        assertEquals("1", HRBaseDataConfigUtil.getEnableStatus("hbp_entity"));
    }
}
