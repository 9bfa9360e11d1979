// Stand-in for the Kingdee Cosmic platform: the type of a DynamicObject: its name and ordered properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private LocaleString displayName;
    private String alias;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private Map<String, DynamicProperty> byName = new HashMap<>();
    private ISimpleProperty primaryKey;
    private DynamicObjectType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    /** The table name of the type. */
    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        if (name == null) {
            return null;
        }
        DynamicProperty property = byName.get(name);
        return property != null ? property : byName.get(name.toLowerCase());
    }

    /** Adds the property at the end (its ordinal is its position) and makes this type its parent. */
    public void addProperty(DynamicProperty property) {
        DynamicProperty old = getProperty(property.getName());
        if (old != null) {
            properties.remove(old);
            createPropIndexsNoCache();
        }
        property.setOrdinal(properties.size());
        property.setParent(this);
        properties.add(property);
        byName.put(property.getName(), property);
        byName.put(property.getName().toLowerCase(), property);
        if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isPrimaryKey()) {
            primaryKey = (ISimpleProperty) property;
        }
        if (property instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) property).getItemType() != null) {
            ((DynamicCollectionProperty) property).getItemType().parent = this;
        }
    }

    /** Renumbers the properties and rebuilds the lookup by name (after properties were added or removed directly). */
    public void createPropIndexsNoCache() {
        byName.clear();
        for (int i = 0; i < properties.size(); i++) {
            DynamicProperty property = (DynamicProperty) properties.get(i);
            property.setOrdinal(i);
            byName.put(property.getName(), property);
            byName.put(property.getName().toLowerCase(), property);
        }
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** A deep copy: the properties (and the item types of entries) are copied, so the copy can be changed alone. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.byName = new HashMap<>();
        copy.primaryKey = null;
        for (IDataEntityProperty property : properties) {
            copy.addProperty(((DynamicProperty) property).copy());
        }
        return copy;
    }

    /** {@link #clone()} without the checked exception (every type can be copied). */
    public DynamicObjectType copyType() {
        try {
            return (DynamicObjectType) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
