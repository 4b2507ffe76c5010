/*
 * Loads every field-permission row once, when the class is initialised, and caches a FieldNameInfo
 * per entitynum. getFieldName then serves page keys from that cache, handing back info.copy() for
 * a known key or a new empty FieldNameInfo for an unknown one.
 */
package kd.hr.hbp.business.domain.odc.util;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.odc.repository.ODCFieldPermRepository;
import kd.hr.hbp.common.odc.FieldNameInfo;

public class FieldConfigMap {
    private final static Log LOG              = LogFactory.getLog(FieldConfigMap.class);

    /**
     * LinkedHashMap keeps the load order; if two rows share an entitynum, the later row's value
     * replaces the earlier one.
     */
    private final static Map<String, FieldNameInfo> CONFIG_MAP = new LinkedHashMap<>();

    static {
        // Runs only once, on first use of the class. A null or empty result leaves the map empty,
        // so every later lookup falls back to an empty FieldNameInfo.
        DynamicObject[] dys = ODCFieldPermRepository.getInstance().load(null);
        if (dys != null && dys.length > 0) {
            for (DynamicObject dy : dys) {
                CONFIG_MAP.put(dy.getString("entitynum"), getFieldNameInfo(dy));
            }
        }
    }

    /**
     * 根据单据id获取具体对应配置栏位及别名
     * @param pageKey 详见entitynum对应值
     * @return FieldNameInfo
     */
    public static FieldNameInfo getFieldName(String pageKey) {
        // A null pageKey or an entitynum that was never loaded both yield null here and take the
        // empty-object branch.
        FieldNameInfo info = CONFIG_MAP.get(pageKey);
        if (info == null) {
            return new FieldNameInfo();
        }
        // Returns info.copy() rather than the map entry itself, so callers never receive the
        // cached instance.
        return info.copy();
    }


    /**
     * 根据动态对象构造FieldNameInfo对象
     * @param dy 动态对象
     * @return FieldNameInfo
     */
    private static FieldNameInfo getFieldNameInfo(DynamicObject dy) {
        try {
            Class<FieldNameInfo> cls          = FieldNameInfo.class;
            FieldNameInfo        fieldNameInfo = cls.newInstance();
            Field[]              declaredFields = cls.getDeclaredFields();
            for (Field field : declaredFields) {
                // Each declared field is filled from the row property whose name is the field name
                // in lower case, so a field named fieldName reads property fieldname. Fields with
                // no matching property keep the value set by the no-argument constructor.
                if (dy.containsProperty(field.getName().toLowerCase())) {
                    field.set(fieldNameInfo, dy.get(field.getName().toLowerCase()));
                }
            }
            return fieldNameInfo;
        } catch (Exception e) {
            // Any reflection failure is logged, and an empty FieldNameInfo is cached for that
            // entity instead of aborting class initialisation.
            LOG.error("FieldNameInfo getInstance error", e);
        }
        return new FieldNameInfo();
    }
}
