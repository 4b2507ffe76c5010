/*
 * Resolves the function object that computes a plugin field in a complex-object query, in an AlgoX
 * flavour and an Algo flavour. Each method reads the field's plugin configuration and takes one of
 * two routes. A microservice field is resolved by a remote business-service call. Otherwise the
 * configured service path is loaded as a class, instantiated and called by reflection. Both routes
 * call a method named by the matching constant with the same context, row meta and field-info
 * arguments, and any resolution failure becomes a KDBizException naming the field alias.
 */
package kd.hr.hbp.business.service.complexobj.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Locale;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.upgrade.ClassManager;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.labelandreport.PluginFieldCommonBo;

/**
 * 查询插件字段服务
 * <p>
 * 通过微服务调用或反射调用插件字段配置的服务类，获取插件字段函数接口实现
 * </p>
 */
public class QueryPluginFieldService {

    /**
     * 获取插件字段AlgoX接口实现服务名称
     */
    public static final String GET_PLUGIN_ALGO_X_SERVICE_NAME = "getPluginFieldAlgoXFunction";

    /**
     * 获取插件字段Algo接口实现服务名称
     */
    public static final String GET_PLUGIN_ALGO_SERVICE_NAME = "getPluginFieldAlgoFunction";

    /**
     * 获取AlgoX插件字段函数接口实现
     */
    public static PluginAlgoXFunction getPluginFieldAlgoXFunction(HRComplexObjContext context, RowMeta oldRowMeta,
        HRComplexObjFieldInfo pluginFieldInfo) {
        // A field without plugin configuration cannot be resolved by either route, so it fails
        // here before any lookup; the alias fills the {0} placeholder.
        PluginFieldCommonBo pluginField = pluginFieldInfo.getPluginField();
        if (pluginField == null) {
            throw new KDBizException(
                MessageFormat.format(
                    ResManager.loadKDString("获取插件字段对象为空_alias={0}。", "QueryPluginFieldService_0", "hrmp-hbp-business",
                        new Object[0]),
                    pluginFieldInfo.getAlias()));
        }
        // isMService picks the route: a remote call addressed by cloud, app and service path, or
        // local loading that treats the same service path as a class name.
        if (pluginField.isMService()) {
            // Cloud is lowercased with Locale.ROOT so the identifier does not change under locale
            // rules such as Turkish dotless i; the result is cast to PluginAlgoXFunction.
            return (PluginAlgoXFunction)HRMServiceHelper.invokeBizService(pluginField.getCloud().toLowerCase(Locale.ROOT)
                ,
                pluginField.getApp(), pluginField.getServicePath(), GET_PLUGIN_ALGO_X_SERVICE_NAME, context, oldRowMeta,
                pluginFieldInfo);
        }
        try {
            Class<?> clazz = ClassManager.forName(pluginField.getServicePath());
            // getMethod finds only public methods whose parameter types exactly match these three
            // classes; a same-named method with other parameters raises NoSuchMethodException.
            Method getPluginFieldAlgoXFunctionMethod =
                clazz.getMethod(GET_PLUGIN_ALGO_X_SERVICE_NAME, HRComplexObjContext.class, RowMeta.class,
                    HRComplexObjFieldInfo.class);
            // A new instance is built through the no-arg constructor on every call, so no instance
            // state carries between calls; a returned object of another type raises
            // ClassCastException, which neither catch handles.
            return (PluginAlgoXFunction)getPluginFieldAlgoXFunctionMethod.invoke(clazz.newInstance(), context,
                oldRowMeta, pluginFieldInfo);
        } catch (NoSuchMethodException e) {
            throw new KDBizException(MessageFormat.format(
                ResManager.loadKDString("找不到获取AlgoX插件字段函数接口实现方法_字段alias={0}。", "QueryPluginFieldService_1",
                    "hrmp-hbp-business", new Object[0]),
                pluginFieldInfo.getAlias()));
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
            // Covers a constructor that cannot be used and an exception thrown inside the plugin
            // method; the new exception carries only the alias message.
            throw new KDBizException(MessageFormat.format(
                ResManager.loadKDString("获取AlgoX插件字段函数接口实现方法失败，字段alias={0}。", "QueryPluginFieldService_2",
                    "hrmp-hbp-business", new Object[0]),
                pluginFieldInfo.getAlias()));
        }
    }

    /**
     * 获取Algo插件字段函数接口实现
     */
    public static PluginAlgoFunction getPluginFieldAlgoFunction(HRComplexObjContext context, RowMeta oldRowMeta,
        HRComplexObjFieldInfo pluginFieldInfo) {
        PluginFieldCommonBo pluginField = pluginFieldInfo.getPluginField();
        if (pluginField == null) {
            throw new KDBizException(
                MessageFormat.format(
                    ResManager.loadKDString("获取插件字段对象为空_alias={0}。", "QueryPluginFieldService_0", "hrmp-hbp-business",
                        new Object[0]),
                    pluginFieldInfo.getAlias()));
        }
        // Same routing as the AlgoX method, but both routes use the Algo service name and cast to
        // PluginAlgoFunction.
        if (pluginField.isMService()) {
            return (PluginAlgoFunction)HRMServiceHelper.invokeBizService(pluginField.getCloud().toLowerCase(Locale.ROOT), pluginField.getApp(),
                pluginField.getServicePath(), GET_PLUGIN_ALGO_SERVICE_NAME, context, oldRowMeta, pluginFieldInfo);
        }
        try {
            Class<?> clazz = ClassManager.forName(pluginField.getServicePath());
            Method getPluginFieldAlgoFunctionMethod = clazz.getMethod(GET_PLUGIN_ALGO_SERVICE_NAME,
                HRComplexObjContext.class, RowMeta.class, HRComplexObjFieldInfo.class);
            return (PluginAlgoFunction)getPluginFieldAlgoFunctionMethod.invoke(clazz.newInstance(), context,
                oldRowMeta, pluginFieldInfo);
        } catch (NoSuchMethodException e) {
            // Keys _3 and _4 differ from the AlgoX keys so the message shows which lookup failed,
            // while key _0 for the null case is shared.
            throw new KDBizException(MessageFormat.format(
                ResManager.loadKDString("找不到获取Algo插件字段函数接口实现方法_字段alias={0}。", "QueryPluginFieldService_3",
                    "hrmp-hbp-business", new Object[0]),
                pluginFieldInfo.getAlias()));
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
            throw new KDBizException(MessageFormat.format(
                ResManager.loadKDString("获取Algo插件字段函数接口实现方法失败，字段alias为{0}。", "QueryPluginFieldService_4",
                    "hrmp-hbp-business", new Object[0]),
                pluginFieldInfo.getAlias()));
        }
    }

}
