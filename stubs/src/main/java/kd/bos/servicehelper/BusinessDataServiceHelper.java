// Stand-in for the Kingdee Cosmic platform: loads and creates business data (entities with their entries and base-data references) through the ORM.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static UnsupportedOperationException noOrm() {
        return new UnsupportedOperationException("stand-in: ORM load needs the H2 database and the metadata registry");
    }

    public static DynamicObject newDynamicObject(String entityName) {
        throw noOrm();
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        throw noOrm();
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        throw noOrm();
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        throw noOrm();
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        throw noOrm();
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        throw noOrm();
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        throw noOrm();
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        throw noOrm();
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        throw noOrm();
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        throw noOrm();
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        throw noOrm();
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        throw noOrm();
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        throw noOrm();
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        throw noOrm();
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        throw noOrm();
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        throw noOrm();
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        throw noOrm();
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        throw noOrm();
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        throw noOrm();
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        throw noOrm();
    }
}
