// Stand-in for the Kingdee Cosmic platform: reads entities from the database by primary key.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {

    private static UnsupportedOperationException noOrm() {
        return new UnsupportedOperationException("stand-in: ORM read needs the H2 database and the metadata registry");
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        throw noOrm();
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        throw noOrm();
    }
}
