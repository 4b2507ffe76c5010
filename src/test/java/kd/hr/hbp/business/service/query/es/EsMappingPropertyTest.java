/*
 * Checks the ES mapping model. The language-aware constructor gives a STRING type and caps the
 * size, and the enum lookups map descriptions to constants, returning null for an unknown
 * tokenizer.
 */
package kd.hr.hbp.business.service.query.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import kd.bos.lang.Lang;
import org.junit.jupiter.api.Test;

class EsMappingPropertyTest {

    @Test
    void mappingModelKeepsTypesAndCapsTheSize() {
        EsMappingProperty text = new EsMappingProperty("name", Lang.zh_CN, true).setSize(40000);
        assertEquals(EsDataType.STRING, text.getDataType());
        // The requested 40000 is capped at 32766.
        assertEquals(32766, text.getPropertySize());
        EsMappingProperty keyword = new EsMappingProperty("code", EsDataType.KEYWORD, EsTokenizerType.IKSMART);
        assertEquals("ik_smart", keyword.getTokenizerType().toString());
        assertFalse(keyword.isWithPinyin());
        // The type name String maps to TEXT, unlike the STRING type that the constructor above
        // chose.
        assertEquals(EsDataType.TEXT, EsDataType.getTypeOf("String"));
        assertEquals(EsDataType.KEYWORD, EsDataType.getValueByDes("keyword"));
        assertEquals(EsTokenizerType.IKMAXWORD, EsTokenizerType.getValueOf("ik_max_word"));
        assertNull(EsTokenizerType.getValueOf("none"));
    }
}
