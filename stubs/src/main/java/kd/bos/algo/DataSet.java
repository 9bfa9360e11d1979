// Stand-in for the Kingdee Cosmic platform: an Algo data set (a lazily computed table of rows).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends AutoCloseable, Iterator<Row>, Iterable<Row> {

    RowMeta getRowMeta();

    DataSet select(String[] fields);

    DataSet map(MapFunction function);

    DataSet filter(FilterFunction function);

    /** Adds one field for each expression, named by the alias at the same position. */
    DataSet addFields(String[] expressions, String[] aliases);

    DataSet removeFields(String[] fields);

    GroupbyDataSet groupBy();

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet fullJoin(DataSet right);

    DataSet union(DataSet other);

    DataSet union(DataSet[] others);

    /** Sorted by the fields, each optionally followed by " desc". */
    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet limit(int start, int length);

    /** The number of rows (of distinct values of the field when {@code distinct}); reads the data set. */
    int count(String field, boolean distinct);

    /** An independent copy that can be read while this one is read too. */
    DataSet copy();

    CachedDataSet cache(CacheHint cacheHint);

    @Override
    void close();
}
