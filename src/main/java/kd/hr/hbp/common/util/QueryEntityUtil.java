package kd.hr.hbp.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

/**
 * Entity property helpers of the query and report services: display values of enum-like fields
 * (combo, boolean, date and date-time) and conversion of values to a field's data type.
 */
public class QueryEntityUtil {

    private QueryEntityUtil() {
    }

    /**
     * Whether the property's values are shown through a display value: combo, boolean, date and
     * date-time properties. Null is not.
     */
    public static boolean checkEntityEnumProp(DynamicProperty property) {
        return property instanceof ComboProp || property instanceof BooleanProp || property instanceof DateTimeProp;
    }

    /**
     * The display value of a raw value: the caption of a combo item (the value itself when no item
     * matches), yes/no for a boolean, a date as text (date fields "yyyy-MM-dd", date-time fields in
     * the context's user format, in the time zone when one is given). Null stays null; other
     * properties return the value.
     */
    public static Object getEntityProp(DynamicProperty property, Object value, TimeZone timeZone, HRComplexObjContext context) {
        if (value == null) {
            return null;
        }
        if (property instanceof ComboProp) {
            String text = value.toString();
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                if (text.equals(item.getValue())) {
                    return item.getName() == null ? text : item.getName().getLocaleValue();
                }
            }
            return text;
        }
        if (property instanceof BooleanProp) {
            return isTrue(value) ? ResManager.loadKDString("是", "QueryEntityUtil_0", "hrmp-hbp-common")
                    : ResManager.loadKDString("否", "QueryEntityUtil_1", "hrmp-hbp-common");
        }
        if (property instanceof DateTimeProp) {
            if (!(value instanceof Date)) {
                return value.toString();
            }
            String format = property instanceof DateProp ? HRDateTimeUtils.YYYY_MM_DD : dateTimeFormat(context);
            return dateFormat(format, timeZone).format((Date) value);
        }
        return value;
    }

    /**
     * The value as the Java type of the data type: Long, Integer, BigDecimal, Boolean, Date (text
     * parsed in the context's user format) or String (dates formatted in that format). Values that
     * do not convert, and null, are returned as they are.
     */
    public static Object convertDataValueType(DataTypeEnum dataType, Object value, TimeZone timeZone, HRComplexObjContext context) {
        if (value == null || dataType == null) {
            return value;
        }
        try {
            switch (dataType) {
                case LONG:
                    return value instanceof Long ? value : new BigDecimal(value.toString().trim()).longValue();
                case INTEGER:
                    return value instanceof Integer ? value : new BigDecimal(value.toString().trim()).intValue();
                case BIGDECIMAL:
                    return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
                case BOOLEAN:
                    return isTrue(value);
                case DATETIME:
                    return value instanceof Date ? value : dateFormat(dateTimeFormat(context), timeZone).parse(value.toString());
                default:
                    return value instanceof Date ? dateFormat(dateTimeFormat(context), timeZone).format((Date) value) : value.toString();
            }
        } catch (NumberFormatException | ParseException e) {
            return value;
        }
    }

    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static String dateTimeFormat(HRComplexObjContext context) {
        if (context != null && HRStringUtils.isNotEmpty(context.getCurrentUserDateTimeFormat())) {
            return context.getCurrentUserDateTimeFormat();
        }
        return HRDateTimeUtils.YYYY_MM_DD_HH_MM_SS;
    }

    private static SimpleDateFormat dateFormat(String format, TimeZone timeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        if (timeZone != null) {
            dateFormat.setTimeZone(timeZone);
        }
        return dateFormat;
    }

    /**
     * The join alias a field of the query entity belongs to (its first segment), or "" for a field
     * of the main entity.
     */
    public static String getFieldEntityAlias(String field, QueryEntityType queryEntityType) {
        String first = field.split("\\.")[0];
        for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
            if (joinEntity.getAlias().equalsIgnoreCase(first)) {
                return joinEntity.getAlias();
            }
        }
        return "";
    }

    /**
     * The entity number behind an alias of the query entity: a join alias gives the joined entity,
     * the main entity's alias or number gives the main entity; otherwise null.
     */
    public static String getEntityNameByAlias(String alias, QueryEntityType queryEntityType) {
        for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
            if (joinEntity.getAlias().equalsIgnoreCase(alias)) {
                return joinEntity.getEntityName();
            }
        }
        if (alias != null && (alias.equalsIgnoreCase(queryEntityType.getEditEntityAliasName())
                || alias.equalsIgnoreCase(queryEntityType.getEntityName()))) {
            return queryEntityType.getEntityName();
        }
        return null;
    }

    /**
     * The property a dotted path of the entity ends on, walking through base data, multi-select
     * base data and entries ("org.name", "entry.qty"); null when a segment is missing.
     */
    public static IDataEntityProperty getSimpleProperty(MainEntityType entityType, String field) {
        DynamicObjectType type = entityType;
        DynamicProperty property = null;
        for (String segment : field.split("\\.")) {
            if (type == null) {
                return null;
            }
            property = type.getProperty(segment);
            if (property == null) {
                return null;
            }
            if (property instanceof DynamicComplexProperty) {
                type = ((DynamicComplexProperty) property).getComplexType();
            } else if (property instanceof kd.bos.entity.property.MulBasedataProp) {
                type = ((kd.bos.entity.property.MulBasedataProp) property).getComplexType();
            } else if (property instanceof DynamicCollectionProperty) {
                type = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            } else {
                type = null;
            }
        }
        return property;
    }
}
