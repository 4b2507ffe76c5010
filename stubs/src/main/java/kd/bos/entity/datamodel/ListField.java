// Stand-in for the platform: a column of a list page, named by its field path.
package kd.bos.entity.datamodel;

public class ListField {

    private final String fieldName;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
