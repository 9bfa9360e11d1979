// Stand-in for the Kingdee Cosmic platform: saves entities (insert or update, with their entries) through the ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SaveServiceHelper {

    private static UnsupportedOperationException noOrm() {
        return new UnsupportedOperationException("stand-in: ORM save needs the H2 database and the metadata registry");
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        throw noOrm();
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        throw noOrm();
    }

    public static void update(DynamicObject dataEntity) {
        throw noOrm();
    }

    public static void update(DynamicObject[] dataEntities) {
        throw noOrm();
    }
}
