/*
 * Checks BaseDataLoadUtil's fix-ups of query rows, where each row maps field aliases to values.
 * reloadBdProp reads each field's originField property from the basedata object whose id is stored
 * in the row under the field's convertField, and writes defaults when no such object exists.
 * resetBasedataField writes the id into every field sharing that convertField. dataTransfer and
 * dimensionDataTransfer replace raw values with display text. Ids become Long for numeric-keyed
 * basedata but stay text for text-keyed basedata, even when they contain only digits.
 */
package kd.hr.hbp.business.service.complexobj.util;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import org.junit.jupiter.api.Test;

class BaseDataLoadUtilTest {

    /**
     * A field of cxtest_employee under alias "e". convertField names the row key holding the
     * basedata id, and originField is the property path read from the referenced object.
     */
    private static EntityFieldInfo field(String alias, String convertField, String originField, DataTypeEnum dataType) {
        EntityFieldInfo field = new EntityFieldInfo();
        field.setAlias(alias);
        field.setFieldEntityNumber("cxtest_employee");
        field.setFieldEntityAlias("e");
        field.setConvertField(convertField);
        field.setOriginField(originField);
        field.setDataType(dataType);
        return field;
    }

    /**
     * A row holding only an org id under "e.org.id".
     */
    private static Map<String, Object> row(Object orgId) {
        Map<String, Object> row = new HashMap<>();
        row.put("e.org.id", orgId);
        return row;
    }

    @Test
    void fillsBasedataPropertiesFromOneLoadAndDefaultsForMissingObjects() {
        // The saved org has name "Head office" and level 2, and its primary key is used as a real
        // id. 987654321 refers to no saved org.
        Object orgId = save("cxtest_org", null, "name", "Head office", "level", 2).getPkValue();
        // The first row holds the id as a String, to show it is turned into a Long.
        List<Map<String, Object>> rows = new ArrayList<>(List.of(row(orgId.toString()), row(987654321L)));
        List<EntityFieldInfo> fields = List.of(field("e.org.id", "e.org.id", "org.id", DataTypeEnum.LONG),
                field("e.org.name", "e.org.id", "org.name", DataTypeEnum.STRING),
                field("e.org.level", "e.org.id", "org.level", DataTypeEnum.INTEGER),
                field("e.org.lvl", "e.org.id", "org.level", null));

        BaseDataLoadUtil.reloadBdProp(rows, fields);

        // The text id is written back as a Long.
        assertEquals(Long.valueOf(orgId.toString()), rows.get(0).get("e.org.id"));
        assertEquals("Head office", rows.get(0).get("e.org.name"));
        assertEquals(2, rows.get(0).get("e.org.level"));
        // For the missing org, the name defaults to "" and the level to 0.
        assertEquals("", rows.get(1).get("e.org.name"));
        assertEquals(0, rows.get(1).get("e.org.level"));
        // the default comes from the basedata entity's metadata, not from the data type
        assertEquals(0, rows.get(1).get("e.org.lvl"));
    }

    @Test
    void keepsDigitOnlyIdsOfStringKeyedBasedataAsText() {
        // Text-keyed basedata with id "0042"; the leading zeros would be lost if the id were
        // turned into a number.
        save("cxtest_code", "0042", "name", "Code 42");
        Map<String, Object> row = new HashMap<>(Map.of("e.code.id", "0042"));

        BaseDataLoadUtil.reloadBdProp(List.of(row), List.of(field("e.code.id", "e.code.id", "code.id", DataTypeEnum.STRING),
                field("e.code.name", "e.code.id", "code.name", DataTypeEnum.STRING)));

        // The id stays "0042" and only the name key is added.
        assertEquals(Map.of("e.code.id", "0042", "e.code.name", "Code 42"), row);

        save("cxtest_code", "1001", "name", "Welder");
        EntityFieldInfo postId = field("e.workentry.post.id", "e.workentry.post.id", "post.id", DataTypeEnum.STRING);
        EntityFieldInfo postName = field("e.workentry.post.name", "e.workentry.post.id", "post.name", DataTypeEnum.STRING);
        // Fields under the workentry entry are resolved the same way.
        postId.setEntryField(true);
        postName.setEntryField(true);
        Map<String, Object> entryRow = new HashMap<>(Map.of("e.workentry.post.id", "1001"));

        BaseDataLoadUtil.reloadBdProp(List.of(entryRow), List.of(postId, postName));

        assertEquals(Map.of("e.workentry.post.id", "1001", "e.workentry.post.name", "Welder"), entryRow);
    }

    @Test
    void resetsEveryFieldSharingABasedataIdToThatId() {
        // The id is given as the text "5".
        Map<String, Object> row = new HashMap<>(Map.of("e.org.id", "5"));

        BaseDataLoadUtil.resetBasedataField(List.of(row), List.of(field("e.org.id", "e.org.id", "org.id", DataTypeEnum.LONG),
                field("e.org.name", "e.org.id", "org.name", DataTypeEnum.STRING),
                field("e.code.name", "e.code.id", "code.name", DataTypeEnum.STRING)));

        // Both org fields become 5L because they share convertField e.org.id. e.code.name gets no
        // key, since the row holds no e.code.id.
        assertEquals(Map.of("e.org.id", 5L, "e.org.name", 5L), row);

        // digit-only ids of text-keyed basedata stay text
        Map<String, Object> codeRow = new HashMap<>(Map.of("e.code.id", "1001"));
        BaseDataLoadUtil.resetBasedataField(List.of(codeRow), List.of(field("e.code.name", "e.code.id", "code.name", DataTypeEnum.STRING)));
        // "1001" stays text for the text-keyed cxtest_code.
        assertEquals("1001", codeRow.get("e.code.name"));
    }

    @Test
    void showsEnumFieldsByDisplayValueUnlessNotTransferred() {
        // A null convertField marks a field that is not a basedata reference.
        EntityFieldInfo gender = field("gender", null, "gender", DataTypeEnum.STRING);
        EntityFieldInfo active = field("active", null, "active", DataTypeEnum.BOOLEAN);
        HRComplexObjFieldInfo notTransferred = new HRComplexObjFieldInfo();
        notTransferred.setAlias("active");
        // Matched to the active field by alias; transfer off keeps "0" raw.
        notTransferred.setTransfer(false);
        Map<String, Object> row = new HashMap<>(Map.of("gender", "1", "active", "0"));

        BaseDataLoadUtil.dataTransfer(List.of(row), List.of(gender, active), List.of(notTransferred),
                new HRComplexObjContext());

        // Gender "1" shows as Male, while active stays "0".
        assertEquals(Map.of("gender", "Male", "active", "0"), row);

        // a dimension date-time is shown in the field's time zone
        HRComplexObjFieldInfo hiredate = new HRComplexObjFieldInfo();
        hiredate.setAlias("hiredate");
        hiredate.setDataType(DataTypeEnum.DATETIME);
        hiredate.setTimeZoneInfo(new TimeZoneInfo("America/New_York"));
        Map<String, DimensionData> dimensionRow =
                Map.of("hiredate", new DimensionData(Timestamp.from(Instant.parse("2024-03-01T00:00:00Z"))));
        // Midnight UTC on 2024-03-01 is the evening of 2024-02-29 in New York. The value is
        // replaced inside the DimensionData with date-only text, so the unmodifiable Map.of row
        // needs no change.
        BaseDataLoadUtil.dimensionDataTransfer(List.of(dimensionRow), List.of(), List.of(hiredate), new HRComplexObjContext());
        assertEquals("2024-02-29", dimensionRow.get("hiredate").getValue());
    }
}
