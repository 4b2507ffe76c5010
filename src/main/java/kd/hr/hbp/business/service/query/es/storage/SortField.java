package kd.hr.hbp.business.service.query.es.storage;

/**
 * Named in the ES storage signatures: one sort key of a search, a field and its direction.
 */
public class SortField {

    private final String fieldName;

    private final boolean desc;

    public SortField(String fieldName, boolean desc) {
        this.fieldName = fieldName;
        this.desc = desc;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isDesc() {
        return desc;
    }
}
