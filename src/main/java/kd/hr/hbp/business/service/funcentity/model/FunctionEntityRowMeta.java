/*
 * Holds the column aliases used for rows that describe dynamic business objects. Each alias starts
 * at a default from `FunctionEntityConstants`, and a setter can replace it with a non-empty value.
 * Five alias fields carry `EntityFieldProperty` naming the entity property paths they stand for.
 * The two reflective methods read those annotations at call time, so they reflect any alias
 * already changed through a setter. One method maps a single property path to its alias, and the
 * other maps every annotated alias back to its paths.
 */
package kd.hr.hbp.business.service.funcentity.model;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.funcentity.annotation.EntityFieldProperty;
import kd.hr.hbp.business.service.funcentity.constants.FunctionEntityConstants;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 动态业务对象的数据报文定义类，记录各返回字段的别名。
 *
 */
public class FunctionEntityRowMeta {

    private static final Log LOGGER = LogFactory.getLog(FunctionEntityRowMeta.class);

    /** 动态业务对象，编码. */
    public static final String ENTITY_NUMBER = "hbp_funcprementity";

    /** 云id. */
    private String cloudIdAlias = FunctionEntityConstants.DEFAULT_CLOUD_ID_ALIAS;

    /** 云名称. */
    private String cloudNameAlias = FunctionEntityConstants.DEFAULT_CLOUD_NAME_ALIAS;

    /** 云排序字段. */
    private String cloudIndexAlias = FunctionEntityConstants.DEFAULT_CLOUD_INDEX_ALIAS;

    /** 轻应用id. */
    @EntityFieldProperty("bizappid")
    private String appIdAlias = FunctionEntityConstants.DEFAULT_APP_ID_ALIAS;

    /** 轻应用中文名称. */
    @EntityFieldProperty("bizappid.name")
    private String appNameAlias = FunctionEntityConstants.DEFAULT_APP_NAME_ALIAS;

    /** 行业中文名称. */
    @EntityFieldProperty("bizappid.industry.name")
    private String appIndustryNameAlias = FunctionEntityConstants.DEFAULT_APP_INDUSTRY_NAME_ALIAS;

    /** 动态表id. */
    private String entityIdAlias = FunctionEntityConstants.DEFAULT_ENTITY_ID_ALIAS;

    /** 动态表编码. */
    @EntityFieldProperty({"number", "id"})
    private String entityNumberAlias = FunctionEntityConstants.DEFAULT_ENTITY_NUMBER_ALIAS;

    /** 动态表中文名称. */
    @EntityFieldProperty("name")
    private String entityNameAlias = FunctionEntityConstants.DEFAULT_ENTITY_NAME_ALIAS;

    /**
     * A new instance holds every default alias until setters replace them.
     */
    public FunctionEntityRowMeta() {
        super();
    }

    public String getCloudIdAlias() {
        return cloudIdAlias;
    }

    /**
     * An empty alias, as judged by HRStringUtils.isNotEmpty, is ignored so the current value
     * stays. Every setter here does the same.
     */
    public void setCloudIdAlias(String cloudIdAlias) {
        if (HRStringUtils.isNotEmpty(cloudIdAlias)) {
            this.cloudIdAlias = cloudIdAlias;
        }
    }

    public String getCloudNameAlias() {
        return cloudNameAlias;
    }

    public void setCloudNameAlias(String cloudNameAlias) {
        if (HRStringUtils.isNotEmpty(cloudNameAlias)) {
            this.cloudNameAlias = cloudNameAlias;
        }
    }

    public String getCloudIndexAlias() {
        return cloudIndexAlias;
    }

    public void setCloudIndexAlias(String cloudIndexAlias) {
        if (HRStringUtils.isNotEmpty(cloudIndexAlias)) {
            this.cloudIndexAlias = cloudIndexAlias;
        }
    }

    public String getAppIdAlias() {
        return appIdAlias;
    }

    public void setAppIdAlias(String appIdAlias) {
        if (HRStringUtils.isNotEmpty(appIdAlias)) {
            this.appIdAlias = appIdAlias;
        }
    }

