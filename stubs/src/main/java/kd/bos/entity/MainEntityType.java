// Stand-in for the Kingdee Cosmic platform: the runtime type of a whole entity (bill or base data) with its entries.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The fields (not entries) of this type and of its entries (nested too), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> field : type.getFields().entrySet()) {
                fields.putIfAbsent(field.getKey(), field.getValue());
            }
        }
        return fields;
    }

    /**
     * A copy holding only the named properties (and the primary key); "entry.field" keeps that field of an entry,
     * a bare entry name keeps the whole entry.
     */
    public MainEntityType getSubEntityType(Set<String> propertyNames) {
        MainEntityType copy = (MainEntityType) copyType();
        keepOnly(copy, propertyNames, "");
        return copy;
    }

    private static void keepOnly(DynamicObjectType type, Set<String> names, String prefix) {
        List<IDataEntityProperty> kept = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String path = prefix + property.getName();
            boolean whole = names.contains(path) || property == type.getPrimaryKey();
            boolean part = names.stream().anyMatch(name -> name.startsWith(path + "."));
            if (property instanceof DynamicCollectionProperty && !whole && part) {
                keepOnly(((DynamicCollectionProperty) property).getItemType(), names, path + ".");
                kept.add(property);
            } else if (whole || (part && !(property instanceof DynamicCollectionProperty))) {
                kept.add(property);
            }
        }
        type.getProperties().retainAll(kept);
        type.createPropIndexsNoCache();
    }

    /** Also for the entries. */
    @Override
    public void createPropIndexsNoCache() {
        super.createPropIndexsNoCache();
        for (EntityType type : getAllEntities().values()) {
            if (type != this) {
                type.createPropIndexsNoCache();
            }
        }
    }

    /** This type and the types of all its entries (nested too), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collect(this, entities);
        return entities;
    }

    private static void collect(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) property).getItemType() instanceof EntityType) {
                collect((EntityType) ((DynamicCollectionProperty) property).getItemType(), entities);
            }
        }
    }
}
