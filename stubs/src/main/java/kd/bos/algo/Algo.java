// Stand-in for the Kingdee Cosmic platform: entry point of the Algo engine (creates DataSets).
package kd.bos.algo;

import java.util.Iterator;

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

    public DataSet createDataSet(Input[] inputs) {
        throw new UnsupportedOperationException("stand-in: Algo engine (createDataSet from inputs)");
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        throw new UnsupportedOperationException("stand-in: Algo engine (createDataSet from rows)");
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        throw new UnsupportedOperationException("stand-in: Algo engine (createDataSetBuilder)");
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        throw new UnsupportedOperationException("stand-in: Algo engine (data set cache)");
    }

    public static void removeCacheDataSet(String cacheId) {
        throw new UnsupportedOperationException("stand-in: Algo engine (data set cache)");
    }
}
