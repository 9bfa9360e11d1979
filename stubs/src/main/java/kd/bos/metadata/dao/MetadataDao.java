// Stand-in for the Kingdee Cosmic platform: access to the metadata registry.
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;

public class MetadataDao {

    public static boolean checkNumber(String number) {
        throw new UnsupportedOperationException("stand-in: metadata registry (MetadataDao.checkNumber)");
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        throw new UnsupportedOperationException("stand-in: metadata registry (MetadataDao.getIdByNumber)");
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        throw new UnsupportedOperationException("stand-in: metadata registry (MetadataDao.readMeta)");
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        throw new UnsupportedOperationException("stand-in: metadata registry (MetadataDao.readRuntimeMeta)");
    }
}
