/*
 * Describes one calculation item as a serializable bean that adds lookup metadata and flags to the
 * tree-node identity fields. The entity number and property fields name where quoted values are
 * matched. Item type and data type set how the item is handled, and the query filters stay out of
 * both Java and JSON serialization.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * A calculation item. Base-data and enum items name an entity and its property fields (comma
 * separated), against which quoted literals are resolved.
 */
public class CalItem extends TreeNodeItem {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    /**
     * Comma separated field names kept as one string; nothing here splits them.
     */
    private String propertyField;
    private CalItemTypeEnum itemType;
    /**
     * AssExpression.getDataType returns this value in place of its own declared type whenever this
     * item is attached.
     */
    private DataTypeEnum dataType;
    private boolean customItem;
    private boolean globalEffect;
    /**
     * Transient, and its accessors carry JSONField with serialize and deserialize off, so after
     * any round trip the filters are null and must be set again before use.
     */
    private transient QFilter[] qFilters;
    private String orders;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPropertyField() {
        return propertyField;
    }

    public void setPropertyField(String propertyField) {
        this.propertyField = propertyField;
    }

    public CalItemTypeEnum getItemType() {
        return itemType;
    }

    public void setItemType(CalItemTypeEnum itemType) {
        this.itemType = itemType;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean isCustomItem() {
        return customItem;
    }

    public void setCustomItem(boolean customItem) {
        this.customItem = customItem;
    }

    public boolean isGlobalEffect() {
        return globalEffect;
    }

    public void setGlobalEffect(boolean globalEffect) {
        this.globalEffect = globalEffect;
    }

    @JSONField(serialize = false, deserialize = false)
    public QFilter[] getqFilters() {
        return qFilters;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrders() {
        return orders;
    }

    public void setOrders(String orders) {
        this.orders = orders;
    }
}
