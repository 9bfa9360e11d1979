// Stand-in for the Kingdee Cosmic platform: the background threads of the process (one-off tasks, dispatched jobs), which the console and tests can wait for.
package kd.bos.standin.schedule;

public final class BackgroundThreads {

    private static final Object LOCK = new Object();
    private static int running;

    private BackgroundThreads() {
    }

    /** Starts the task on a new daemon thread of that name. */
    public static void start(String name, Runnable task) {
        synchronized (LOCK) {
            running++;
        }
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } finally {
                synchronized (LOCK) {
                    running--;
                    LOCK.notifyAll();
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Waits until every thread started so far (and those they started) has ended. */
    public static void awaitIdle() {
        synchronized (LOCK) {
            while (running > 0) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
