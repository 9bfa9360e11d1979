// Stand-in for the Kingdee Cosmic platform: the worker threads that run AlgoX jobs (one queue for asynchronous commits).
package kd.bos.standin.algo;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.standin.schedule.PoolThreads;

/**
 * Asynchronous commits run one after the other, in the order they were made, on one thread, once their committer
 * has handed in the jobs it commits together; their callbacks run there too. {@link #awaitIdle()} lets a test or the console wait for them.
 * A failed job reaches the callback (or the committer) as an exception whose cause is the error.
 */
public final class AlgoXJobs {

    private static final Log LOG = LogFactory.getLog(AlgoXJobs.class);
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor(daemon("algox-async"));
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(daemon("algox-job"));
    private static final Object LOCK = new Object();
    /** A queued job waits at most this long for its committer to hand in the jobs it commits together. */
    private static final long SETTLE_MILLIS = 10_000L;
    private static int pending;

    private AlgoXJobs() {
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            PoolThreads.track(t);
            return t;
        };
    }

    private static Runnable inContext(Runnable job) {
        RequestContext context = RequestContext.get();
        return () -> {
            RequestContext.copyAndSet(context);
            job.run();
        };
    }

    private static RuntimeException failure(String name, Throwable cause) {
        return new RuntimeException("AlgoX job " + name + " failed: " + cause.getMessage(), cause);
    }

    static void runAndWait(String name, Runnable job, long timeout, TimeUnit unit) {
        Future<?> future = WORKERS.submit(inContext(job));
        try {
            future.get(timeout, unit);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new RunningTimeoutException("AlgoX job " + name + " did not end within " + timeout + " " + unit);
        } catch (ExecutionException e) {
            throw failure(name, e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw failure(name, e);
        }
    }

    static void submit(String name, Runnable job, AlgoXCallBack callBack) {
        synchronized (LOCK) {
            pending++;
        }
        Thread committer = Thread.currentThread();
        Runnable work = inContext(() -> {
            boolean done = false;
            try {
                job.run();
                done = true;
            } catch (RuntimeException | Error e) {
                callBack.onFailed(failure(name, e));
            }
            if (done) {
                callBack.onFinished();
            }
        });
        QUEUE.execute(() -> {
            try {
                settle(committer);
                work.run();
            } catch (RuntimeException | Error e) {
                LOG.error("AlgoX job " + name + ": its callback failed", e);
            } finally {
                synchronized (LOCK) {
                    pending--;
                    LOCK.notifyAll();
                }
            }
        });
    }

    /**
     * Waits while the thread that committed is still at work (it may commit more jobs of the same request), as a
     * cluster starts a request's jobs once they are handed in: until it ends or waits for a few polls in a row.
     */
    private static void settle(Thread committer) {
        long deadline = System.currentTimeMillis() + SETTLE_MILLIS;
        int quiet = 0;
        while (committer != Thread.currentThread() && quiet < 3 && System.currentTimeMillis() < deadline) {
            Thread.State state = committer.getState();
            quiet = state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED ? 0 : quiet + 1;
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Waits until every asynchronous commit made so far (and those their callbacks made) has ended. */
    public static void awaitIdle() {
        synchronized (LOCK) {
            while (pending > 0) {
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
