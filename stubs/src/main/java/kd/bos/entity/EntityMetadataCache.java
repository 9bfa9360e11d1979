// Stand-in for the Kingdee Cosmic platform: the cache of the entities' runtime types, read from the metadata registry.
package kd.bos.entity;

import kd.bos.standin.meta.MetadataRegistry;

public class EntityMetadataCache {

    /** Throws EntityNotExistsException when the entity has no metadata. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        return MetadataRegistry.entityType(entityNumber);
    }
}
