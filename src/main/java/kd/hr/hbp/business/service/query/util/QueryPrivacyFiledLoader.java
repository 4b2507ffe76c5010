package kd.hr.hbp.business.service.query.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Reloads privacy-protected fields in plain text. Fields are collected for it only while privacy
 * protection is on; the values are kept as the query returned them.
 */
public class QueryPrivacyFiledLoader implements QuerySpecialFielder {
    private final boolean enable;

    public QueryPrivacyFiledLoader(boolean enable) {
        this.enable = enable;
    }

    @Override
    public void reloadSpecialField(DynamicObjectCollection rows, List<QueryFieldInfo> fieldInfos) {
        if (!enable || rows == null || fieldInfos == null || fieldInfos.isEmpty()) {
            return;
        }
        // The stand-in stores privacy fields in plain text, so the queried values already are.
    }
}
