// Stand-in for the Kingdee Cosmic platform: the object-relational mapper: queries entities into data sets.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.standin.orm.Orm;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The number of matching objects. */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Orm.count(entityName, filters);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return Orm.queryDataSet(entityName, selectFields, filters, null, 0, -1, false);
    }

    /** The rows from..from+length-1 (length <= 0: all from there). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length) {
        return Orm.queryDataSet(entityName, selectFields, filters, orderBys, from, length, false);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top,
            WithEntityEntryDistinctable distinctable) {
        return Orm.queryDataSet(entityName, selectFields, filters, orderBys, 0, top, distinctable != null);
    }

    /** The names and types a query of those fields gives. */
    public RowMeta createRowMeta(String entityName, String selectFields) {
        return Orm.rowMeta(entityName, selectFields);
    }
}
