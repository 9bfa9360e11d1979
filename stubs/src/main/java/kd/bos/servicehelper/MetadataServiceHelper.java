// Stand-in for the Kingdee Cosmic platform: reads entity metadata from the metadata registry.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.meta.MetadataRegistry;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return MetadataRegistry.entityType(entityNumber);
    }
}
