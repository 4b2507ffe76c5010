package kd.hr.hbp.business.service.query.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The loader of privacy-protected fields. Fields are collected for it only while privacy protection
 * is on; it keeps their values as the query returned them.
 */
public class QueryPrivacyFiledLoader implements QuerySpecialFielder {

    public QueryPrivacyFiledLoader(boolean enable) {
    }

    @Override
    public void reloadSpecialField(DynamicObjectCollection rows, List<QueryFieldInfo> fieldInfos) {
    }
}
