package kd.hr.hbp.common.odc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The ODC field configuration of one entity (which of its fields hold the admin org, the job, the
 * position...) together with the values the caller gives for those fields.
 * The configuration fields are public and non-final: they are filled by reflection from the
 * properties of the same name, lower-cased, of an hrcs_odc_field_perm row.
 */
public class FieldNameInfo {

    public String adminOrgFieldName;

    public String jobFieldName;

    public String jobGradeScmFieldName;

    public String jobLevelScmFieldName;

    public String positionFieldName;

    public String positionTypeFieldName;

    public String stdPositionFieldName;

    private Map<String, Object> fieldValues = new HashMap<>();

    public String getAdminOrgFieldName() {
        return adminOrgFieldName;
    }

    public String getJobFieldName() {
        return jobFieldName;
    }

    public String getJobGradeScmFieldName() {
        return jobGradeScmFieldName;
    }

    public String getJobLevelScmFieldName() {
        return jobLevelScmFieldName;
    }

    public String getPositionFieldName() {
        return positionFieldName;
    }

    public String getPositionTypeFieldName() {
        return positionTypeFieldName;
    }

    public String getStdPositionFieldName() {
        return stdPositionFieldName;
    }

    /**
     * Sets the value the caller holds for a configured field.
     */
    public void setFieldValue(String fieldName, Object value) {
        fieldValues.put(fieldName, value);
    }

    /**
     * The value of a configured field. The position type is returned as given; every other field
     * holds an id: a missing value gives 0L and a base data object gives its id.
     */
    @SuppressWarnings("unchecked")
    public <T> T getFieldValue(String fieldName) {
        Object value = fieldName == null ? null : fieldValues.get(fieldName);
        if (fieldName != null && fieldName.equals(positionTypeFieldName)) {
            return (T) value;
        }
        if (value == null) {
            return (T) Long.valueOf(0L);
        }
        if (value instanceof DynamicObject) {
            return (T) Long.valueOf(((DynamicObject) value).getLong("id"));
        }
        if (value instanceof Number) {
            return (T) Long.valueOf(((Number) value).longValue());
        }
        return (T) Long.valueOf(value.toString());
    }

    public FieldNameInfo copy() {
        FieldNameInfo info = new FieldNameInfo();
        info.adminOrgFieldName = adminOrgFieldName;
        info.jobFieldName = jobFieldName;
        info.jobGradeScmFieldName = jobGradeScmFieldName;
        info.jobLevelScmFieldName = jobLevelScmFieldName;
        info.positionFieldName = positionFieldName;
        info.positionTypeFieldName = positionTypeFieldName;
        info.stdPositionFieldName = stdPositionFieldName;
        info.fieldValues = new HashMap<>(fieldValues);
        return info;
    }
}
