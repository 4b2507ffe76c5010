/*
 * Checks the save-time rules on version rows. A start date is required and may not come after the
 * end date. Personalised rows get an open end filled in, and personalised rows that would take
 * effect later are refused. Entry rows may not share an entry boid. A separate gate refuses a
 * start before the earliest version while initialisation is still in progress. Refusals surface as
 * KDBizException messages, which are compared exactly.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.date;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.day;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.param;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.row;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.common.constants.newhismodel.EnumHisPersonalDataType;

class HisValidateServiceTest {

    private final HisValidateService service = HisValidateService.getInstance();

    @BeforeEach
    void setUp() {
        HisTestData.reset();
    }

    /**
     * Validates one row with effImmediately set and returns the exception's message; the test
     * fails if nothing is thrown.
     */
    private String refusal(DynamicObject row) {
        return assertThrows(KDBizException.class, () -> service.validateEffVersion(param(true, row))).getMessage();
    }

    @Test
    void rowsNeedAStartNotAfterTheirEnd() {
        // A missing start and a start one month after the end are each refused with their own
        // message.
        assertEquals("业务数据生效时间不允许为空。", refusal(row("clerk", null, null)));
        assertEquals("生效日期不得晚于失效日期。", refusal(row("clerk", date("2022-02-01"), date("2022-01-01"))));

        DynamicObject open = row("clerk", date("2022-02-01"), null);
        HisVersionParamBo personal = param(true, open);
        personal.setPersonalDataType(EnumHisPersonalDataType.PERSONAL_DATA_SAVE.getType());
        assertDoesNotThrow(() -> service.validateEffVersion(personal));
        // For a personal-data save with no end date, validation writes 2999-12-31 into bsled of
        // the row passed in.
        assertEquals(date("2999-12-31"), open.getDate("bsled"));

        // The same personal type with a start three days ahead is refused.
        HisVersionParamBo pending = param(true, row("clerk", day(3), null));
        pending.setPersonalDataType(EnumHisPersonalDataType.PERSONAL_DATA_SAVE.getType());
        assertEquals("不允许个性化待生效数据。", assertThrows(KDBizException.class, () -> service.validateEffVersion(pending)).getMessage());
    }

    @Test
    void entryRowsMayNotShareAnEntryBoid() {
        DynamicObject dy = row("clerk", day(-1), null);
        // a multi-basedata field is no entry: its rows carry no entry boid
        dy.getDynamicObjectCollection("reviewers").addNew().set("fbasedataid_id", 1L);
        // Two jobentry rows share entry boid 77, which is refused, while the reviewers row above
        // is not checked.
        for (int i = 0; i < 2; i++) {
            DynamicObject entryRow = dy.getDynamicObjectCollection("jobentry").addNew();
            entryRow.set("entryboid", 77L);
        }
        assertEquals("单据体中的“entryboid”字段不允许复制，请清空该字段值。",
                assertThrows(KDBizException.class, () -> service.saveValidate(new DynamicObject[]{dy})).getMessage());
        // Setting the second row's entry boid to 0 removes the clash, so 0 does not count as a
        // duplicate.
        dy.getDynamicObjectCollection("jobentry").get(1).set("entryboid", 0L);
        assertDoesNotThrow(() -> service.saveValidate(new DynamicObject[]{dy}));
    }

    @Test
    void initStatusGateRefusesAStartBeforeTheFirstVersion() {
        long boId = HisTestData.saveNew("clerk", date("2022-01-01"));
        DynamicObject[] versions = HisTestData.stored(HisTestData.ENTITY, new kd.bos.orm.query.QFilter("iscurrentversion", "=", "0"));
        // Saving the only version with initstatus "0" puts it in the in-progress state the gate
        // checks for.
        versions[0].set("initstatus", "0");
        kd.bos.servicehelper.SaveServiceHelper.save(versions);
        HisInitValidateService gate = HisInitValidateService.getInstance();

        // A start one day before 2022-01-01 is refused with a message naming that date, and a
        // start on the date itself returns null.
        assertEquals("该数据存在“初始化状态”为“进行中”的版本，生效日期不允许早于“最早生效日期”：2022-01-01",
                gate.validInitNoComplete(date("2021-12-31"), HisTestData.ENTITY, boId, null, "save"));
        assertNull(gate.validInitNoComplete(date("2022-01-01"), HisTestData.ENTITY, boId, null, "save"));
    }
}
