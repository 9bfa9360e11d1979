// Stand-in for the Kingdee Cosmic platform: loads and creates business data (entities with their entries and base-data references) through the ORM.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.Orm;

/** The "FromCache" variants read the database like the others (the stand-in keeps no data cache). Missing objects give null. */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return Orm.newObject(entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(Orm.load(Orm.entity(entityName), new Object[] {pk}));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return first(Orm.load(Orm.subType(entityName, selectProperties), new Object[] {pk}));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return first(Orm.load(type, new Object[] {pk}));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(Orm.load(entityName, null, filters, null, 1));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(Orm.load(entityName, selectProperties, filters, null, 1));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type, pks);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Orm.load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Orm.load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return Orm.load(entityName, selectProperties, filters, orderBy, top);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byKey(Orm.load(Orm.entity(entityName), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byKey(Orm.load(type, pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byKey(Orm.load(entityName, null, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byKey(Orm.load(entityName, selectProperties, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byKey(Orm.load(entityName, selectProperties, filters, orderBy, -1));
    }

    private static DynamicObject first(DynamicObject[] objects) {
        return objects.length == 0 ? null : objects[0];
    }

    /** The objects by primary key, in load order. */
    private static Map<Object, DynamicObject> byKey(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }
}
