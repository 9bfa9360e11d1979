// Stand-in for the Kingdee Cosmic platform: an entry (detail table) of an entity: its value is the collection of the entry rows.
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /** Tells a required-field check whether an entry value is empty (no rows). */
    public IValueComparator getValueComparator() {
        return value -> value == null || ((Collection<?>) value).isEmpty();
    }
}
