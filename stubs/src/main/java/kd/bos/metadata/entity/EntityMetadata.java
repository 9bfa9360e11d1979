// Stand-in for the Kingdee Cosmic platform: the metadata of an entity: its root entity and fields, in one flat list.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {

    private final List<EntityItem<?>> items = new ArrayList<>();
    private boolean enabled;

    @Override
    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** The main entity: the first item that is one. */
    public MainEntity getRootEntity() {
        for (EntityItem<?> item : items) {
            if (item instanceof MainEntity) {
                return (MainEntity) item;
            }
        }
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public EntityItem<?> getItemById(String id) {
        return (EntityItem<?>) getIndexedItem(id);
    }
}
