/*
 * Prepares a full join of two datasets keyed on the grouper fields. It holds the FAFJoinFunction
 * that merges a matched pair, plus one select list per side in which each key is aliased with a
 * left_ or right_ prefix, so both copies can sit in one joined row. Both the select lists and the
 * join function treat the grouper fields as the leading columns of each row meta, in grouper
 * order.
 */
package kd.macc.faf.fas.index.func.algo;

import kd.bos.algo.RowMeta;
import kd.macc.faf.fas.index.func.FAFJoinFunction;

public class FAFAdapterAlgoFullJoin {

    private final String[] leftFields;
    private final String[] rightFields;
    private final FAFJoinFunction func;

    public FAFAdapterAlgoFullJoin(RowMeta left, RowMeta right, String[] grouper) {
        // 合并逻辑
        this.func = new FAFJoinFunction(left, right, grouper);

        String[] leftFieldNames = left.getFieldNames();
        this.leftFields = new String[leftFieldNames.length];

        // onfields 以 left_ 前缀取别名
        for (int i = 0; i < grouper.length; i++) {
            // Grouper field "org" becomes "org as left_org". The key is read from position i of
            // the select list, not looked up by name.
            this.leftFields[i] = grouper[i] + " as left_" + grouper[i];
        }
        // 复制剩余字段
        if (leftFieldNames.length - grouper.length >= 0) {
            // Columns after the keys are selected under their own names, at the same positions
            // they hold in the row meta.
            System.arraycopy(leftFieldNames, grouper.length, this.leftFields, grouper.length, leftFieldNames.length - grouper.length);
        }

        String[] rightFieldNames = right.getFieldNames();
        this.rightFields = new String[rightFieldNames.length];
        // onfields 以 right_ 前缀取别名
        for (int i = 0; i < grouper.length; i++) {
            // The right side gets the same aliasing with a right_ prefix, so "org" becomes "org as
            // right_org".
            this.rightFields[i] = grouper[i] + " as right_" + grouper[i];
        }
        if (rightFieldNames.length - grouper.length >= 0) {
            System.arraycopy(rightFieldNames, grouper.length, this.rightFields, grouper.length, rightFieldNames.length - grouper.length);
        }
    }

    public String[] getLeftSelect() {
        return leftFields;
    }

    public String[] getRightSelect() {
        return rightFields;
    }

    public FAFJoinFunction getFunc() {
        return func;
    }

    public RowMeta getResultRowMeta() {
        return func.getResultRowMeta();
    }
}
