/*
 * Checks the arithmetic, comparison and parsing helpers of one shared HRDefineFunction. The
 * assertions fix the exact BigDecimal scale of results, the exceptions thrown for int overflow and
 * zero divisors, how null and scale are treated in comparisons, and how string arrays and date
 * text are converted.
 */
package kd.hr.hbp.business.function;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class HRDefineFunctionTest {

    private final HRDefineFunction function = new HRDefineFunction();

    @Test
    void arithmeticKeepsScaleAndRefusesOverflowAndZeroDivisor() throws Exception {
        // Division returns ten decimal places. 2/3 gives 0.6666666667 with the last digit rounded
        // up, and 1/8 keeps its trailing zeros as 0.1250000000, which matters because
        // BigDecimal.equals also compares scale.
        assertEquals(new BigDecimal("0.6666666667"), function.divide(new BigDecimal(2), new BigDecimal(3)));
        assertEquals(new BigDecimal("0.1250000000"), function.divide(1, 8));
        // A divisor of 0.00 counts as zero despite its scale. Overflowing int addition or
        // subtraction throws instead of wrapping to the opposite sign.
        assertThrows(Exception.class, () -> function.divide(new BigDecimal(2), new BigDecimal("0.00")));
        assertThrows(Exception.class, () -> function.divide(2, 0));
        assertThrows(Exception.class, () -> function.plus(Integer.MAX_VALUE, 1));
        assertThrows(Exception.class, () -> function.subtract(Integer.MIN_VALUE, 1));
        // 100000 * 100000 = 10^10 is past the int range, yet multiply returns the exact BigDecimal
        // instead of throwing.
        assertEquals(new BigDecimal("10000000000"), function.multiply(100000, 100000));
        // -2.345 rounded to two places is -2.35, so a half is rounded away from zero for negative
        // values.
        assertEquals(new BigDecimal("-2.35"), function.rounding(new BigDecimal("-2.345"), 2));
    }

    @Test
    void comparisonsTreatNullAndScaleAsWritten() throws Exception {
        // isEqual ignores scale, so 1.0 equals 1.00. Two nulls are equal and not unequal, and a
        // null Integer counts as greater than -1.
        assertTrue(function.isEqual(new BigDecimal("1.0"), new BigDecimal("1.00")));
        assertTrue(function.isEqual((String) null, null));
        assertFalse(function.unEqual((Integer) null, null));
        assertTrue(function.gt((Integer) null, -1));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // With false as the third argument the two times of one day compare equal. The
        // two-argument form tells 08:00 from 17:30.
        assertTrue(function.isEqual(format.parse("2024-03-01 08:00"), format.parse("2024-03-01 17:30"), false));
        assertFalse(function.isEqual(format.parse("2024-03-01 08:00"), format.parse("2024-03-01 17:30")));
    }

    @Test
    void arraysAndDatesParseFromText() throws Exception {
        // getIntArray turns "-5" into 0, not -5. getBooleanArray accepts "TRUE" in upper case but
        // gives false for "yes".
        assertArrayEquals(new Integer[]{12, 0}, function.getIntArray(new String[]{"12", "-5"}));
        assertArrayEquals(new Boolean[]{true, false}, function.getBooleanArray(new String[]{"TRUE", "yes"}));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29"), function.parseDate("2024-02-29"));
        // Text that does not match yyyy-MM-dd, such as "29.02.2024", gives null rather than an
        // exception.
        assertNull(function.parseDate("29.02.2024"));
    }
}
