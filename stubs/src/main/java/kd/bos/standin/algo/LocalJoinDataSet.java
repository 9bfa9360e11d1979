// Stand-in for the Kingdee Cosmic platform: a join of two Algo data sets, awaiting its keys and its fields.
package kd.bos.standin.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.RowMeta;

/**
 * select(fields) looks each name up in the left fields first, then in the right ones;
 * select(left, right) reads each list from its own side. Without select: every left field, then
 * the right fields whose names the left side doesn't have.
 */
class LocalJoinDataSet implements JoinDataSet {

    private final Table left;
    private final Table right;
    private final boolean keepLeft;
    private final boolean keepRight;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private String[] fields;
    private String[] leftFields;
    private String[] rightFields;

    LocalJoinDataSet(Table left, Table right, boolean keepLeft, boolean keepRight) {
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
        this.keepRight = keepRight;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    @Override
    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    @Override
    public DataSet finish() {
        int l = left.meta.getFieldCount();
        int r = right.meta.getFieldCount();
        List<Object[][]> pairs = Relations.join(left.rows,
                Relations.indexes(left.meta, leftKeys.toArray(new String[0])), right.rows,
                Relations.indexes(right.meta, rightKeys.toArray(new String[0])), keepLeft, keepRight);
        List<Object[]> joined = new ArrayList<>(pairs.size());
        for (Object[][] pair : pairs) {
            Object[] values = new Object[l + r];
            if (pair[0] != null) {
                System.arraycopy(pair[0], 0, values, 0, l);
            }
            if (pair[1] != null) {
                System.arraycopy(pair[1], 0, values, l, r);
            }
            joined.add(values);
        }
        if (fields != null) {
            return new LocalDataSet(Relations.project(combined(true, true), joined, fields));
        }
        if (leftFields != null || rightFields != null) {
            Table fromLeft = Relations.project(combined(true, false), joined,
                    leftFields == null ? new String[0] : leftFields);
            Table fromRight = Relations.project(combined(false, true), joined,
                    rightFields == null ? new String[0] : rightFields);
            return new LocalDataSet(Relations.besides(fromLeft, fromRight));
        }
        List<String> names = new ArrayList<>(Arrays.asList(left.meta.getFieldNames()));
        for (String name : right.meta.getFieldNames()) {
            if (left.meta.getFieldIndex(name, false) < 0) {
                names.add(name);
            }
        }
        return new LocalDataSet(Relations.project(combined(true, true), joined, names.toArray(new String[0])));
    }

    /** The fields of the joined rows; a side not visible gets names no select item can reach. */
    private RowMeta combined(boolean leftVisible, boolean rightVisible) {
        Field[] all = new Field[left.meta.getFieldCount() + right.meta.getFieldCount()];
        int i = 0;
        for (Field f : left.meta.getFields()) {
            all[i++] = leftVisible ? f : new Field("\u0000" + i, f.getDataType());
        }
        for (Field f : right.meta.getFields()) {
            all[i++] = rightVisible ? f : new Field("\u0000" + i, f.getDataType());
        }
        return new RowMeta(all);
    }
}
