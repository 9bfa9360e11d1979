// Stand-in for the Kingdee Cosmic platform: deletes entities (with their entries) through the ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.meta.MetadataRegistry;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.Orm;

/** Deletes without running operation plug-ins; returns the number of objects deleted. */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        DynamicObjectType objectType = type instanceof DynamicObjectType ? (DynamicObjectType) type : MetadataRegistry.entityType(type.getName());
        return Orm.delete(objectType, pks);
    }
}
