// Stand-in for the Kingdee Cosmic platform: the runtime type of an entity or of one of its entries (table name, fields, database route).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private String dbRouteKey;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /**
     * The fields of this type, by name: not the entries, the primary key, an entry's seq or the id companion of a
     * base-data field (the designer's fields only); a multi-select base-data field is a field.
     */
    public Map<String, IDataEntityProperty> getFields() {
        java.util.Set<Object> companions = new java.util.HashSet<>();
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof kd.bos.entity.property.BasedataProp) {
                companions.add(((kd.bos.entity.property.BasedataProp) property).getRefIdProp());
            }
        }
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            boolean field = !(property instanceof ICollectionProperty) || property instanceof kd.bos.entity.property.MulBasedataProp;
            if (field && property != getPrimaryKey() && !companions.contains(property)
                    && !(this instanceof EntryType && "seq".equals(property.getName()))) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** The property of that name in this type or in one of its entries (nested too); null when there is none. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty child : getProperties()) {
            if (child instanceof ICollectionProperty && ((ICollectionProperty) child).getItemType() instanceof EntityType) {
                property = ((EntityType) ((ICollectionProperty) child).getItemType()).findProperty(name);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }
}
