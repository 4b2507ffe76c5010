/*
 * Tests HrCommonCompareDiffService on two stored objects, JOB-1 and JOB-2, both with duty "clerk".
 * isDiff compares the chosen fields of two rows. The assertions show one flag that ignores letter
 * case and one that treats null and an empty string as equal. isNewData and isNewDataBatch return
 * a failed response listing inputs that equal a stored row, and a successful response with no data
 * when there are none. A bad key field or a null parameter throws KDBizException with a fixed
 * message.
 */
package kd.hr.hbp.business.domain.service.impl.comparediff;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.ENTITY;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.day;
import static kd.hr.hbp.business.domain.repository.HisRestTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiBatchInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam;
import kd.hr.hbp.business.domain.repository.HisRestTestData;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;

class HrCommonCompareDiffServiceTest {

    private final HrCommonCompareDiffService service = HrCommonCompareDiffService.getInstance();

    private long job1;

    private long job2;

    @BeforeEach
    void setUp() {
        HisRestTestData.reset();
        job1 = HisRestTestData.saveNew("JOB-1", "clerk", day(-10));
        job2 = HisRestTestData.saveNew("JOB-2", "clerk", day(-10));
    }

    private static DynamicObject current(long boId) {
        // A current row's id equals its boid.
        return stored(ENTITY, new QFilter("id", "=", boId))[0];
    }

    private static CompareDiffApiInputParam param(String keyField, DynamicObject... objects) {
        CompareDiffApiInputParam param = new CompareDiffApiInputParam();
        param.setEntityNumber(ENTITY);
        param.setKeyField(keyField);
        param.setDynamicObjects(objects);
        return param;
    }

    private static List<String> duplicates(HrApiResponse<List<CompareDiffApiOutPutParam>> response) {
        // Sorting makes the check independent of the order of the response data.
        return response.getData().stream().map(out -> out.getDyFromDatabase().getString("number")).sorted()
            .collect(Collectors.toList());
    }

    @Test
    void objectsDifferWhenAComparedFieldDiffers() {
        DynamicObject a = current(job1);
        DynamicObject b = current(job2);
        // The rows share a duty but differ in number.
        assertTrue(service.isDiff(a, b, Set.of("duty", "number"), false, false));
        assertFalse(service.isDiff(a, b, Set.of("duty"), false, false));
        b.set("duty", "CLERK");
        // The third argument makes "CLERK" match "clerk".
        assertFalse(service.isDiff(a, b, Set.of("duty"), true, false));
        a.set("duty", null);
        b.set("duty", "");
        // The last argument decides whether null and an empty string count as equal.
        assertTrue(service.isDiff(a, b, Set.of("duty"), false, false, false));
        assertFalse(service.isDiff(a, b, Set.of("duty"), false, false, true));
    }

    @Test
    void newDataCheckReportsTheInputsEqualToTheirStoredRow() {
        DynamicObject changed = current(job2);
        changed.set("duty", "manager");
        // The changed JOB-2 no longer equals its stored row, and the JOB-9 row has no stored row
        // at all, so only JOB-1 is reported.
        DynamicObject unknown = HisRestTestData.row("JOB-9", "clerk", day(-1));

        HrApiResponse<List<CompareDiffApiOutPutParam>> response = service.isNewData(param(null, current(job1), changed, unknown));

        assertFalse(response.isSuccess());
        assertEquals(EnumResponseCode.FAIL.getCode(), response.getCode());
        assertEquals(List.of("JOB-1"), duplicates(response));

        // Keyed by number, the changed JOB-2 still counts as new, which gives success and null
        // data.
        HrApiResponse<List<CompareDiffApiOutPutParam>> fresh = service.isNewData(param("number", changed));
        assertTrue(fresh.isSuccess());
        assertNull(fresh.getData());
    }

    @Test
    void batchCheckJoinsTheDuplicatesOfEveryRequest() {
        CompareDiffApiBatchInputParam batch = new CompareDiffApiBatchInputParam();
        // Each request has one duplicate, and the batch response holds both.
        batch.setCompareDiffApiInputParamList(List.of(param("number", current(job1)), param("number", current(job2))));

        HrApiResponse<List<CompareDiffApiOutPutParam>> response = service.isNewDataBatch(batch);

        assertFalse(response.isSuccess());
        assertEquals(List.of("JOB-1", "JOB-2"), duplicates(response));
    }

    @Test
    void keyFieldMustBeAFilledPlainField() {
        DynamicObject row = current(job1);
        // The messages must match exactly, including their full-width quotes: an unknown field, a
        // reference field, an empty key value and a null parameter.
        assertEquals("“nokey”字段不存在。",
            assertThrows(KDBizException.class, () -> service.isNewData(param("nokey", row))).getMessage());
        assertEquals("字段 “creator” 不是基本字段类型，无法进行数据比对。",
            assertThrows(KDBizException.class, () -> service.isNewData(param("creator", row))).getMessage());
        row.set("hisversion", null);
        assertEquals("“hisversion”字段值为空，无法进行数据比对。",
            assertThrows(KDBizException.class, () -> service.isNewData(param("hisversion", row))).getMessage());
        assertEquals("参数不能为空", assertThrows(KDBizException.class, () -> service.isNewData(null)).getMessage());
    }
}
