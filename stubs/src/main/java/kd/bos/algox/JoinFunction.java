// Stand-in for the Kingdee Cosmic platform: an AlgoX function merging a left and a right row (either may be null).
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class JoinFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    private RowMeta leftSourceRowMeta;
    private RowMeta rightSourceRowMeta;

    public void setLeftSourceRowMeta(RowMeta leftSourceRowMeta) {
        this.leftSourceRowMeta = leftSourceRowMeta;
    }

    public RowMeta getLeftSourceRowMeta() {
        return leftSourceRowMeta;
    }

    public void setRightSourceRowMeta(RowMeta rightSourceRowMeta) {
        this.rightSourceRowMeta = rightSourceRowMeta;
    }

    public RowMeta getRightSourceRowMeta() {
        return rightSourceRowMeta;
    }

    public abstract RowX join(RowX leftRow, RowX rightRow);

    public abstract RowMeta getResultRowMeta();
}
