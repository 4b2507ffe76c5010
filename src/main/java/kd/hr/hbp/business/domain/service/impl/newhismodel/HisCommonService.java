/*
 * Answers questions about a history entity from its metadata and form controls. It finds which
 * history template the entity's inherit path reaches and whether its form holds an attachment
 * panel. It also checks whether the entity carries initialisation-status or business-unit fields,
 * and whether two field values count as equal. A single lazily created instance is shared; it
 * holds no state, so its methods may be called in any order. entityInhRelation queries
 * bos_entitymeta on every call, while the field checks go through EntityMetadataCache.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

/**
 * Facts about a history entity: the template it inherits, its fields and its form.
 */
public class HisCommonService {

    private static volatile HisCommonService hisCommonService = null;

    /**
     * Double-checked locking: the volatile field makes other threads see a fully built instance,
     * and the second null check inside the lock stops two threads from both creating one.
     */
    public static HisCommonService getInstance() {
        if (hisCommonService == null) {
            synchronized (HisCommonService.class) {
                if (hisCommonService == null) {
                    hisCommonService = new HisCommonService();
                }
            }
        }
        return hisCommonService;
    }

    /**
     * The root history template (line or non-line time sequence) in the entity's inherit path in
     * bos_entitymeta, or null when it inherits neither.
     */
    public String entityInhRelation(String entityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entitymeta");
        DynamicObject entityMeta = helper.queryOriginalOne("id,inheritpath",
                new QFilter[]{new QFilter("number", QCP.equals, entityNumber)});
        // A missing meta row or a null inherit path means no template.
        if (entityMeta == null || entityMeta.getString("inheritpath") == null) {
            return null;
        }
        // The path is a comma-separated list of parent meta ids. Pieces are trimmed and empty ones
        // dropped, so " a, ,b" yields [a, b].
        List<String> parentIds = Arrays.stream(entityMeta.getString("inheritpath").split(","))
                .map(String::trim).filter(id -> !id.isEmpty()).collect(Collectors.toList());
        if (parentIds.isEmpty()) {
            return null;
        }
        // One query turns all parent ids into meta numbers.
        DynamicObject[] parents = helper.queryOriginalArray("number",
                new QFilter[]{new QFilter("id", QCP.in, parentIds)});
        List<String> parentNumbers = new ArrayList<>(parents.length);
        for (DynamicObject parent : parents) {
            parentNumbers.add(parent.getString("number"));
        }
        // Templates are tried in EnumEntityTpl declaration order, not path order, so if the path
        // held more than one template, the first one declared wins.
        for (EnumEntityTpl tpl : EnumEntityTpl.values()) {
            if (parentNumbers.contains(tpl.getNumber())) {
                return tpl.getNumber();
            }
        }
        return null;
    }

    /**
     * Whether the form holds an attachment panel.
     */
    public boolean hasAttachments(Container rootControl) {
        // Walks the control tree depth first; a null container counts as having no panel.
        if (rootControl == null) {
            return false;
        }
        for (Control control : rootControl.getItems()) {
            if (control instanceof AttachmentPanel) {
                return true;
            }
            // Nested containers are searched recursively, and the first panel found ends the whole
            // search.
            if (control instanceof Container && hasAttachments((Container) control)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the entity has the initialisation status field (initstatus).
     */
    public boolean hasInitStatusFiled(IDataEntityType dataEntityType, String entityNumber) {
        // A given entity type is used as it is; only when it is null is the type looked up by
        // entityNumber.
        IDataEntityType type = dataEntityType != null ? dataEntityType : EntityMetadataCache.getDataEntityType(entityNumber);
        return type.getProperties().containsKey("initstatus");
    }

    /**
     * Whether the entity is base data controlled by business unit: it has a creating org, a use
     * org and a control strategy.
     */
    public boolean isBuBaseData(String entityNumber) {
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
        // All three fields must be present; if any one is missing, the result is false.
        return allFields.containsKey("createorg") && allFields.containsKey("useorg") && allFields.containsKey("ctrlstrategy");
    }

    /**
     * Whether two field values are equal: texts (and multi-language texts) optionally without
     * regard to case and with null equal to empty; numbers by value; dates by time; data objects
     * by key (a multi-select row by its base data); collections element by element.
     */
    public boolean equalsValueWithAll(Object a, Object b, boolean ignoreCase, boolean checkMultiLang,
            boolean nullEqualsEmpty) {
        // Text comparison is chosen whenever either side is a String or multi-language text, even
        // if the other side is a number, which is then compared through its toString.
        // checkMultiLang is only passed on to recursive calls.
        if (a instanceof ILocaleString || b instanceof ILocaleString || a instanceof String || b instanceof String) {
            // With nullEqualsEmpty, null becomes "", so null equals ""; without it, null equals
            // only null.
            String textA = a == null ? (nullEqualsEmpty ? "" : null) : a.toString();
            String textB = b == null ? (nullEqualsEmpty ? "" : null) : b.toString();
            if (textA == null || textB == null) {
                return textA == textB;
            }
            // With ignoreCase, "Abc" equals "aBC"; without it they differ.
            return ignoreCase ? textA.equalsIgnoreCase(textB) : textA.equals(textB);
        }
        // From here on, two nulls are equal and one null against a value is not.
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers are compared by value through BigDecimal of their text, so Integer 1 equals
            // Long 1 and 1.0 equals 1.00, which Objects.equals would treat as different.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        // Dates are compared by milliseconds since the epoch, so a Date and a subclass instance
        // holding the same instant are equal.
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            DynamicObject objA = (DynamicObject) a;
            DynamicObject objB = (DynamicObject) b;
            // A row that has fbasedataid is matched by that value, compared recursively. Any other
            // data object is matched by its primary key.
            if (objA.containsProperty("fbasedataid")) {
                return equalsValueWithAll(objA.get("fbasedataid"), objB.get("fbasedataid"), ignoreCase, checkMultiLang,
                        nullEqualsEmpty);
            }
            return equalsValueWithAll(objA.getPkValue(), objB.getPkValue(), ignoreCase, checkMultiLang, nullEqualsEmpty);
        }
        // Lists must have the same size and match pairwise in order, so [a, b] and [b, a] differ.
        if (a instanceof List && b instanceof List) {
            List<?> listA = (List<?>) a;
            List<?> listB = (List<?>) b;
            if (listA.size() != listB.size()) {
                return false;
            }
            for (int i = 0; i < listA.size(); i++) {
                if (!equalsValueWithAll(listA.get(i), listB.get(i), ignoreCase, checkMultiLang, nullEqualsEmpty)) {
                    return false;
                }
            }
            return true;
        }
        // Anything else, including a List against a non-List, falls back to Objects.equals.
        return Objects.equals(a, b);
    }
}
