// Stand-in for the Kingdee Cosmic platform: an AlgoX join of two data flows, keyed by on(...), merged by its function.
package kd.bos.standin.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

/**
 * The function gets each matching pair (and, for outer joins, a row with null on the other side);
 * without a function the joined row is the left values then the right ones.
 */
class LocalJoinDataSetX extends LocalDataSetX implements JoinDataSetX {

    private final LocalDataSetX left;
    private final LocalDataSetX right;
    private final boolean keepLeft;
    private final boolean keepRight;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private JoinFunction function;

    LocalJoinDataSetX(LocalDataSetX left, LocalDataSetX right, boolean keepLeft, boolean keepRight) {
        super(left.session, null, null);
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
        this.keepRight = keepRight;
    }

    @Override
    public JoinDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    @Override
    public JoinDataSetX withFunc(JoinFunction function) {
        if (function.getLeftSourceRowMeta() == null) {
            function.setLeftSourceRowMeta(left.getRowMeta());
        }
        if (function.getRightSourceRowMeta() == null) {
            function.setRightSourceRowMeta(right.getRowMeta());
        }
        this.function = function;
        return this;
    }

    @Override
    public RowMeta getRowMeta() {
        if (function != null) {
            return function.getResultRowMeta();
        }
        Field[] all = Arrays.copyOf(left.getRowMeta().getFields(),
                left.getRowMeta().getFieldCount() + right.getRowMeta().getFieldCount());
        System.arraycopy(right.getRowMeta().getFields(), 0, all, left.getRowMeta().getFieldCount(),
                right.getRowMeta().getFieldCount());
        return new RowMeta(all);
    }

    @Override
    Table compute(LocalJobSession.Run run) {
        Table l = left.table(run);
        Table r = right.table(run);
        List<Object[][]> pairs = Relations.join(l.rows, Relations.indexes(l.meta, leftKeys.toArray(new String[0])),
                r.rows, Relations.indexes(r.meta, rightKeys.toArray(new String[0])), keepLeft, keepRight);
        int lw = l.meta.getFieldCount();
        int rw = r.meta.getFieldCount();
        List<Object[]> out = new ArrayList<>(pairs.size());
        for (Object[][] pair : pairs) {
            if (function != null) {
                RowX joined = function.join(pair[0] == null ? null : new RowX(pair[0].clone()),
                        pair[1] == null ? null : new RowX(pair[1].clone()));
                if (joined != null) {
                    out.add(joined.values().clone());
                }
            } else {
                Object[] values = new Object[lw + rw];
                if (pair[0] != null) {
                    System.arraycopy(pair[0], 0, values, 0, lw);
                }
                if (pair[1] != null) {
                    System.arraycopy(pair[1], 0, values, lw, rw);
                }
                out.add(values);
            }
        }
        return new Table(getRowMeta(), out);
    }
}
