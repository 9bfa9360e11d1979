// Stand-in for the Kingdee Cosmic platform: where an AlgoX DataSetX writes its rows.
package kd.bos.algo;

public interface Output {

    RowMeta getRowMeta();
}
