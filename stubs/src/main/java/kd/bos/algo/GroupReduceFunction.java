// Stand-in for the Kingdee Cosmic platform: an Algo function reducing the rows of one group to result rows.
package kd.bos.algo;

import java.io.Serializable;

public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<Row> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
