// Stand-in for the Kingdee Cosmic platform: a thread pool whose tasks run under a given request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        execute(task, RequestContextCreator.createForThreadPool());
    }

    public void execute(Runnable task, RequestContext context) {
        RequestContext rc = context != null ? context : RequestContextCreator.createForThreadPool();
        executor.execute(() -> {
            RequestContext.copyAndSet(rc);
            task.run();
        });
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        RequestContext rc = context != null ? context : RequestContextCreator.createForThreadPool();
        return executor.submit(() -> {
            RequestContext.copyAndSet(rc);
            return task.call();
        });
    }

    public void close() {
        executor.shutdown();
    }
}
