/*
 * Keeps a row only when the long value of the named field is contained in the given set.
 */
package kd.macc.faf.fas.index.func.algo;

import java.util.Set;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

public class FAFResultFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;
    private final String field;
    private final Set<?> set;

    public FAFResultFilterFunction(String field, Set<?> set) {
        this.field = field;
        this.set = set;
    }

    public boolean test(Row row) {
        // The checks run in this order: a null field rejects every row, a null set accepts every
        // row, and an empty set rejects every row.
        if (field == null) {
            return false;
        }

        // 没有过滤集合时全部通过
        if (set == null) {
            return true;
        }
        if (set.isEmpty()) {
            return false;
        }
        Long value = row.getLong(field);
        // The value is boxed as Long, so a set holding Integer ids does not match it.
        return set.contains(value);
    }
}
