// Stand-in for the Kingdee Cosmic platform: a DataSet kept in the data set cache under an id.
package kd.bos.algo;

import java.util.List;

public interface CachedDataSet {

    String getCacheId();

    RowMeta getRowMeta();

    List<Row> getList(int start, int length);

    DataSet toDataSet(Algo algo, boolean closeAfterRead);
}
