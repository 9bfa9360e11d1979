// Stand-in for the Kingdee Cosmic platform: a data entity whose fields follow its entity type.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private Object[] values;
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
        this.values = new Object[0];
        ensureSlots(dynamicObjectType.getProperties().size() - 1);
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** The owning object of an entry row (null for a bill head). */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The value in the slot of a property (by its ordinal); used by the properties. */
    public Object getRawValue(int ordinal) {
        ensureSlots(ordinal);
        return values[ordinal];
    }

    public void setRawValue(int ordinal, Object value) {
        ensureSlots(ordinal);
        values[ordinal] = value;
        dataEntityState.markChanged(ordinal);
    }

    /** Makes room for properties added to the type after this object was made; they start with their initial values. */
    private void ensureSlots(int ordinal) {
        if (ordinal < values.length) {
            return;
        }
        int old = values.length;
        values = Arrays.copyOf(values, Math.max(ordinal + 1, dynamicObjectType.getProperties().size()));
        for (int i = old; i < values.length && i < dynamicObjectType.getProperties().size(); i++) {
            values[i] = ((DynamicProperty) dynamicObjectType.getProperties().get(i)).createInitialValue(this);
        }
    }

    public Object get(String name) {
        DynamicProperty property = dynamicObjectType.getProperty(name);
        if (property != null) {
            return property.getValue(this);
        }
        if (name != null && name.endsWith("_id")) {
            DynamicProperty ref = dynamicObjectType.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                DynamicObject referenced = (DynamicObject) ref.getValue(this);
                return referenced == null ? null : referenced.getPkValue();
            }
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0 && dynamicObjectType.getProperty(name.substring(0, dot)) instanceof DynamicComplexProperty) {
            DynamicObject referenced = (DynamicObject) get(name.substring(0, dot));
            return referenced == null ? null : referenced.get(name.substring(dot + 1));
        }
        throw noProperty(name);
    }

    public Object get(IDataEntityProperty property) {
        return property.getValue(this);
    }

    /** The value of the property at that position of the type. */
    public Object get(int index) {
        return dynamicObjectType.getProperties().get(index).getValue(this);
    }

    public void set(String name, Object value) {
        DynamicProperty property = dynamicObjectType.getProperty(name);
        if (property == null) {
            throw noProperty(name);
        }
        property.setValue(this, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        property.setValue(this, value);
    }

    private IllegalArgumentException noProperty(String name) {
        return new IllegalArgumentException("Entity " + dynamicObjectType.getName() + " has no property " + name);
    }

    @Override
    public Object getPkValue() {
        ISimpleProperty primaryKey = dynamicObjectType.getPrimaryKey();
        return primaryKey == null ? null : primaryKey.getValue(this);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public String getString(IDataEntityProperty property) {
        Object value = get(property);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    /** Two objects that hold the same stored row (entity and primary key) are equal, as two loads of a base data are. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        Object identity = identity();
        return identity != null && other instanceof DynamicObject && identity.equals(((DynamicObject) other).identity());
    }

    @Override
    public int hashCode() {
        Object identity = identity();
        return identity != null ? identity.hashCode() : System.identityHashCode(this);
    }

    /** The entity and primary key of a stored row; null for an object without a key. */
    private Object identity() {
        Object pk = getPkValue();
        if (pk == null || "0".equals(pk.toString()) || pk.toString().trim().isEmpty()) {
            return null;
        }
        return dynamicObjectType.getName() + "#" + pk;
    }

    @Override
    public String toString() {
        return dynamicObjectType.getName() + "(" + getPkValue() + ")";
    }
}
