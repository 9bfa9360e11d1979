// Stand-in for the Kingdee Cosmic platform: the object-relational mapper: queries entities into data sets.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class ORM {

    private static UnsupportedOperationException noOrm() {
        return new UnsupportedOperationException("stand-in: ORM needs the H2 database and the metadata registry");
    }

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        throw noOrm();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        throw noOrm();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length) {
        throw noOrm();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top,
            WithEntityEntryDistinctable distinctable) {
        throw noOrm();
    }

    public RowMeta createRowMeta(String entityName, String selectFields) {
        throw noOrm();
    }
}
