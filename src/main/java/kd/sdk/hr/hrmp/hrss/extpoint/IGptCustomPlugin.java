/*
 * Extension interface whose implementations turn an SQL string and chat history into a QFilter.
 */
package kd.sdk.hr.hrmp.hrss.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface IGptCustomPlugin {
    public QFilter getGptSQLResult(String sql, List<Map<String, String>> chatHistory);
}
