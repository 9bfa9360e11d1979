// Stand-in for the Kingdee Cosmic platform: an Algo DataSet over rows held in memory.
package kd.bos.standin.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Every operation builds a new data set from the rows not yet read, leaving this one as it is;
 * iterating reads the rows once (the data set is its own iterator).
 */
public class LocalDataSet implements DataSet {

    private final Table table;
    private int cursor;

    LocalDataSet(Table table) {
        this.table = table;
    }

    /** The rows not read yet. */
    Table remaining() {
        return cursor == 0 ? table : new Table(table.meta, table.rows.subList(cursor, table.rows.size()));
    }

    /** The rows of any data set not read yet (another implementation is read through). */
    static Table tableOf(DataSet dataSet) {
        if (dataSet instanceof LocalDataSet) {
            return ((LocalDataSet) dataSet).remaining();
        }
        RowMeta meta = dataSet.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object[] values = new Object[meta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return new Table(meta, rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return table.meta;
    }

    @Override
    public DataSet select(String[] fields) {
        return new LocalDataSet(Relations.select(remaining(), fields));
    }

    @Override
    public DataSet map(MapFunction function) {
        Table t = remaining();
        RowMeta resultMeta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>(t.rows.size());
        for (Object[] row : t.rows) {
            Object[] result = function.map(new AlgoRow(t.meta, row.clone()));
            if (result != null) {
                out.add(result);
            }
        }
        return new LocalDataSet(new Table(resultMeta, out));
    }

    @Override
    public DataSet filter(FilterFunction function) {
        Table t = remaining();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : t.rows) {
            if (function.test(new AlgoRow(t.meta, row.clone()))) {
                out.add(row);
            }
        }
        return new LocalDataSet(new Table(t.meta, out));
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        return new LocalDataSet(Relations.addExpressions(remaining(), expressions, aliases));
    }

    @Override
    public DataSet removeFields(String[] fields) {
        return new LocalDataSet(Relations.removeFields(remaining(), fields));
    }

    @Override
    public GroupbyDataSet groupBy() {
        return new LocalGroupbyDataSet(remaining(), new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new LocalGroupbyDataSet(remaining(), fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new LocalJoinDataSet(remaining(), tableOf(right), false, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new LocalJoinDataSet(remaining(), tableOf(right), true, false);
    }

    @Override
    public JoinDataSet fullJoin(DataSet right) {
        return new LocalJoinDataSet(remaining(), tableOf(right), true, true);
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    @Override
    public DataSet union(DataSet[] others) {
        List<Table> tables = new ArrayList<>();
        for (DataSet other : others) {
            tables.add(tableOf(other));
        }
        return new LocalDataSet(Relations.union(remaining(), tables));
    }

    @Override
    public DataSet orderBy(String[] fields) {
        return new LocalDataSet(Relations.orderBy(remaining(), fields));
    }

    @Override
    public DataSet distinct() {
        return new LocalDataSet(Relations.distinct(remaining()));
    }

    @Override
    public DataSet limit(int start, int length) {
        return new LocalDataSet(Relations.limit(remaining(), start, length));
    }

    @Override
    public int count(String field, boolean distinct) {
        return Relations.count(remaining(), field, distinct);
    }

    @Override
    public DataSet copy() {
        return new LocalDataSet(remaining());
    }

    @Override
    public CachedDataSet cache(CacheHint cacheHint) {
        return DataSetCache.put(null, remaining(), cacheHint);
    }

    @Override
    public boolean hasNext() {
        return cursor < table.rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("no more rows in the data set");
        }
        return new AlgoRow(table.meta, table.rows.get(cursor++).clone());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** Nothing to free: the rows are shared with the data sets made from this one. */
    @Override
    public void close() {
        cursor = table.rows.size();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(Arrays.toString(table.meta.getFieldNames()));
        for (Object[] row : remaining().rows) {
            s.append('\n').append(Arrays.toString(row));
        }
        return s.toString();
    }
}
