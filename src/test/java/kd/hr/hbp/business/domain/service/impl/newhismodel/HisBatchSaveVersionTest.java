/*
 * Checks that a batch save of several objects records one history event, with one business event
 * and one current row per object. It also checks that a batch not marked to take effect at once
 * returns no data and stores nothing. Each test starts from HisTestData.reset(), so every stored()
 * count covers only the rows that test wrote.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.day;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.param;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.row;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

class HisBatchSaveVersionTest {

    @BeforeEach
    void setUp() {
        HisTestData.reset();
    }

    @Test
    void savesTwoObjectsUnderOneEvent() {
        HisVersionParamListBo listBo = new HisVersionParamListBo();
        // Both flags are set here, so the single event must carry the atomic batch type checked
        // below.
        listBo.setEffImmediately(true);
        listBo.setAtomicTrans(true);
        // Two parameters, each with one new row and no end date, starting three and two days
        // before today.
        listBo.setListHisVersionParamBo(Arrays.asList(param(true, row("clerk", day(-3), null)),
                param(true, row("driver", day(-2), null))));

        HisResponse<BatchVersionChangeRespData> response = HisBatchSaveVersion.getInstance().batchSaveEffVersion(listBo);

        // The response holds one entry per parameter passed in, here two.
        assertEquals(2, response.getData().getVersionChangeRespDataList().size());
        Long eventId = response.getData().getEventId();
        DynamicObject[] events = stored("hrcs_hisevent");
        assertEquals(1, events.length);
        assertEquals(eventId.longValue(), events[0].getLong("id"));
        assertEquals(EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue(), events[0].getString("batchtype"));
        // There is one business event per object, and both point at the one event id.
        assertEquals(2, stored("hrcs_hisbusievent", new QFilter("event", "=", eventId)).length);
        // The filter on iscurrentversion "1" counts only current rows, one for each of the two
        // objects.
        assertEquals(2, stored(HisTestData.ENTITY, new QFilter("iscurrentversion", "=", "1")).length);
    }

    @Test
    void aBatchNotEffectiveAtOnceSavesNothing() {
        HisVersionParamListBo listBo = new HisVersionParamListBo();
        // effImmediately is never set on this list, and the expected outcome is null data with the
        // entity left empty.
        listBo.setListHisVersionParamBo(Arrays.asList(param(true, row("clerk", day(-3), null))));

        assertNull(HisBatchSaveVersion.getInstance().batchSaveEffVersion(listBo).getData());
        assertEquals(0, stored(HisTestData.ENTITY).length);
    }
}
