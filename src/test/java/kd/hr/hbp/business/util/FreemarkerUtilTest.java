/*
 * Checks that FreemarkerUtil, built with this test class and the path /template, renders hello.ftl
 * with name=Ann as "Hello Ann!" once trimmed, and throws for a template named missing.ftl.
 */
package kd.hr.hbp.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class FreemarkerUtilTest {

    private final FreemarkerUtil util = new FreemarkerUtil(FreemarkerUtilTest.class, "/template");

    @Test
    void rendersItsModelAndRefusesAnUnknownTemplate() throws Exception {
        assertEquals("Hello Ann!", util.process(Collections.singletonMap("name", "Ann"), "hello.ftl").trim());
        assertThrows(Exception.class, () -> util.process(Collections.emptyMap(), "missing.ftl"));
    }
}
