/*
 * Checks deleting history objects by boid. The object's own rows and its own business event go. An
 * event shared with another object stays until the last object under it is deleted, and then the
 * version-event trail is gone too. Both objects are saved in one batch, so they start out under a
 * single event. The last test checks the refusal messages for an empty request; the entity-number
 * check takes precedence over the boid check.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.day;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.param;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.row;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;

class HisDeleteServiceTest {

    @BeforeEach
    void setUp() {
        HisTestData.reset();
    }

    /**
     * With no arguments this builds a request for ENTITY with an empty boid list.
     */
    private static HisBaseBo bo(Long... boIds) {
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setEntityNumber(ENTITY);
        hisBaseBo.setBoIdList(Arrays.asList(boIds));
        return hisBaseBo;
    }

    @Test
    void deletesObjectsWithTheirEventTrailKeepingSharedEvents() {
        HisVersionParamListBo listBo = new HisVersionParamListBo();
        listBo.setEffImmediately(true);
        listBo.setListHisVersionParamBo(Arrays.asList(param(true, row("clerk", day(-3), null)),
                param(true, row("driver", day(-2), null))));
        BatchVersionChangeRespData data = HisBatchSaveVersion.getInstance().batchSaveEffVersion(listBo).getData();
        // Each boid is read from the first new row in that object's response entry.
        long first = data.getVersionChangeRespDataList().get(0).getNewDynamicObjects()[0].getLong("boid");
        long second = data.getVersionChangeRespDataList().get(1).getNewDynamicObjects()[0].getLong("boid");

        HisDeleteService.getInstance().deleteBo(bo(first));

        assertEquals(0, stored(ENTITY, new QFilter("boid", "=", first)).length);
        // The remaining object still has two rows, its version row and its current row.
        assertEquals(2, stored(ENTITY, new QFilter("boid", "=", second)).length);
        // One business event is left, the second object's, and the shared event survives because
        // that object still refers to it.
        assertEquals(1, stored("hrcs_hisbusievent").length);
        assertEquals(1, stored("hrcs_hisevent").length);

        HisDeleteService.getInstance().deleteBo(bo(second));

        // Deleting the last object under the event removes its rows, the event itself and every
        // version-event record.
        assertEquals(0, stored(ENTITY).length);
        assertEquals(0, stored("hrcs_hisevent").length);
        assertEquals(0, stored("hrcs_hisversionevent").length);
    }

    @Test
    void refusesAnEmptyRequest() {
        HisBaseBo noIds = bo();
        // With the entity number set but no boids, the boid message is expected.
        noIds.setBoIdList(Collections.emptyList());
        assertEquals("boid数据为空", assertThrows(KDBizException.class,
                () -> HisDeleteService.getInstance().deleteBo(noIds)).getMessage());
        // Once the entity number is also null, the entity message is expected instead, so that
        // check wins when both are missing.
        noIds.setEntityNumber(null);
        assertEquals("实体编码为空", assertThrows(KDBizException.class,
                () -> HisDeleteService.getInstance().deleteBo(noIds)).getMessage());
    }
}
