// Stand-in for the Kingdee Cosmic platform: the id generator: one in-process sequence of long ids, shared by every table.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    /** Starts high so that generated ids don't meet the small ids of rows a test loads itself. */
    private final AtomicLong next = new AtomicLong(1_000_000_000_000_000L);

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return next.incrementAndGet();
    }

    public long[] genLongIds(int count) {
        long last = next.addAndGet(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = last - count + 1 + i;
        }
        return ids;
    }
}
