/*
 * Checks the validation of revisions to a stored version. Changing a plain field passes, but
 * moving the end date or dropping an entry row or sub-entry row fails with a message or fatal
 * level. Entry rows are matched by entry boid, so reordering them passes. setUp saves one object
 * with two entry rows, the first holding a sub-entry row. Each test then loads fresh copies of
 * that object's version row and edits them.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.date;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.param;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.row;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo;
import kd.hr.hbp.common.api.HrApiResponse;

class HisReviseValidateServiceTest {

    private final HisReviseValidateService service = HisReviseValidateService.getInstance();

    private long boId;

    @BeforeEach
    void setUp() {
        HisTestData.reset();
        // This row has two jobentry rows, the first of which holds one stepentry row, so both
        // nesting levels can be tested.
        DynamicObject dy = row("clerk", date("2022-01-01"), null);
        dy.getDynamicObjectCollection("jobentry").addNew().set("task", "filing");
        dy.getDynamicObjectCollection("jobentry").addNew().set("task", "typing");
        dy.getDynamicObjectCollection("jobentry").get(0).getDynamicObjectCollection("stepentry").addNew().set("step", "sort");
        boId = HisVersionChangeService.getInstance().hisVersionChange(param(true, dy))
                .getData().getNewDynamicObjects()[0].getLong("boid");
    }

    /**
     * Each call loads the version row again, since iscurrentversion "0" excludes the current row,
     * so every edit starts from the stored state.
     */
    private static DynamicObject storedVersion() {
        return stored(ENTITY, new QFilter("iscurrentversion", "=", "0"))[0];
    }

    @Test
    void revisionsKeepTheEndDateAndTheEntryRows() {
        DynamicObject valid = storedVersion();
        valid.set("duty", "senior clerk");
        // Changing only duty passes, with a success count of 1.
        HrApiResponse<HisVersionReviseResultBo> ok = service.saveValidate(new DynamicObject[]{valid});
        assertTrue(ok.isSuccess());
        assertEquals(1, ok.getData().getSuccessCount());

        DynamicObject movedEnd = storedVersion();
        // Moving bsled is refused with the end-date message.
        movedEnd.set("bsled", date("2030-01-01"));
        HrApiResponse<HisVersionReviseResultBo> endChanged = service.saveValidate(new DynamicObject[]{movedEnd});
        assertFalse(endChanged.isSuccess());
        assertEquals(Arrays.asList("不允许修改失效时间。"), endChanged.getData().getFailDataBos().get(0).getErrorMsgs());

        DynamicObject lostRow = storedVersion();
        // Dropping the second entry row gives a fatal error and a fail count of 1.
        lostRow.getDynamicObjectCollection("jobentry").remove(1);
        HrApiResponse<HisVersionReviseResultBo> rowRemoved = service.saveValidate(new DynamicObject[]{lostRow});
        assertEquals(ErrorLevel.FatalError, rowRemoved.getData().getFailDataBos().get(0).getErrorLevel());
        assertEquals(1, rowRemoved.getData().getFailtCount());
    }

    @Test
    void entryRowsAreMatchedByEntryBoidDownToTheSubEntry() {
        DynamicObject reordered = storedVersion();
        // Moving the first row to the end passes, because rows are matched by entry boid rather
        // than by position.
        reordered.getDynamicObjectCollection("jobentry").add(reordered.getDynamicObjectCollection("jobentry").remove(0));
        assertTrue(service.saveValidate(new DynamicObject[]{reordered}).isSuccess());

        // the entry row's multi-basedata field comes before its sub-entry
        DynamicObject lostStep = storedVersion();
        // Clearing the first entry row's sub-entry is refused with the message for deleted entry
        // rows.
        lostStep.getDynamicObjectCollection("jobentry").get(0).getDynamicObjectCollection("stepentry").clear();
        assertEquals(Arrays.asList("不允许删除单据体。"),
                service.saveValidate(new DynamicObject[]{lostStep}).getData().getFailDataBos().get(0).getErrorMsgs());
    }

    @Test
    void pageHelpersReadTheEntity() {
        // ENTITY is neither controlled base data nor a tree model.
        assertFalse(service.isCtrlBaseData(ENTITY));
        assertFalse(service.isTreeModel(ENTITY));
        // Registering hrtest_hismonth in bos_entitymeta with this inherit path makes isTreeModel
        // return true for it.
        HisTestData.meta("ent_tree", "hrtest_hismonth", "T0,T3,T7");
        assertTrue(service.isTreeModel("hrtest_hismonth"));
        // setUp saved one effective version, so the object has exactly one.
        assertTrue(service.hasOnlyOneVersion(ENTITY, boId));
    }
}
