/*
 * Checks the service's long-parsing rule. Numeric text and integral numbers become longs, and
 * empty text, a missing map key or a null list element becomes 0. Any other value raises a
 * KDBizException, whether it is parsed alone, read from a map key or taken from a list.
 */
package kd.hr.hbp.business.application.impl.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.exception.KDBizException;
import org.junit.jupiter.api.Test;

class HRLongValueParseServiceTest {

    private final HRLongValueParseService service = HRLongValueParseService.getInstance();

    @Test
    void parsesTextAndNumbersAndRefusesOthers() {
        assertEquals(12L, service.parseLong("12"));
        assertEquals(7L, service.parseLong(7));
        assertEquals(0L, service.parseLong(""));
        assertThrows(KDBizException.class, () -> service.parseLong("x"));
        // A double is refused even though 3.0 has no fraction.
        assertThrows(KDBizException.class, () -> service.parseLong(3.0d));
    }

    @Test
    void mapsAndListsGoThroughTheSameRule() {
        assertEquals(5L, service.getLongValueFromMap(Collections.singletonMap("id", "5"), "id"));
        assertEquals(0L, service.getLongValueFromMap(Collections.singletonMap("id", "5"), "other"));
        assertEquals(Arrays.asList(1L, 0L), service.parseLongForList(Arrays.asList("1", null)));
        // One unparsable element fails the whole list call rather than being skipped or set to 0.
        assertThrows(KDBizException.class, () -> service.parseLongForList(Arrays.asList("1", "y")));
    }
}
