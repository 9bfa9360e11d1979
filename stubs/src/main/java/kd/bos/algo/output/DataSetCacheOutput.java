// Stand-in for the Kingdee Cosmic platform: an Output storing the rows as a cached data set under its id.
package kd.bos.algo.output;

import kd.bos.algo.CacheHint;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.standin.algo.DataSetCache;

public class DataSetCacheOutput implements Output {

    private final String id = DataSetCache.newId();
    private final RowMeta rowMeta;
    private final CacheHint cacheHint;

    public DataSetCacheOutput(RowMeta rowMeta, CacheHint cacheHint) {
        this.rowMeta = rowMeta;
        this.cacheHint = cacheHint;
    }

    public String getId() {
        return id;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public CacheHint getCacheHint() {
        return cacheHint;
    }
}
