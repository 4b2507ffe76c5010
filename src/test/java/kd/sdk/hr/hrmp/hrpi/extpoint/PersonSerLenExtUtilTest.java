/*
 * Tests that PersonSerLenExtUtil passes a PersonSerLenDto to every plug-in registered under
 * IPersonSerLenExtService.EXT_CODE for each of its three hooks. It also checks that the DTO is
 * left untouched when no plug-in is registered. FixedValuePlugin adds its fixed number per
 * employee to the hook's field in the result map and sets enableExt. Two plug-ins of 2.5 and 1.0
 * therefore prove that both ran when the field sums to 3.5. Registration happens inside the first
 * test and every plug-in is unregistered after each test, so the second test sees none.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.plugin.ExtPluginRegistry;
import kd.sdk.hr.hrmp.hrpi.extpoint.dto.PersonSerLenDto;

class PersonSerLenExtUtilTest {

    /** A plug-in that writes a fixed value of its hook's field for every employee of the DTO. */
    private static class FixedValuePlugin implements IPersonSerLenExtService {
        private final double value;

        FixedValuePlugin(double value) {
            this.value = value;
        }

        private void fill(PersonSerLenDto dto, String field) {
            for (Long employeeId : dto.getEmployeeIds()) {
                // Creates the employee's row on first use. Merging with Double::sum adds to a
                // value an earlier plug-in wrote, so 2.5 then 1.0 gives 3.5 instead of the last
                // writer winning.
                dto.getResultMap().computeIfAbsent(employeeId, k -> new HashMap<>()).merge(field, value, Double::sum);
            }
            // Flags that an extension supplied values. The second test checks that the flag stays
            // false when no plug-in runs.
            dto.setEnableExt(true);
        }

        @Override
        public void empSocialWorkAgeCal(PersonSerLenDto dto) {
            fill(dto, "socialworkage");
        }

        @Override
        public void empCompanyWorkAgeCal(PersonSerLenDto dto) {
            fill(dto, "companyworkage");
        }

        @Override
        public void empComSerCountCal(PersonSerLenDto dto) {
            fill(dto, "comsercount");
        }
    }

    /**
     * The same two instances are registered and later unregistered, so unregister receives exactly
     * the objects that register was given.
     */
    private final List<IPersonSerLenExtService> registered = Arrays.asList(new FixedValuePlugin(2.5), new FixedValuePlugin(1.0));

    @AfterEach
    void tearDown() {
        registered.forEach(plugin -> ExtPluginRegistry.unregister(IPersonSerLenExtService.EXT_CODE, plugin));
    }

    private static PersonSerLenDto dto() {
        // Employees 7 and 8 give each plug-in two rows to fill. A fresh DTO per test keeps sums
        // from one test out of another.
        return new PersonSerLenDto(Arrays.asList(7L, 8L), null, null, BigDecimal.ONE, new HashMap<>());
    }

    @Test
    void everyRegisteredPluginRunsItsHookAndFillsTheDto() {
        registered.forEach(plugin -> ExtPluginRegistry.register(IPersonSerLenExtService.EXT_CODE, plugin));
        PersonSerLenDto dto = dto();

        PersonSerLenExtUtil.empCompanyWorkAgeCal(dto);
        PersonSerLenExtUtil.empSocialWorkAgeCal(dto);
        PersonSerLenExtUtil.empComSerCountCal(dto);

        assertTrue(dto.isEnableExt());
        Map<String, Double> row = dto.getResultMap().get(8L);
        // 2.5 from the first plug-in plus 1.0 from the second; either plug-in alone would leave
        // 2.5 or 1.0.
        assertEquals(3.5, row.get("companyworkage"));
        assertEquals(3.5, row.get("socialworkage"));
        assertEquals(3.5, row.get("comsercount"));
    }

    @Test
    void withoutPluginsNothingRuns() {
        PersonSerLenDto dto = dto();

        PersonSerLenExtUtil.empCompanyWorkAgeCal(dto);

        assertFalse(dto.isEnableExt());
        assertTrue(dto.getResultMap().isEmpty());
    }
}
