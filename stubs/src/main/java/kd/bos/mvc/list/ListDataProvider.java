// Stand-in for the platform: the data source of a list page (entity, filters, order and columns set by the page).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;

/**
 * The page sets what to list; getData/getBillDataCount/getRealCount are what a provider answers.
 * This base answers nothing; providers override them.
 */
public class ListDataProvider {

    private MainEntityType entityType;
    private QFilter[] qFilters = new QFilter[0];
    private String orderByExpr;
    private DynamicObjectType returnEntityType;
    private List<ListField> listFields = new ArrayList<>();
    private final QueryResult queryResult = new QueryResult();

    public DynamicObjectCollection getData(int start, int limit) {
        return new DynamicObjectCollection(returnEntityType, null);
    }

    public int getBillDataCount() {
        return 0;
    }

    public int getRealCount() {
        return 0;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public QFilter[] getQFilters() {
        return qFilters;
    }

    public void setQFilters(QFilter[] qFilters) {
        this.qFilters = qFilters == null ? new QFilter[0] : qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }

    public void setReturnEntityType(DynamicObjectType returnEntityType) {
        this.returnEntityType = returnEntityType;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    /** The rows of the last query of the page. */
    public static class QueryResult {

        private DynamicObjectCollection collection;

        public DynamicObjectCollection getCollection() {
            return collection;
        }

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }
    }
}
