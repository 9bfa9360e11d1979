// Stand-in for the Kingdee Cosmic platform: entry point of the Algo engine (creates DataSets).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.standin.algo.DataSetCache;
import kd.bos.standin.algo.DataSets;

public class Algo {

    private final String name;

    protected Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public String getName() {
        return name;
    }

    /** The rows of the inputs (OrmInput through the ORM, CustomizedInput through its iterator), one after the other. */
    public DataSet createDataSet(Input[] inputs) {
        return DataSets.fromInputs(inputs);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(rows.next());
        }
        return DataSets.fromRows(rowMeta, list);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return () -> DataSets.fromRows(rowMeta, new ArrayList<>());
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return DataSetCache.get(cacheId);
    }

    public static void removeCacheDataSet(String cacheId) {
        DataSetCache.remove(cacheId);
    }
}
