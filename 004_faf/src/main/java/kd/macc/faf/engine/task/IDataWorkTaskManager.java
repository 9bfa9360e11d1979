/*
 * Runs background work on BOS thread pools, with a cap on how many queued tasks run at once.
 * Callers pass a Runnable, Callable or IDataWorkTask to execute or submit. The helper path hands
 * the task straight to an uncapped cached pool, while the default path queues it and returns an
 * IDataFutureWrapper. One scheduler thread, started by the constructor, drains the queue in FIFO
 * order into the worker pool. Enqueues and task completions wake it through the waitingTaskCnt
 * monitor, and runningThreadCnt tracks how many scheduled tasks are running.
 */
package kd.macc.faf.engine.task;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class IDataWorkTaskManager {

    /**
     * Volatile so the double-checked lock in getInstance never gives another thread a manager
     * whose fields are not yet visible.
     */
    private static volatile IDataWorkTaskManager instance;

    public static IDataWorkTaskManager getInstance() {
        IDataWorkTaskManager localInstance = instance;
        if (localInstance == null) {
            synchronized (IDataWorkTaskManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    try {
                        // The lock keeps this to one manager, since each one starts its own
                        // scheduler loop. If construction throws, the error is logged and rethrown
                        // and instance stays null, so a later call tries again.
                        instance = localInstance = new IDataWorkTaskManager();
                    } catch (Exception e) {
                        logger.error("初始化基于BOS线程池的并行任务管理器失败:" + ExceptionUtils.getStackTrace(e));
                        throw e;
                    }
                }
            }
        }
        return localInstance;
    }

    private static final Log logger = LogFactory.getLog(IDataWorkTaskManager.class);

    //可用核心线程数
    protected int availableProcessors = Runtime.getRuntime().availableProcessors();
    //限制最大工作线程数
    protected int maxThreadCnt = availableProcessors * 4;
    //工作线程池最大size为最大工作线程数的16倍
    protected int workThreadPoolMaxSize = maxThreadCnt * 16;
    //数据处理线程池
    protected ThreadPool threadPool = ThreadPools.newCachedThreadPool("IDataTask_Worker_FAF");

    //助理线程池
    protected ThreadPool helperThreadPool = ThreadPools.newCachedThreadPool("IDataTask_Helper_FAF");

    //内部线程管理池
    protected ThreadPool jobMasterPool = ThreadPools.newFixedThreadPool("IDataTask_JobMaster_FAF", 1);

    //运行中的数据处理线程数
    protected AtomicInteger runningThreadCnt = new AtomicInteger(0);

    //等待调度的任务队列
    protected ConcurrentLinkedDeque<IDataFutureWrapper> waitingTaskQueue = new ConcurrentLinkedDeque();

    /**
     * Holds no count; it is only the monitor the scheduler waits on and that enqueues and
     * completions notify.
     */
    protected Object waitingTaskCnt = new Object();

    protected IDataWorkTaskManager() {
        //循环调度
        jobMasterPool.execute(() -> {
            // The loop never exits: an interrupt only ends the current wait, a runtime error is
            // logged, and the next pass starts.
            while (true) {
                try {
                    if (logger.isInfoEnabled()) {
                        logger.info(String.format("workThreadPoolMaxSize::%s , runningThreadCnt: %s", workThreadPoolMaxSize, runningThreadCnt.get()));
                    }

                    // Waits while the queue is empty or the running count has reached
                    // workThreadPoolMaxSize, which by default is processors * 4 * 16, so 512 with
                    // 8 processors. The 5 second limit forces a re-check even if a notification
                    // came before the wait began.
                    if (waitingTaskQueue.isEmpty() || workThreadPoolMaxSize <= runningThreadCnt.get()) {
                        synchronized (waitingTaskCnt) {
                            waitingTaskCnt.wait(5000);
                        }
                        continue;
                    }

                    // Only this thread removes from the queue, as jobMasterPool has one thread,
                    // and others only add. So the queue cannot become empty between the check
                    // above and here.
                    IDataFutureWrapper taskWrapper = waitingTaskQueue.removeFirst();
                    if (taskWrapper.srcWorkTask != null) {
                        Future result = threadPool.submit(new RunnableWorkTaskWrapper(
                                taskWrapper.srcWorkTask,
                                curWorkTaskWrapper -> {
                                    // Called from doTaskJob's finally block, so the slot is freed
                                    // and the scheduler woken whether the task returns or throws.
                                    runningThreadCnt.decrementAndGet();
                                    synchronized (waitingTaskCnt) {//通知调度线程
                                        waitingTaskCnt.notifyAll();
                                    }
                                }), taskWrapper.getTenantRequestContext());

                        // The caller's wrapper gets its backing Future only here, once the task
                        // has actually been scheduled.
                        taskWrapper.setSrcFuture(result);

                        runningThreadCnt.incrementAndGet();//占位
                    }
                } catch (InterruptedException e) {
                    //ignore
                } catch (RuntimeException e) {
                    logger.error("并行任务调度失败:" + ExceptionUtils.getStackTrace(e));
                }
            }
        });
    }

    /**
     * Adapts a Runnable, Callable or IDataWorkTask to IDataAbstractWorkTask. needReturnValue
     * selects between two cases: workTask1 is called and its result returned, or workTask2 is run
     * and null returned.
     */
    protected static class RunnableWorkTaskWrapper extends IDataAbstractWorkTask {
        private Callable workTask1;
        private Runnable workTask2;

        private final boolean needReturnValue;

        protected Consumer<RunnableWorkTaskWrapper> taskCompletedConsumer;

        protected RunnableWorkTaskWrapper(Runnable workTask, Consumer<RunnableWorkTaskWrapper> taskCompletedConsumer) {
            // A plain Runnable has no key, so the current time in milliseconds serves as the task
            // key.
            super(System.currentTimeMillis());
            this.workTask2 = workTask;
            this.needReturnValue = false;
            this.taskCompletedConsumer = taskCompletedConsumer;
        }

        protected RunnableWorkTaskWrapper(IDataWorkTask workTask, Consumer<RunnableWorkTaskWrapper> taskCompletedConsumer) {
            super(workTask.getTaskKey());
            this.workTask1 = workTask;
            this.needReturnValue = true;
            this.taskCompletedConsumer = taskCompletedConsumer;

            this.requestContext = workTask.getTenantRequestContext();
            if (this.requestContext == null) {
                this.requestContext = RequestContextCreator.createForThreadPool();
            }
        }

        protected RunnableWorkTaskWrapper(Callable workTask, Consumer<RunnableWorkTaskWrapper> taskCompletedConsumer) {
            super(System.currentTimeMillis());
            this.workTask1 = workTask;
            this.needReturnValue = true;
            this.taskCompletedConsumer = taskCompletedConsumer;
            this.requestContext = RequestContextCreator.createForThreadPool();
        }

        @Override
        protected Object doTaskJob() {
            try {
                if (needReturnValue) {
                    return workTask1.call();
                } else {
                    workTask2.run();
                }
                return null;
            } catch (Exception e) {
                // Any failure of the delegate reaches callers as a KDBizException carrying the
                // original exception and its message.
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            } finally {
                if (this.taskCompletedConsumer != null) {
                    this.taskCompletedConsumer.accept(this);
                }
            }
        }
    }

    /**
     * Both limits scale with the processor count: with 8 processors, reset(2, 8) gives
     * maxThreadCnt 16 and workThreadPoolMaxSize 64. The latter is the cap the scheduler checks.
     */
    public void reset(int maxThreadCoefficient, int ThreadPoolMaxSizeCoefficient) {
        this.maxThreadCnt = availableProcessors * maxThreadCoefficient;
        this.workThreadPoolMaxSize = availableProcessors * ThreadPoolMaxSizeCoefficient;
    }

    /**
     * A null task queues nothing and returns null. An explicit context replaces the task's own;
     * with none given, the task keeps its context or gets a fresh thread-pool context. The notify
     * wakes the scheduler instead of leaving it in its timed wait.
     */
    protected IDataFutureWrapper addToWaitingTaskQueue(IDataWorkTask workTask, RequestContext requestContext) {
        if (workTask == null) {
            return null;
        }
        if (requestContext != null) {
            workTask.setRequestContext(requestContext);
        } else if (workTask.getTenantRequestContext() == null) {
            workTask.setRequestContext(RequestContextCreator.createForThreadPool());
        }

        IDataFutureWrapper resultWrapper = new IDataFutureWrapper(workTask);

        waitingTaskQueue.addLast(resultWrapper);

        synchronized (waitingTaskCnt) {//通知调度线程
            waitingTaskCnt.notifyAll();
        }

        return resultWrapper;
    }

    public void execute(Runnable workTask) {
        execute(new RunnableWorkTaskWrapper(workTask, null));
    }

    public void execute(Runnable workTask, RequestContext requestContext) {
        execute(new RunnableWorkTaskWrapper(workTask, null), requestContext, false);
    }

    public void execute(IDataWorkTask<?> workTask) {
        execute(workTask, workTask.getTenantRequestContext(), false);
    }

    public void execute(IDataWorkTask<?> workTask, boolean asHelperThread) {
        execute(workTask, workTask.getTenantRequestContext(), asHelperThread);
    }

    /**
     * The helper path runs the task at once on the helper pool, outside the queue and the
     * running-task cap.
     */
    public void execute(IDataWorkTask<?> workTask, RequestContext requestContext, boolean asHelperThread) {
        if (requestContext == null) {
            requestContext = RequestContextCreator.createForThreadPool();
        }

        if (asHelperThread) {
            helperThreadPool.execute(workTask, requestContext);
        } else {
            addToWaitingTaskQueue(workTask, requestContext);
        }
    }

    public <T> Future<T> submit(Callable<T> workTask, boolean asHelperThread) {
        return submit(new RunnableWorkTaskWrapper(workTask, null), RequestContextCreator.createForThreadPool(), asHelperThread);
    }

    public <T> Future<T> submit(Callable<T> workTask, RequestContext requestContext, boolean asHelperThread) {
        if (requestContext == null) {
            requestContext = RequestContextCreator.createForThreadPool();
        }

        if (asHelperThread) {
            return helperThreadPool.submit(workTask, requestContext);
        }

        return addToWaitingTaskQueue(new RunnableWorkTaskWrapper(workTask, null), requestContext);
    }

    public <T> Future<T> submit(IDataWorkTask<T> workTask) {
        return addToWaitingTaskQueue(workTask, null);
    }

    public <T> Future<T> submit(IDataWorkTask<T> workTask, boolean asHelperThread) {
        if (asHelperThread) {
            // The helper path uses a fresh context instead of any context already set on the task.
            return helperThreadPool.submit(workTask, RequestContextCreator.createForThreadPool());
        }
        return addToWaitingTaskQueue(workTask, null);
    }

    public <T> Future<T> submit(IDataWorkTask<T> workTask, RequestContext requestContext) {
        return addToWaitingTaskQueue(workTask, requestContext);
    }

    public int getAvailableProcessors() {
        return availableProcessors;
    }

    public int getRunningThreadCnt() {
        return runningThreadCnt.get();
    }

    public int getMaxThreadCnt() {
        return maxThreadCnt;
    }
}
