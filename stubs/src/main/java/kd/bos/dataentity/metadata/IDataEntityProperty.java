// Stand-in for the platform: one property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    String getTableGroup();

    Object getDefaultValue();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** The value without checks; the same as getValue here. */
    default Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }
}
