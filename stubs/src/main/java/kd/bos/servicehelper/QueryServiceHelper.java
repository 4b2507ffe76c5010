// Stand-in for the platform: flat queries on the in-memory entity store (rows of the selected fields).
package kd.bos.servicehelper;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DataSetDataType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    /** Rows of the selected fields ("path" or "path as name"), ordered, at most top (-1: all). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        return ORM.create().query(entityName, selectFields, filters, orderBys, top);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORM.create().query(entityName, "id", filters, null, 1).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** The rows of {@link #query} as a DataSet; a column's type follows its field. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys, top);
        int n = rows.getDynamicObjectType().getProperties().size();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < n; i++) {
            IDataEntityProperty p = rows.getDynamicObjectType().getProperties().get(i);
            names[i] = p.getName();
            types[i] = DataSetDataType.getDataType(p.getPropertyType());
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
        for (DynamicObject row : rows) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = row.get(names[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }
}
