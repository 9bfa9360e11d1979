// Stand-in for the Kingdee Cosmic platform: one property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    Class<?> getPropertyType();

    int getOrdinal();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    String getAlias();

    boolean hasDefaultValue();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);
}
