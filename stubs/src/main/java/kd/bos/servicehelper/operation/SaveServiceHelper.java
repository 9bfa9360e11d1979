// Stand-in for the Kingdee Cosmic platform: saves entities (insert or update, with their entries) through the ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.orm.Orm;

/**
 * Writes without running operation plug-ins. An object whose key is empty gets a new id and is inserted; one whose
 * row exists is updated in the properties set since it was made or loaded. Returns the saved objects' primary keys.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return Orm.save(dataEntities);
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return Orm.save(dataEntities);
    }

    /** Updates stored objects only. */
    public static void update(DynamicObject dataEntity) {
        Orm.update(new DynamicObject[] {dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        Orm.update(dataEntities);
    }
}
