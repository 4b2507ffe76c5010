/*
 * Checks the read queries of HisLineTimeDao on objects saved through HisVersionChangeService with
 * the HisRestTestData helpers. The tests cover finding and listing draft versions, and the enable
 * flags and system-preset flag of current rows. They also cover the set of init statuses together
 * with an object's first effective date. The unknown boid 42 covers the empty result of each
 * query.
 */
package kd.hr.hbp.business.domain.repository;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.ENTITY;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.day;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcNoInitResult;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionChangeService;

class HisLineTimeDaoTest {

    private final HisLineTimeDao dao = HisLineTimeDao.getInstance();

    @BeforeEach
    void setUp() {
        HisRestTestData.reset();
    }

    @Test
    void draftsOfAnObject() {
        long withDraft = HisRestTestData.saveNew("JOB-1", "clerk", day(-10));
        long withoutDraft = HisRestTestData.saveNew("JOB-2", "clerk", day(-10));
        DynamicObject draft = HisRestTestData.row("JOB-1", "draft", day(-5));
        // A row carrying an existing boid and saved with setEffImmediately(false) is kept as a
        // draft instead of becoming an effective version.
        draft.set("boid", withDraft);
        HisVersionParamBo paramBo = HisRestTestData.param(draft);
        paramBo.setEffImmediately(false);
        HisVersionChangeService.getInstance().hisVersionChange(paramBo);

        assertTrue(dao.hasTempVersion(ENTITY, withDraft));
        assertFalse(dao.hasTempVersion(ENTITY, withoutDraft));
        assertFalse(dao.hasTempVersion(ENTITY, 42L));
        DynamicObjectCollection drafts = dao.queryAllTempVersions(ENTITY, withDraft);
        assertEquals(1, drafts.size());
        assertEquals("JOB-1", drafts.get(0).getString("number"));
        assertEquals(0, dao.queryAllTempVersions(ENTITY, withoutDraft).size());
    }

    @Test
    void enablesAndSystemPresetOfCurrentRows() {
        long enabled = HisRestTestData.saveNew("JOB-1", "clerk", day(-10));
        long disabled = HisRestTestData.saveNew("JOB-2", "clerk", day(-10));
        // The current row's id equals its boid, so loading by id finds it.
        DynamicObject current = stored(ENTITY, new QFilter("id", "=", disabled))[0];
        current.set("enable", "0");
        current.set("issyspreset", true);
        SaveServiceHelper.save(new DynamicObject[] {current});

        // Boid 42 has no row and is left out of the map rather than mapped to null.
        assertEquals(Map.of(enabled, "1", disabled, "0"), dao.queryEnables(ENTITY, Set.of(enabled, disabled, 42L)));
        assertEquals(Boolean.FALSE, dao.queryCurrentDataIsSysPreset(ENTITY, enabled));
        assertEquals(Boolean.TRUE, dao.queryCurrentDataIsSysPreset(ENTITY, disabled));
        // Null, not FALSE, marks an object that has no current row.
        assertNull(dao.queryCurrentDataIsSysPreset(ENTITY, 42L));
    }

    @Test
    void initStatusOfVersionsWithTheFirstStartOfTheCurrentRow() {
        long boId = HisRestTestData.saveNew("JOB-1", "clerk", day(-10));
        HisRestTestData.saveVersion(boId, "JOB-1", "manager", day(-5));
        // The non-current row is the first version; setting its initstatus to "1" while the
        // current row keeps "0" gives two statuses.
        DynamicObject first = stored(ENTITY, new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", "0"))[0];
        first.set("initstatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {first});

        HisVersionCalcNoInitResult result = dao.getNotInitStatus(ENTITY, boId);

        assertEquals(Set.of("0", "1"), result.getSetResult());
        // The first effective date is the bsed of the first version, ten days ago.
        assertEquals(day(-10), result.getFirstEffDate());
        assertNull(dao.getNotInitStatus(ENTITY, 42L));
    }
}
