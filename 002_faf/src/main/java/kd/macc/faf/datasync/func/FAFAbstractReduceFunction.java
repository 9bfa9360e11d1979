/*
 * Writes values into result rows after converting them to the declared type of the target field,
 * and hands out globally unique long ids in blocks of 200. The grouped reduce functions in this
 * package build on it and call setRowXValue and getId while assembling their output rows. A
 * subclass must assign newRowMeta before either setRowXValue or reduce runs, because every lookup
 * goes through it.
 */
package kd.macc.faf.datasync.func;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;

public abstract class FAFAbstractReduceFunction extends GroupReduceFunction {
    protected RowMeta newRowMeta;
    /**
     * Current block of pre-fetched global ids, consumed by getId from index pos upward.
     */
    protected long[] longs;

    /**
     * 结果集行赋值
     *
     * @param result result
     * @param key key
     * @param value value
     */
    public void setRowXValue(RowX result, String key, Object value) {
        // A null key is ignored, so callers can pass optional target names without checking them
        // first.
        if (key == null) {
            return;
        }
        Field field = newRowMeta.getField(key);
        DataType dataType = field.getDataType();
        if (DataType.StringType.equals(dataType)) {
            // A null string becomes an empty string, and any other value is stored through
            // toString, so 42L is stored as "42".
            if (value == null) {
                value = "";
            }
            result.set(newRowMeta.getFieldIndex(key), value.toString());
        } else if (DataType.LongType.equals(dataType)) {
            try {
                // A null leaves the field at its template default, for example 0L. Otherwise the
                // value is parsed from its string form, so "12" becomes 12L, and text that fails
                // to parse leaves the field unchanged.
                if (value != null) {
                    if (value instanceof Long) {
                        result.set(newRowMeta.getFieldIndex(key), value);
                    }
                    result.set(newRowMeta.getFieldIndex(key), Long.valueOf(value.toString()));
                }
            } catch (NumberFormatException e) {
            }
        } else if (DataType.BigDecimalType.equals(dataType)) {
            // A null leaves a decimal field as it was.
            if (value == null) {
                return;
            }
            if (value instanceof BigDecimal) {
                result.set(newRowMeta.getFieldIndex(key), value);
            } else {
                // Other types are converted through their string form, so the Double 1.5 becomes
                // "1.5" and then 1.5. Any conversion failure leaves the field untouched.
                try {
                    BigDecimal bigDecimal = new BigDecimal(value.toString());
                    result.set(newRowMeta.getFieldIndex(key), bigDecimal);
                } catch (Exception e) {
                }
            }
        } else if (DataType.IntegerType.equals(dataType)) {
            try {
                // Uses the same rules as the Long branch: a null is skipped, the value is parsed
                // from toString, and a parse failure keeps the previous value.
                if (value != null) {
                    if (value instanceof Integer) {
                        result.set(newRowMeta.getFieldIndex(key), value);
                    }
                    result.set(newRowMeta.getFieldIndex(key), Integer.valueOf(value.toString()));
                }
            } catch (NumberFormatException e) {
            }
        } else {
            // Fields of any other type get the raw value with no conversion.
            result.set(newRowMeta.getFieldIndex(key), value);
        }
    }

    protected int pos = 0;

    /**
     * Number of ids fetched from the database in each call to genGlobalLongIds.
     */
    private static final int COUNT = 200;

    protected Object getId() {
        // Refills under the instance lock once all 200 ids have been handed out. Calls 1 to 200
        // use the first block; call 201 fetches a new block and returns its element 0.
        synchronized (this) {
            if (longs == null || pos >= COUNT) {
                longs = DB.genGlobalLongIds(COUNT);
                pos = 0;
            }
            return longs[pos++];
        }
    }

}
