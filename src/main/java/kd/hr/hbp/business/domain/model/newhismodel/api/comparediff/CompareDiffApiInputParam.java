package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import java.io.Serializable;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A duplicate check request: objects of one entity, the key field that picks their stored rows
 * (the entity's default key when null) and the fields left out of the comparison.
 */
public class CompareDiffApiInputParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private String keyField;

    private Set<String> ignoreFields;

    private DynamicObject[] dynamicObjects;

    private boolean stringNullEqualsEmpty;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getKeyField() {
        return keyField;
    }

    public void setKeyField(String keyField) {
        this.keyField = keyField;
    }

    public Set<String> getIgnoreFields() {
        return ignoreFields;
    }

    public void setIgnoreFields(Set<String> ignoreFields) {
        this.ignoreFields = ignoreFields;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public boolean isStringNullEqualsEmpty() {
        return stringNullEqualsEmpty;
    }

    public void setStringNullEqualsEmpty(boolean stringNullEqualsEmpty) {
        this.stringNullEqualsEmpty = stringNullEqualsEmpty;
    }
}
