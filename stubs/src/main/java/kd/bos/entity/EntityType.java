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

    /** The field properties of this type (everything but entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof ICollectionProperty)) {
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
