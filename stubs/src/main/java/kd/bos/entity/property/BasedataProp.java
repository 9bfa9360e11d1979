// Stand-in for the Kingdee Cosmic platform: a base-data field: its value is the referenced DynamicObject, its id is kept in the companion "<key>_id" property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.standin.orm.References;

public class BasedataProp extends DynamicComplexProperty implements IBasedataField {

    private String baseEntityId;
    private IDataEntityProperty refIdProp;
    private String refIdPropName;

    public BasedataProp() {
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The companion property holding the referenced id (named "<key>_id"). */
    public IDataEntityProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    /** The companion id property as registered in the owner's type (a cloned type holds its own copy). */
    private IDataEntityProperty ownRefIdProp(Object dataEntity) {
        String name = refIdProp != null ? refIdProp.getName() : refIdPropName;
        if (name == null) {
            return null;
        }
        return ((DynamicObject) dataEntity).getDynamicObjectType().getProperty(name);
    }

    /** The referenced object; when only the companion id is known (or was since changed), the object is read from the database by it. */
    @Override
    public Object getValueFast(Object dataEntity) {
        Object value = super.getValueFast(dataEntity);
        IDataEntityProperty idProp = ownRefIdProp(dataEntity);
        if (idProp == null || value != null && !(value instanceof DynamicObject)) {
            return value;
        }
        Object id = idProp.getValueFast(dataEntity);
        if (value != null && !String.valueOf(((DynamicObject) value).getPkValue()).equals(String.valueOf(id))) {
            value = null;
        }
        if (value == null && !References.isEmptyId(id)) {
            value = References.resolve(this, (DynamicObject) dataEntity, id);
            if (value != null) {
                super.setValueFast(dataEntity, value);
            }
        }
        return value;
    }

    /** Setting the referenced object also sets the companion id; a plain id sets only the id (the object stays unloaded). */
    @Override
    public void setValue(Object dataEntity, Object value) {
        set(dataEntity, value, false);
    }

    /** As setValue, but a plain id is kept as the value as it is (reading the field gives the id back) besides the companion id. */
    @Override
    public void setValueFast(Object dataEntity, Object value) {
        set(dataEntity, value, true);
    }

    private void set(Object dataEntity, Object value, boolean raw) {
        IDataEntityProperty idProp = ownRefIdProp(dataEntity);
        if (value instanceof DynamicObject || value == null) {
            super.setValueFast(dataEntity, value);
            if (idProp != null) {
                // cleared, a long id is 0, as the platform stores it
                idProp.setValueFast(dataEntity, value != null ? ((DynamicObject) value).getPkValue()
                        : idProp.getPropertyType() == Long.class ? (Object) 0L : null);
            }
        } else if (idProp != null) {
            super.setValueFast(dataEntity, raw ? value : null);
            idProp.setValueFast(dataEntity, value);
        } else {
            throw new ClassCastException("base-data field " + getName() + " takes a DynamicObject, not " + value);
        }
    }
}
