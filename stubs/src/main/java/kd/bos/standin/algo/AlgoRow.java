// Stand-in for the Kingdee Cosmic platform: the row an Algo DataSet gives out.
package kd.bos.standin.algo;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class AlgoRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    public AlgoRow(RowMeta rowMeta, Object[] values) {
        super(rowMeta, values);
    }
}
