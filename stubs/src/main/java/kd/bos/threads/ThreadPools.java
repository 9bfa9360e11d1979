// Stand-in for the Kingdee Cosmic platform: makes named thread pools (local executors, daemon threads).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.standin.schedule.BackgroundThreads;
import kd.bos.standin.schedule.PoolThreads;

public final class ThreadPools {

    private ThreadPools() {
    }

    static ThreadFactory factory(String name) {
        AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            PoolThreads.track(t);
            return t;
        };
    }

    /** Runs the task once on a new thread under a copy of the caller's request context. */
    public static void executeOnce(String name, Runnable task) {
        RequestContext rc = RequestContextCreator.createForThreadPool();
        BackgroundThreads.start(name, () -> {
            RequestContext.copyAndSet(rc);
            task.run();
        });
    }

    public static ExecutorService newExecutorService(String name, int threads) {
        return Executors.newFixedThreadPool(threads, factory(name));
    }

    public static ThreadPool newCachedThreadPool(String name) {
        return new ThreadPool(Executors.newCachedThreadPool(factory(name)));
    }

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(Executors.newFixedThreadPool(threads, factory(name)));
    }
}
