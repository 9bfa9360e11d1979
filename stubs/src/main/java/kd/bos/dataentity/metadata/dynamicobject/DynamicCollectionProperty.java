// Stand-in for the Kingdee Cosmic platform: a property holding a collection of DynamicObjects (entry rows); created empty on first access.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this._collectionItemPropertyType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }

    /** The collection a new owner starts with: empty, of the item type. */
    protected DynamicObjectCollection createCollection(DynamicObject owner) {
        return new DynamicObjectCollection(_collectionItemPropertyType, owner);
    }

    @Override
    public Object createInitialValue(DynamicObject owner) {
        return null;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        Object value = super.getValueFast(dataEntity);
        if (value == null) {
            value = createCollection((DynamicObject) dataEntity);
            super.setValueFast(dataEntity, value);
        }
        return value;
    }

    /** Setting a collection copies its rows into the owner's own collection. */
    @Override
    public void setValueFast(Object dataEntity, Object value) {
        DynamicObjectCollection own = (DynamicObjectCollection) getValueFast(dataEntity);
        if (value == own) {
            return;
        }
        own.clear();
        if (value instanceof java.util.Collection) {
            for (Object row : (java.util.Collection<?>) value) {
                own.add((DynamicObject) row);
            }
        }
    }

    @Override
    protected DynamicProperty copy() {
        DynamicCollectionProperty copy = (DynamicCollectionProperty) super.copy();
        if (_collectionItemPropertyType != null) {
            copy._collectionItemPropertyType = _collectionItemPropertyType.copyType();
        }
        return copy;
    }
}
