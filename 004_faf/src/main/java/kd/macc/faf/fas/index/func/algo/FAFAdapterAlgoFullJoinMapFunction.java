/*
 * Adapts FAFJoinFunction to a row-by-row map over an already joined dataset. Each input row must
 * hold the left select columns followed by the right select columns. map splits them back into two
 * rows and merges them into the join function's layout.
 */
package kd.macc.faf.fas.index.func.algo;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.RowX;

public class FAFAdapterAlgoFullJoinMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private final FAFAdapterAlgoFullJoin join;

    public FAFAdapterAlgoFullJoinMapFunction(FAFAdapterAlgoFullJoin join) {
        this.join = join;
    }

    public Object[] map(Row row) {
        new RowX(((AbstractRow) row).values());

        Object[] values = ((AbstractRow) row).values();

        String[] leftSelect = this.join.getLeftSelect();
        Object[] left = new Object[leftSelect.length];
        // The first leftSelect.length values form the left row. With 5 left and 4 right columns,
        // values 0 to 4 go left and 5 to 8 go right.
        System.arraycopy(values, 0, left, 0, leftSelect.length);

        String[] rightSelect = this.join.getRightSelect();
        Object[] right = new Object[rightSelect.length];
        System.arraycopy(values, leftSelect.length, right, 0, rightSelect.length);

        // Both sides are passed as non-null rows here, so a key column takes the right value only
        // when the left value itself is null.
        RowX join = this.join.getFunc().join(new RowX(left), new RowX(right));
        return join.values();
    }

    public RowMeta getResultRowMeta() {
        return join.getResultRowMeta();
    }
}
