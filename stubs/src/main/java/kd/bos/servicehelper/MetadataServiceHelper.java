// Stand-in for the Kingdee Cosmic platform: reads entity metadata from the metadata registry.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        throw new UnsupportedOperationException("stand-in: metadata registry (entity type of " + entityNumber + ")");
    }
}
