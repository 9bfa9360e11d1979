// Stand-in for the Kingdee Cosmic platform: the cache of the entities' runtime types, read from the metadata registry.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        throw new UnsupportedOperationException("stand-in: metadata registry (entity type of " + entityNumber + ")");
    }
}
