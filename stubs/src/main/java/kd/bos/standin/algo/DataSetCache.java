// Stand-in for the Kingdee Cosmic platform: the local cache of Algo data sets (CachedDataSet by id, kept for the hint's time).
package kd.bos.standin.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** A cached data set expires when it hasn't been read for the hint's timeout. */
public final class DataSetCache {

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private DataSetCache() {
    }

    private static final class Entry implements CachedDataSet {
        private final String id;
        private final Table table;
        private final long timeoutMillis;
        private volatile long lastRead = System.currentTimeMillis();

        Entry(String id, Table table, long timeoutMillis) {
            this.id = id;
            this.table = table;
            this.timeoutMillis = timeoutMillis;
        }

        @Override
        public String getCacheId() {
            return id;
        }

        @Override
        public RowMeta getRowMeta() {
            return table.meta;
        }

        @Override
        public List<Row> getList(int start, int length) {
            lastRead = System.currentTimeMillis();
            List<Row> rows = new ArrayList<>();
            for (Object[] values : Relations.limit(table, start, length).rows) {
                rows.add(new AlgoRow(table.meta, values.clone()));
            }
            return rows;
        }

        @Override
        public DataSet toDataSet(Algo algo, boolean closeAfterRead) {
            lastRead = System.currentTimeMillis();
            if (closeAfterRead) {
                CACHE.remove(id);
            }
            return new LocalDataSet(table);
        }
    }

    /** Caches the rows under the id (a new one when null). */
    static CachedDataSet put(String id, Table table, CacheHint hint) {
        CacheHint h = hint == null ? CacheHint.getDefault() : hint;
        Entry entry = new Entry(id == null ? newId() : id, table,
                h.getUnit().toMillis(h.getTimeout()));
        CACHE.put(entry.id, entry);
        return entry;
    }

    /** A new cache id: "dataset-" and a number counting in the run, so that a script can name it. */
    public static String newId() {
        return "dataset-" + NEXT_ID.incrementAndGet();
    }

    public static CachedDataSet get(String id) {
        Entry entry = id == null ? null : CACHE.get(id);
        if (entry != null && System.currentTimeMillis() - entry.lastRead > entry.timeoutMillis) {
            CACHE.remove(id);
            entry = null;
        }
        if (entry == null) {
            throw new AlgoException("cached data set not found or expired: " + id);
        }
        entry.lastRead = System.currentTimeMillis();
        return entry;
    }

    public static void remove(String id) {
        if (id != null) {
            CACHE.remove(id);
        }
    }
}
