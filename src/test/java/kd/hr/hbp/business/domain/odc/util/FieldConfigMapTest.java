/*
 * Checks that FieldConfigMap reads an entity's field names from the configuration that
 * OdcTestData.reset loads. Each getFieldName call returns its own FieldNameInfo, and an unknown
 * entity yields one whose field names are null.
 */
package kd.hr.hbp.business.domain.odc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.domain.odc.OdcTestData;
import kd.hr.hbp.common.odc.FieldNameInfo;

class FieldConfigMapTest {

    @BeforeAll
    static void setUp() {
        OdcTestData.reset();
    }

    @Test
    void fieldNamesOfAnEntityComeFromItsConfigurationAndAnUnknownEntityHasNone() {
        FieldNameInfo info = FieldConfigMap.getFieldName(OdcTestData.ENTITY);
        assertEquals("adminorg", info.getAdminOrgFieldName());
        assertEquals("job", info.getJobFieldName());
        assertEquals("joblevelscm", info.getJobLevelScmFieldName());
        assertEquals("jobgradescm", info.getJobGradeScmFieldName());
        assertEquals("positiontype", info.getPositionTypeFieldName());
        assertEquals("stdposition", info.getStdPositionFieldName());
        info.setFieldValue("job", 51L);
        // The value set on the earlier instance does not show on a new one, where the unset job
        // value reads as 0.
        assertEquals(0L, (long) FieldConfigMap.getFieldName(OdcTestData.ENTITY).getFieldValue("job"));

        FieldNameInfo unknown = FieldConfigMap.getFieldName("hrtest_unknown");
        assertNull(unknown.getAdminOrgFieldName());
        assertNull(unknown.getPositionFieldName());
    }
}
