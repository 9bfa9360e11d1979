// Stand-in for the Kingdee Cosmic platform: writes entities to the database (no operation plug-ins run).
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataWriter {

    private static UnsupportedOperationException noOrm() {
        return new UnsupportedOperationException("stand-in: ORM write needs the H2 database and the metadata registry");
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        throw noOrm();
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        throw noOrm();
    }
}
