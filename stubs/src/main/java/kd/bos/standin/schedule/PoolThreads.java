// Stand-in for the Kingdee Cosmic platform: the worker threads of the thread pools, which the console and tests can wait for.
package kd.bos.standin.schedule;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A pool's tasks may loop for ever waiting for work (a dispatcher), so "done" is when no pool thread runs: every
 * thread has ended or waits, and stays so for a few polls.
 */
public final class PoolThreads {

    private static final Set<Thread> THREADS = ConcurrentHashMap.newKeySet();
    private static final int QUIET_POLLS = 5;
    private static final long POLL_MILLIS = 10;

    private PoolThreads() {
    }

    public static void track(Thread thread) {
        THREADS.add(thread);
    }

    /** Waits until no pool thread has been running (or about to run) for QUIET_POLLS polls in a row. */
    public static void awaitQuiet() {
        int quiet = 0;
        while (!THREADS.isEmpty() && quiet < QUIET_POLLS) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            THREADS.removeIf(t -> t.getState() == Thread.State.TERMINATED);
            quiet = THREADS.stream().anyMatch(PoolThreads::busy) ? 0 : quiet + 1;
        }
    }

    private static boolean busy(Thread thread) {
        Thread.State state = thread.getState();
        return state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING && state != Thread.State.TERMINATED;
    }
}
