/*
 * Checks that quickSort orders an array of rows by start date in place and refuses rows that share
 * a start date. The refusal message includes the "JOB-1" value that HisTestData.row gives every
 * row.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.date;
import static kd.hr.hbp.business.domain.service.impl.newhismodel.HisTestData.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

class SortingDynamicObjectEffDateServiceTest {

    @Test
    void sortsRowsByStartDate() {
        DynamicObject march = row("c", date("2022-03-01"), null);
        DynamicObject january = row("a", date("2022-01-01"), null);
        DynamicObject february = row("b", date("2022-02-01"), null);
        // The rows start out in March, January, February order.
        DynamicObject[] rows = {march, january, february};

        SortingDynamicObjectEffDateService.getInstance().quickSort(rows);

        // The same row objects must now sit in the array in January, February, March order.
        assertArrayEquals(new DynamicObject[]{january, february, march}, rows);
    }

    @Test
    void refusesTwoRowsWithTheSameStart() {
        // The first and third rows share a start date even though they are not neighbours, and
        // that is still refused.
        DynamicObject[] rows = {row("a", date("2022-01-01"), null), row("b", date("2022-02-01"), null),
                row("c", date("2022-01-01"), null)};
        KDBizException ex = assertThrows(KDBizException.class,
                () -> SortingDynamicObjectEffDateService.getInstance().quickSort(rows));
        assertEquals("“JOB-1”的多个有效版本生效日期重叠，请修改。", ex.getMessage());
    }
}
