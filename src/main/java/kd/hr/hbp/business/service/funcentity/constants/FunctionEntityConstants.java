/*
 * Shared string constants for the function-entity service. They cover the names of the entities it
 * reads, the default aliases for returned row fields, and the entity field paths. The
 * `FIELD_BIZ_APP_*` paths are built by appending a dotted suffix to `FIELD_BIZ_APP_ID`, so
 * `FIELD_BIZ_APP_ID_NAME` is "bizappid.name" and `FIELD_BIZ_APP_ID_INDUSTRY_NAME` is
 * "bizappid.industry.name". The separator "__" joins a dynamic entity id and an app id into one
 * string.
 */
package kd.hr.hbp.business.service.funcentity.constants;

/**
 * The `DEFAULT_*_ALIAS` values seed the alias fields of `FunctionEntityRowMeta`. Its
 * `EntityFieldProperty` annotations repeat some `FIELD_*` paths ("bizappid", "bizappid.name",
 * "number", "name") as literals rather than references. If one of these paths changes here, the
 * matching annotation must change too, or lookups by that path stop matching.
 */
public interface FunctionEntityConstants {

    /** 算法id前缀. */
    public static final String ALGO_PREFIX = "FunctionEntityService_";

    /** 编码实体表（BOS业务对象）. */
    public static final String ENTITY_BOS_ENTITY_OBJ = "bos_entityobject";

    /** 轻应用业务对象表（BOS） . */
    public static final String ENTITY_PERM_BIZ_OBJ_APP = "perm_bizobjapp";

    /** 自定义表禁用启用表. */
    public static final String ENTITY_HRCS_ENTITY_FORBID = "hrcs_entityforbid";

    /** BOS基础行业表（BOS） . */
    public static final String ENTITY_BOS_DEV_INDUSTRY = "bos_devp_industry";

    // region 返回字段定义
    /** 默认的返回字段别名，云id. */
    public static final String DEFAULT_CLOUD_ID_ALIAS = "cloud_id";
    /** 默认的返回字段别名，云名称. */
    public static final String DEFAULT_CLOUD_NAME_ALIAS = "cloud_name";
    /** 默认的返回字段别名，云排序字段. */
    public static final String DEFAULT_CLOUD_INDEX_ALIAS = "cloud_index";

    /** 默认的返回字段别名，轻应用id. */
    public static final String DEFAULT_APP_ID_ALIAS = "app_id";
    /** 默认的返回字段别名，轻应用中文名称. */
    public static final String DEFAULT_APP_NAME_ALIAS = "app_name";
    /** 默认的返回字段别名，行业中文名称. */
    public static final String DEFAULT_APP_INDUSTRY_NAME_ALIAS = "app_industry_name";

    /** 默认的返回字段别名，动态表id. */
    public static final String DEFAULT_ENTITY_ID_ALIAS = "entity_id";
    /** 默认的返回字段别名，动态表编码. */
    public static final String DEFAULT_ENTITY_NUMBER_ALIAS = "entity_number";
    /** 默认的返回字段别名，动态表中文名称. */
    public static final String DEFAULT_ENTITY_NAME_ALIAS = "entity_name";

    /** 实体字段名称，id. */
    public static final String FIELD_ID = "id";
    /** 实体字段名称，number. */
    public static final String FIELD_NUMBER = "number";
    /** 实体字段名称，name. */
    public static final String FIELD_NAME = "name";
    /** 实体字段名称，轻应用id. */
    public static final String FIELD_BIZ_APP_ID = "bizappid";
    /** 实体字段名称，轻应用id关联的元数据类型id. */
    public static final String FIELD_BIZ_APP_MASTER_ID = FIELD_BIZ_APP_ID + ".masterid";
    /** 实体字段名称，轻应用名称. */
    public static final String FIELD_BIZ_APP_ID_NAME = FIELD_BIZ_APP_ID + ".name";
    /** 实体字段名称，轻应用关联的行业名称. */
    public static final String FIELD_BIZ_APP_ID_INDUSTRY_NAME = FIELD_BIZ_APP_ID + ".industry.name";
    // endregion

    /** 数据插件，动态表ID与轻应用id的拼接字符. */
    public static final String PLUGIN_DY_ENTITY_ID_AND_APP_ID_SPLIT = "__";

    /** F7字段，开启动态表F7返回轻应用id与动态表id的拼接字符，参数KEY. */
    public static final String IS_F7_RETURN_ID_INCLUDE_APP_ID_KEY =
        "IS_F7_RETURN_ID_INCLUDE_APP_ID_KEY";

    /** 列表，配置列表标题，参数KEY */
    public static final String LIST_CUSTOM_TITLE_KEY = "LIST_CUSTOM_TITLE_KEY";
}
