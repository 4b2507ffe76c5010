package kd.hr.hbp.business.service.formula.entity.floatcontrol;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;

/**
 * A quoted literal resolved to a base-data row or a combo option of a calculation item. The value
 * is the row's id or the option's stored value.
 */
public class SelectItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String propertyField;
    private String value;
    private boolean baseData;

    /**
     * The text a formula holds for a shown value: the value in double quotes.
     */
    public static String getShowKey(String showText) {
        return "\"" + showText + "\"";
    }

    public static SelectItem getSelectItemByBaseData(CalItem calItem, DynamicObject baseData) {
        SelectItem item = new SelectItem();
        item.entityNumber = calItem.getEntityNumber();
        item.propertyField = calItem.getPropertyField();
        item.value = String.valueOf(baseData.getPkValue());
        item.baseData = true;
        return item;
    }

    public static SelectItem getSelectItemByValueMapItem(CalItem calItem, ValueMapItem valueMapItem) {
        SelectItem item = new SelectItem();
        item.entityNumber = calItem.getEntityNumber();
        item.propertyField = calItem.getPropertyField();
        item.value = valueMapItem.getValue();
        item.baseData = false;
        return item;
    }

    /**
     * The key recorded among a formula's dependencies: entity, field and value.
     */
    public String getUniqueCode() {
        return entityNumber + "." + propertyField + "." + value;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPropertyField() {
        return propertyField;
    }

    public String getValue() {
        return value;
    }

    public boolean isBaseData() {
        return baseData;
    }
}
