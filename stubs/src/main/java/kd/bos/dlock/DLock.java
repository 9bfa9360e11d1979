// Stand-in for the Kingdee Cosmic platform: a named lock shared by the process (held per key, not per thread).
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    /** Holder of one key. A lock may be released from another thread than the one that took it. */
    private static final class Holder {
        final DLock owner;
        final Thread thread;
        int count;

        Holder(DLock owner, Thread thread) {
            this.owner = owner;
            this.thread = thread;
        }
    }

    private static final Object MONITOR = new Object();
    /**
     * The held keys live only in this static map, so the lock excludes callers inside this one
     * process alone; the platform's DLock is a distributed lock that is also held against other
     * servers.
     */
    private static final Map<String, Holder> HELD = new HashMap<>();

    private final String key;
    private final String desc;
    private final boolean reentrant;

    private DLock(String key, String desc, boolean reentrant) {
        this.key = key;
        this.desc = desc;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, null, false);
    }

    public static DLock create(String key, String desc) {
        return new DLock(key, desc, false);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key, null, true);
    }

    public static DLock createReentrant(String key, String desc) {
        return new DLock(key, desc, true);
    }

    public static void forceUnlock(String[] keys) {
        synchronized (MONITOR) {
            for (String k : keys) {
                HELD.remove(k);
            }
            MONITOR.notifyAll();
        }
    }

    public static DLockInfo getLockInfo(String key) {
        synchronized (MONITOR) {
            Holder h = HELD.get(key);
            return h == null ? null : new DLockInfo(key, h.owner.desc);
        }
    }

    public boolean tryLock() {
        synchronized (MONITOR) {
            return tryAcquire();
        }
    }

    public boolean tryLock(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (MONITOR) {
            while (!tryAcquire()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    MONITOR.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    private boolean tryAcquire() {
        Holder h = HELD.get(key);
        if (h == null) {
            h = new Holder(this, Thread.currentThread());
            HELD.put(key, h);
        } else if (!(reentrant && (h.owner == this || h.thread == Thread.currentThread()))) {
            return false;
        }
        h.count++;
        return true;
    }

    public void unlock() {
        synchronized (MONITOR) {
            Holder h = HELD.get(key);
            if (h != null && (h.owner == this || (reentrant && h.thread == Thread.currentThread()))) {
                if (--h.count <= 0) {
                    HELD.remove(key);
                    MONITOR.notifyAll();
                }
            }
        }
    }

    @Override
    public void close() {
        synchronized (MONITOR) {
            Holder h = HELD.get(key);
            if (h != null && h.owner == this) {
                HELD.remove(key);
                MONITOR.notifyAll();
            }
        }
    }

    @Override
    public String toString() {
        return "DLock[key=" + key + ", desc=" + desc + "]";
    }
}
