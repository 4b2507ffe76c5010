/*
 * Checks how QueryPluginFieldService finds the row functions of a plug-in field. With mService
 * off, the servicePath is taken as a class name, and that class's getPluginFieldAlgoXFunction or
 * getPluginFieldAlgoFunction is used. With it on, the service registered under the lower-cased
 * cloud plus app ("hrmp.hbss") and that path is used. In both cases the plug-in receives the
 * context, the row meta and the field. A class without the method, or a field with no plug-in
 * configured, raises a KDBizException whose message contains the field alias.
 */
package kd.hr.hbp.business.service.complexobj.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.labelandreport.PluginFieldCommonBo;
import org.junit.jupiter.api.Test;

class QueryPluginFieldServiceTest {

    /** A plug-in class as an application would write it: its column function doubles column 0. */
    public static class DoublingPlugin {
        /**
         * The service finds the plug-in's functions through these two method names and their
         * (context, rowMeta, fieldInfo) parameters.
         */
        public PluginAlgoXFunction getPluginFieldAlgoXFunction(HRComplexObjContext context, RowMeta rowMeta,
                HRComplexObjFieldInfo fieldInfo) {
            return new PluginAlgoXFunction() {
                @Override
                public RowX map(RowX row) {
                    // Assumes column 0 holds an Integer.
                    row.set(0, (Integer) row.get(0) * 2);
                    return row;
                }

                @Override
                public RowMeta getResultRowMeta() {
                    // Returns the row meta it was given, so tests can check with assertSame that
                    // META reaches the plug-in unchanged.
                    return rowMeta;
                }
            };
        }

        public PluginAlgoFunction getPluginFieldAlgoFunction(HRComplexObjContext context, RowMeta rowMeta,
                HRComplexObjFieldInfo fieldInfo) {
            return new PluginAlgoFunction() {
                @Override
                public Object[] map(Row row) {
                    // Returns the field's alias as the only value, showing which field the service
                    // handed over.
                    return new Object[]{fieldInfo.getAlias()};
                }

                @Override
                public RowMeta getResultRowMeta() {
                    return rowMeta;
                }
            };
        }
    }

    /**
     * A single integer column "n", shared by every test.
     */
    private static final RowMeta META = RowMetaFactory.createRowMeta(new String[]{"n"}, new DataType[]{DataType.IntegerType});

    /**
     * Builds a type "4" field with the alias PLUGIN_FIELD_ALIAS_PREFIX_score. The cloud is
     * upper-case "HRMP", so the service test shows the lookup lower-cases it.
     */
    private static HRComplexObjFieldInfo pluginField(boolean mService, String servicePath) {
        PluginFieldCommonBo plugin = new PluginFieldCommonBo();
        plugin.setMService(mService);
        plugin.setCloud("HRMP");
        plugin.setApp("hbss");
        plugin.setServicePath(servicePath);
        HRComplexObjFieldInfo field = new HRComplexObjFieldInfo();
        field.setAlias("PLUGIN_FIELD_ALIAS_PREFIX_score");
        field.setFieldType("4");
        field.setPluginField(plugin);
        return field;
    }

    @Test
    void findsThePluginFunctionByClassName() {
        PluginAlgoXFunction function = QueryPluginFieldService.getPluginFieldAlgoXFunction(new HRComplexObjContext(), META,
                pluginField(false, DoublingPlugin.class.getName()));
        RowX row = new RowX(1);
        row.set(0, 21);

        // 21 doubled gives 42.
        assertEquals(42, function.map(row).get(0));
        assertSame(META, function.getResultRowMeta());
    }

    @Test
    void findsThePluginFunctionsThroughARegisteredServiceUnderTheLowerCaseCloud() {
        // Registered under lower-case "hrmp.hbss" although the field says "HRMP". The finally
        // block unregisters it so later tests cannot find it.
        DispatchServiceHelper.register("hrmp.hbss", "IScorePluginService", new DoublingPlugin());
        try {
            HRComplexObjFieldInfo field = pluginField(true, "IScorePluginService");
            assertSame(META, QueryPluginFieldService.getPluginFieldAlgoXFunction(new HRComplexObjContext(), META, field)
                    .getResultRowMeta());
            PluginAlgoFunction algoFunction = QueryPluginFieldService.getPluginFieldAlgoFunction(new HRComplexObjContext(),
                    META, field);
            // map(null) is fine here because this function never reads its row.
            assertEquals("PLUGIN_FIELD_ALIAS_PREFIX_score", algoFunction.map(null)[0]);
        } finally {
            DispatchServiceHelper.unregister("hrmp.hbss", "IScorePluginService");
        }
    }

    @Test
    void reportsTheFieldAliasWhenThePluginCannotBeUsed() {
        // String has no plug-in method, so the lookup fails.
        KDBizException noMethod = assertThrows(KDBizException.class, () -> QueryPluginFieldService
                .getPluginFieldAlgoFunction(new HRComplexObjContext(), META, pluginField(false, String.class.getName())));
        assertTrue(noMethod.getMessage().contains("PLUGIN_FIELD_ALIAS_PREFIX_score"));
        HRComplexObjFieldInfo unconfigured = pluginField(false, "x");
        // Removing the plug-in settings from an otherwise valid field also fails, again naming the
        // alias.
        unconfigured.setPluginField(null);
        KDBizException noConfig = assertThrows(KDBizException.class,
                () -> QueryPluginFieldService.getPluginFieldAlgoXFunction(new HRComplexObjContext(), META, unconfigured));
        assertTrue(noConfig.getMessage().contains("PLUGIN_FIELD_ALIAS_PREFIX_score"));
    }
}
