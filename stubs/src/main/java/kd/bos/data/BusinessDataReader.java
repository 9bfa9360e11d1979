// Stand-in for the Kingdee Cosmic platform: reads entities from the database by primary key.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.orm.Orm;

/** Base-data references are read when first got, whatever loadReferenceData says. */
public class BusinessDataReader {

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] objects = Orm.load(type, new Object[] {pk});
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        return Orm.load(type, pks);
    }
}
