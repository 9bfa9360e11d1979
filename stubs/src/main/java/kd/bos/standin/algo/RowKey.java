// Stand-in for the Kingdee Cosmic platform: the values of a row's key fields, compared as the database would.
package kd.bos.standin.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

/** Numbers compare by value whatever their class (1, 1L, 1.00), dates by their instant. */
final class RowKey {

    private final Object[] values;
    private final int hash;

    RowKey(Object[] row, int[] indexes) {
        values = new Object[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            values[i] = normalize(row[indexes[i]]);
        }
        hash = Arrays.hashCode(values);
    }

    static Object normalize(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros();
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue()).stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v;
    }

    boolean hasNull() {
        for (Object v : values) {
            if (v == null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RowKey && Arrays.equals(values, ((RowKey) obj).values);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
