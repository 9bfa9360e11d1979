// Stand-in for the Kingdee Cosmic platform: writes entities to the database (no operation plug-ins run).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.orm.Orm;

public class BusinessDataWriter {

    /** Inserts or updates; returns the primary keys. */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        return Orm.save(objects(dataEntities));
    }

    /** Updates the stored objects. */
    public static void update(IDataEntityType type, Object[] dataEntities) {
        Orm.update(objects(dataEntities));
    }

    private static DynamicObject[] objects(Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities == null ? 0 : dataEntities.length];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = (DynamicObject) dataEntities[i];
        }
        return objects;
    }
}