    public String getAppNameAlias() {
        return appNameAlias;
    }

    public void setAppNameAlias(String appNameAlias) {
        if (HRStringUtils.isNotEmpty(appNameAlias)) {
            this.appNameAlias = appNameAlias;
        }
    }

    public String getAppIndustryNameAlias() {
        return appIndustryNameAlias;
    }

    public void setAppIndustryNameAlias(String appIndustryNameAlias) {
        if (HRStringUtils.isNotEmpty(appIndustryNameAlias)) {
            this.appIndustryNameAlias = appIndustryNameAlias;
        }
    }

    public String getEntityIdAlias() {
        return entityIdAlias;
    }

    public void setEntityIdAlias(String entityIdAlias) {
        if (HRStringUtils.isNotEmpty(entityIdAlias)) {
            this.entityIdAlias = entityIdAlias;
        }
    }

    public String getEntityNumberAlias() {
        return entityNumberAlias;
    }

    public void setEntityNumberAlias(String entityNumberAlias) {
        if (HRStringUtils.isNotEmpty(entityNumberAlias)) {
            this.entityNumberAlias = entityNumberAlias;
        }
    }

    public String getEntityNameAlias() {
        return entityNameAlias;
    }

    public void setEntityNameAlias(String entityNameAlias) {
        if (HRStringUtils.isNotEmpty(entityNameAlias)) {
            this.entityNameAlias = entityNameAlias;
        }
    }

    /**
     * Scans the declared fields and returns the current alias of the first annotated field whose
     * path list contains `propertyName`. With defaults, "bizappid.name" gives "app_name". "id"
     * gives "entity_number", because only `entityNumberAlias` lists "id"; `entityIdAlias` is not
     * annotated.
     */
    public String getEntityFieldPropertyToRowFieldName(String propertyName) {
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            EntityFieldProperty entityFieldProperty = field.getAnnotation(EntityFieldProperty.class);
            if (entityFieldProperty != null) {
                String[] values = entityFieldProperty.value();
                for (String value : values) {
                    // The match is exact and case-sensitive. A null `propertyName` never equals a
                    // path, so the method ends by returning null.
                    if (value.equals(propertyName)) {
                        try {
                            Object fieldName = field.get(this);
                            if (fieldName == null) {
                                return null;
                            }
                            return String.valueOf(fieldName);
                        } catch (IllegalAccessException exception) {
                            LOGGER.error("getEntityFieldPropertyFieldName_error_{}",
                                ExceptionUtils.getStackTrace(exception));
                        }
                    }
                }
            }
        }
        // Reached when no annotated field lists `propertyName`.
        return null;
    }

    /** 获取所有标注了实体字段的别名. key-别名字段名，value-对应的实体属性名 */
    public Map<String, String[]> getFieldNameToEntityFieldPropertyMap() {
        Field[] fields = this.getClass().getDeclaredFields();
        // The map is sized by the total count of declared fields, which is more than the five
        // annotated ones.
        Map<String, String[]> resultMap = Maps.newHashMapWithExpectedSize(fields.length);
        for (Field field : fields) {
            EntityFieldProperty entityFieldProperty = field.getAnnotation(EntityFieldProperty.class);
            if (entityFieldProperty != null) {
                String[] entityFieldNames = entityFieldProperty.value();
                Object fieldName;
                try {
                    fieldName = field.get(this);
                    // Keys are the current aliases. With defaults the map is
                    // "app_id"→["bizappid"], "app_name"→["bizappid.name"],
                    // "app_industry_name"→["bizappid.industry.name"],
                    // "entity_number"→["number","id"] and "entity_name"→["name"]. If setters give
                    // two annotated fields the same alias, whichever field the scan reaches later
                    // overwrites the earlier entry.
                    resultMap.put(String.valueOf(fieldName), entityFieldNames);
                } catch (IllegalAccessException exception) {
                    LOGGER.error("getEntityFieldPropertyFieldName_error_{}",
                        ExceptionUtils.getStackTrace(exception));
                }
            }
        }
        // Fields whose read failed are left out of the map.
        return resultMap;
    }
}
