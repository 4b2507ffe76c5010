/*
 * Checks the field mapping of a function-entity row meta once its aliases are set: an empty
 * app-name alias falls back to the default constant, the entity-number alias names the row field
 * for id, and a property with no mapping gives null.
 */
package kd.hr.hbp.business.service.funcentity.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import kd.hr.hbp.business.service.funcentity.constants.FunctionEntityConstants;
import org.junit.jupiter.api.Test;

class FunctionEntityRowMetaTest {

    @Test
    void entityPropertiesMapToTheCurrentAliases() {
        FunctionEntityRowMeta rowMeta = new FunctionEntityRowMeta();
        rowMeta.setAppNameAlias("");
        rowMeta.setEntityNumberAlias("entity_code");
        assertEquals(FunctionEntityConstants.DEFAULT_APP_NAME_ALIAS, rowMeta.getEntityFieldPropertyToRowFieldName("bizappid.name"));
        assertEquals("entity_code", rowMeta.getEntityFieldPropertyToRowFieldName("id"));
        assertNull(rowMeta.getEntityFieldPropertyToRowFieldName("unknown"));
        assertArrayEquals(new String[]{"number", "id"}, rowMeta.getFieldNameToEntityFieldPropertyMap().get("entity_code"));
        // The reverse map has five row fields, and the alias row maps back to both number and id.
        assertEquals(5, rowMeta.getFieldNameToEntityFieldPropertyMap().size());
    }
}
