// Stand-in for the Kingdee Cosmic platform: queries entities by fields and filters (flat rows, base-data fields as dotted paths).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private static UnsupportedOperationException noOrm() {
        return new UnsupportedOperationException("stand-in: ORM query needs the H2 database and the metadata registry");
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        throw noOrm();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        throw noOrm();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        throw noOrm();
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        throw noOrm();
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        throw noOrm();
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        throw noOrm();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        throw noOrm();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        throw noOrm();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        throw noOrm();
    }
}
