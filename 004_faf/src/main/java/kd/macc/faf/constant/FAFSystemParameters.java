/*
 * Returns a fixed write batch size of 1500 through a static getter.
 */
package kd.macc.faf.constant;

public class FAFSystemParameters {
    private static int TaskDBWriteBatchSize = 1500;

    public static int getTaskDBWriteBatchSize() {
        return TaskDBWriteBatchSize;
    }
}
