/*
 * Reads a decimal column from an algo row, returning zero when the row is null or the column value
 * is null.
 */
package kd.macc.faf.algo;

import java.math.BigDecimal;

import kd.bos.algo.Row;

public class FAFAlgoUtil {

    /**
     * 避免空值
     */
    public static BigDecimal safeGet(Row row, String name) {
        if (row != null) {
            BigDecimal decimal = row.getBigDecimal(name);
            if (decimal != null) {
                return decimal;
            }
        }

        return BigDecimal.ZERO;
    }
}
