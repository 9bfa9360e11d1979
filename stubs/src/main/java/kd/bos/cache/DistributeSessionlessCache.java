// Stand-in for the Kingdee Cosmic platform: a shared key/value cache region (in-process, with expiry).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private static final class Entry {
        final Object value;
        final long deadline;

        Entry(Object value, long deadline) {
            this.value = value;
            this.deadline = deadline;
        }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public Object get(String key) {
        Entry e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (e.deadline > 0 && System.currentTimeMillis() > e.deadline) {
            entries.remove(key, e);
            return null;
        }
        return e.value;
    }

    public void put(String key, Object value) {
        entries.put(key, new Entry(value, 0L));
    }

    public void put(String key, Object value, int timeout, TimeUnit unit) {
        entries.put(key, new Entry(value, System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
