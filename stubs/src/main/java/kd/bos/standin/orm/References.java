// Stand-in for the Kingdee Cosmic platform: reads the object a base-data field refers to (when the field is first read).
package kd.bos.standin.orm;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.standin.meta.MetadataRegistry;

public final class References {

    private References() {
    }

    public static boolean isEmptyId(Object id) {
        return Values.isEmptyId(id);
    }

    /**
     * The whole object (of its entity's full type) that the field of that row refers to by id; null when the row is
     * gone or the referenced entity has no table. An item-class field takes its entity from its type field.
     */
    public static DynamicObject resolve(BasedataProp field, DynamicObject row, Object id) {
        String entity = field.getBaseEntityId();
        if (field instanceof ItemClassProp && ((ItemClassProp) field).getTypePropName() != null) {
            Object type = row.get(((ItemClassProp) field).getTypePropName());
            entity = type == null ? null : type.toString();
        }
        if (entity == null || entity.trim().isEmpty() || Values.isEmptyId(id)) {
            return null;
        }
        MainEntityType type = MetadataRegistry.entityType(entity);
        if (type.getAlias() == null) {
            return null;
        }
        List<DynamicObject> loaded = Loader.load(type, Collections.singletonList(id));
        return loaded.isEmpty() ? null : loaded.get(0);
    }
}
