package kd.hr.hbp.business.service.query.ksql;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

/**
 * The locale placeholder "#{flocalid}" of the KSQL text: each one becomes a "?" parameter bound to
 * the current language.
 */
public class KsqlMultiLangUtil {
    private static final String LOCAL_PLACEHOLDER = "#{flocalid}";

    private KsqlMultiLangUtil() {
    }

    /**
     * One parameter, the current language (zh_CN when none is set), for each placeholder.
     */
    public static Object[] getSQLParams(String sql) {
        List<Object> params = new ArrayList<>();
        Lang lang = RequestContext.get() == null ? null : RequestContext.get().getLang();
        String locale = lang == null ? Lang.zh_CN.name() : lang.name();
        int idx = sql.indexOf(LOCAL_PLACEHOLDER);
        while (idx >= 0) {
            params.add(locale);
            idx = sql.indexOf(LOCAL_PLACEHOLDER, idx + LOCAL_PLACEHOLDER.length());
        }
        return params.toArray();
    }

    public static String localTransPlaceholder(String sql) {
        return sql.replace(LOCAL_PLACEHOLDER, "?");
    }
}
