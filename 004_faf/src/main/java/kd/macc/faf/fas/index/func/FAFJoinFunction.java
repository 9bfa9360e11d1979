/*
 * Merges one left row and one right row into a single row: all left fields, then the right fields
 * without the join keys. Both sides must carry the join keys as their first onfields.length
 * columns, in the same order. A key column takes the left value unless it is null, and a null row
 * on either side reads as all nulls.
 */
package kd.macc.faf.fas.index.func;

import java.util.Arrays;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

public class FAFJoinFunction extends JoinFunction {

    private static final Long serialVersionUID = 1L;
    private final RowMeta resultRowMeta;
    private final String[] onfields;
    private final int leftCount;
    private final int newLength;

    public FAFJoinFunction(RowMeta left, RowMeta right, String[] onfields) {
        super.setLeftSourceRowMeta(left);
        super.setRightSourceRowMeta(right);
        this.onfields = onfields;
        leftCount = left.getFieldCount();
        int rightCount = right.getFieldCount();
        // With 5 left fields, 4 right fields and 2 keys, the result has 5 + 4 - 2 = 7 fields.
        newLength = leftCount + rightCount - onfields.length;

        // 以 left 作为主要结构, 追加 right 中除 onfields 外的字段
        Field[] newFields = Arrays.copyOf(left.getFields(), newLength);
        for (int i = leftCount; i < newLength; i++) {
            // The right index skips that side's leading key columns. With leftCount 5 and 2 keys,
            // result slot 5 takes right field 2.
            newFields[i] = right.getField(i - leftCount + onfields.length).copy();
        }
        resultRowMeta = new RowMeta(newFields);
    }

    public RowX join(RowX leftRow, RowX rightRow) {
        RowX newRowX = new RowX(newLength);

        // onfields, 取第一个不为空的字段
        for (int i = 0; i < onfields.length; i++) {
            Object left = safeGet(leftRow, i);
            Object right = safeGet(rightRow, i);
            // When both sides are null for a key, the result holds null.
            newRowX.set(i, left != null ? left : right);
        }

        // left 剩余的部分
        for (int i = onfields.length; i < leftCount; i++) {
            newRowX.set(i, safeGet(leftRow, i));
        }

        // right 中除 onfields 外的部分
        for (int i = leftCount; i < newLength; i++) {
            newRowX.set(i, safeGet(rightRow, i - leftCount + onfields.length));
        }
        return newRowX;
    }

    /**
     * A missing row yields null for every index rather than throwing.
     */
    public Object safeGet(RowX rowX, int index) {
        return rowX != null ? rowX.get(index) : null;
    }

    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
