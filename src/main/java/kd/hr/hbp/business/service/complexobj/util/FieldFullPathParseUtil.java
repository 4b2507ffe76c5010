package kd.hr.hbp.business.service.complexobj.util;

import java.util.Map;

/**
 * Reads field paths of the form {@code [entityAlias.]field[.sub...]}.
 */
public class FieldFullPathParseUtil {

    private FieldFullPathParseUtil() {
    }

    /**
     * The field path prefixed with its entity alias, unless it already starts with it or the
     * alias is empty.
     */
    public static String getFullFieldName(String fieldEntityAlias, String alias) {
        if (fieldEntityAlias == null || fieldEntityAlias.isEmpty() || alias.startsWith(fieldEntityAlias + ".")) {
            return alias;
        }
        return fieldEntityAlias + "." + alias;
    }

    /**
     * The number of the related entity whose alias is the first segment of the expression
     * (relEntityMap: alias to entity number), or "" for a field of the main entity.
     */
    public static String getFieldEntityNumber(Map<String, String> relEntityMap, String expr) {
        if (relEntityMap == null || expr == null) {
            return "";
        }
        int dot = expr.indexOf('.');
        if (dot < 0) {
            return "";
        }
        String entityNumber = relEntityMap.get(expr.substring(0, dot));
        return entityNumber == null ? "" : entityNumber;
    }
}
