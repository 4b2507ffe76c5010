/*
 * Deprecated diagnostic helpers that look up a query entity by number and run HRQueryEntityHelper
 * for the first two rows (start 0, limit 2) with no filters or ordering. They return a text
 * rendering of the rows, the word "empty", or "Error : " plus the exception message; exceptions
 * are caught rather than thrown.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;

@Deprecated
public class HRQueryEntityHelperTest {

    @Deprecated
    public static String getQueryDyoColl(String queryEntityNumber, String queryFields) {
        try{
            QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(queryEntityNumber);
            // The seven-argument overload appends primary-key fields, so the printed rows include
            // keys beyond queryFields.
            DynamicObjectCollection queryDyoColl = HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType,queryFields,null,null,true,0,2);
            if(queryDyoColl==null || queryDyoColl.size()==0) {
                return "empty";
            }
            return queryDyoColl.toString();
        }catch(Exception exception) {
            return "Error : "+exception.getMessage();
        }
    }

    @Deprecated
    public static String getQueryDataSet(String queryEntityNumber, String queryFields) {
        DataSet dataset = null;
        try {
            QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntityNumber);
            // The DataSet may be open on the algorithm path, so it is closed in the finally block
            // after all rows are printed.
            dataset = HRQueryEntityHelper.getInstance().getQueryDataSet(queryEntityType, queryFields, null, null, true, 0, 2, null);
            if (dataset == null || dataset.isEmpty()) {
                return "empty";
            }

            StringBuilder sb = new StringBuilder();
            for(Row row : dataset){
                // Each row is followed by a comma, so the result ends with a trailing comma.
                sb.append(row.toString()).append(",");
            }
            return sb.toString();
        } catch(Exception exception) {
            return "Error : "+exception.getMessage();
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
    }
}
