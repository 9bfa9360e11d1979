/*
 * Runs a task group's steps in parallel on a bounded number of pooled worker tasks. processSubTask
 * puts each step on a shared queue and starts a SubWorkTaskWrapper only while the running-worker
 * count is below maxWorkerThreadCnt. Each started worker keeps popping steps from the queue and
 * passes every step's output to processTaskResult. When all workers are busy and steps are already
 * waiting, a suspend flag makes getNextSubTask block, so the main loop stops producing steps. The
 * flag is lifted when the backlog shrinks or a worker finishes. afterTaskCompleted unregisters
 * each finished worker and stores its result, and cancel clears the queue and cancels the futures
 * still running.
 */
package kd.macc.faf.engine.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.event.IWorkTaskStatusEvent;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.model.impl.ThreeValueTuple;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 * @param <TASK_RESULT> 并行任务最终结果类型
 * @param <TASK_STEP> 任务组内子任务类型
 * @param <TASK_STATUS> 任务状态事件的类型
 */
public abstract class IDataAbstractParallelWorkTaskGroup<TASK_RESULT, TASK_STEP extends Callable, TASK_STATUS extends IWorkTaskStatusEvent>
    extends IDataAbstractWorkGroupMainTask<TASK_RESULT, TASK_STEP, TASK_STATUS> {
    private static final Log logger = LogFactory.getLog(IDataAbstractParallelWorkTaskGroup.class);

    /**
     * Cap on concurrent workers, read from the shared task manager when the group is built;
     * setMaxWorkerThreadCnt changes the cap for later processSubTask calls but neither starts nor
     * stops workers.
     */
    protected int maxWorkerThreadCnt = IDataWorkTaskManager.getInstance().getMaxThreadCnt();
    /**
     * Incremented in processSubTask before the worker is submitted and decremented in
     * afterTaskCompleted, so it counts workers that are started but not yet reported complete.
     */
    protected AtomicInteger runningWorkerThreadCnt;
    /**
     * Maps a worker's UUID to the worker and its Future; put, remove and the cancel loop all
     * synchronize on this map itself.
     */
    protected Map<Object, Map.Entry<SubWorkTaskWrapper, Future>> registeredWorkThreads;
    /**
     * Holds each worker's results in a list under that worker's key; it is a plain HashMap,
     * written only inside the registeredWorkThreads lock.
     */
    protected Map<Object, List<Object>> completedTaskResults;
    /**
     * Steps not yet picked up; any worker may pop any step, so a step does not run on the worker
     * that was started when it was queued.
     */
    protected ConcurrentLinkedDeque<TASK_STEP> waitingTaskQueue;

    /**
     * While true, getNextSubTask blocks, which throttles the main loop in doTaskJob.
     */
    protected AtomicBoolean suspendGetNextTask;

    protected IDataAbstractParallelWorkTaskGroup(Serializable taskKey, Serializable version) {
        this(taskKey, version, null);
    }

    /**
     * 绑定每个任务结果子类化子任务辅助中间类
     */
    protected class SubWorkTaskWrapper extends IDataAbstractWorkTask<TASK_RESULT> {
        /**
         * Called after every step with the worker UUID, the step's index within this worker and
         * the step, plus the value returned by the step's call().
         */
        protected BiFunction<ThreeValueTuple<Object, Integer, TASK_STEP>, Object, TASK_RESULT> taskResultProcessFunc;

        protected SubWorkTaskWrapper(Object taskKey, IExceptionListener exceptionListener,
            TaskGroupCondition taskGroupCondition,
            BiFunction<ThreeValueTuple<Object, Integer, TASK_STEP>, Object, TASK_RESULT> taskResultProcessFunc) {
            super(taskKey, exceptionListener, taskGroupCondition);
            this.taskResultProcessFunc = taskResultProcessFunc;
        }

        /**
         * 将多个子任务按绑定线程重用
         */
        @Override
        protected TASK_RESULT doTaskJob() {
            // Step indexes count from 0 within each worker, so two workers can both report index
            // 0; the value returned is the result of the last step this worker processed.
            TASK_STEP taskStep;
            int taskIndex = 0;

            while (!this.isCancelled() && !waitingTaskQueue.isEmpty()) {
                try {
                    // Between the isEmpty check and pop, another worker can take the last step;
                    // pop then throws NoSuchElementException, which is caught below.
                    if ((taskStep = waitingTaskQueue.pop()) != null) {
                        taskResult =
                            taskResultProcessFunc.apply(new ThreeValueTuple<>(this.getTaskUUId(), taskIndex++, taskStep),
                                taskStep.call());
                    }
                } catch (Exception e) {
                    // An empty queue after a race ends this worker normally with null, not as a
                    // failure.
                    if (e instanceof NoSuchElementException) {
                        return null;
                    }
                    logger.error(e.getMessage(), e);
                    // Any other failure from a step or from result processing is logged and
                    // rethrown as KDBizException carrying the original message.
                    throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                }
            }

            return taskResult;
        }

        public BiFunction<ThreeValueTuple<Object, Integer, TASK_STEP>, Object, TASK_RESULT> getTaskResultProcessFunc() {
            return taskResultProcessFunc;
        }

        public void setTaskResultProcessFunc(
            BiFunction<ThreeValueTuple<Object, Integer, TASK_STEP>, Object, TASK_RESULT> taskResultProcessFunc) {
            this.taskResultProcessFunc = taskResultProcessFunc;
        }
    }

    protected IDataAbstractParallelWorkTaskGroup(Serializable taskKey, Serializable version,
        IExceptionListener exceptionListener) {
        super(taskKey, version, exceptionListener);
        // Parallel groups keep running when one step fails: onSubTaskError then skips
        // terminateOnError and only logs the error and passes it to onException.
        this.continueOnSubTaskError = true;
        this.suspendGetNextTask = new AtomicBoolean(false);
        this.waitingTaskQueue = new ConcurrentLinkedDeque<>();
        this.completedTaskResults = new HashMap<>(4);
        this.registeredWorkThreads = new ConcurrentHashMap<>(4);
        this.runningWorkerThreadCnt = new AtomicInteger(0);
    }

    protected IDataAbstractParallelWorkTaskGroup(Serializable taskKey, Serializable version,
        IExceptionListener exceptionListener, boolean throwException) {
        super(taskKey, version, exceptionListener, throwException);
        this.continueOnSubTaskError = true;
        this.suspendGetNextTask = new AtomicBoolean(false);
        this.waitingTaskQueue = new ConcurrentLinkedDeque<>();
        this.completedTaskResults = new HashMap<>(4);
        this.registeredWorkThreads = new ConcurrentHashMap<>(4);
        this.runningWorkerThreadCnt = new AtomicInteger(0);
    }

    /**
     * 重写获取下一个任务步骤的方法，增加了任务暂停处理逻辑
     */
    @Override
    public ThreeValueTuple<TASK_STEP, Boolean, Boolean> getNextSubTask() {
        // Polls with a one-second timed wait, so a missed notify delays resumption by at most a
        // second; an interrupt restores the flag and returns null, which ends doTaskJob's loop.
        while (suspendGetNextTask.get()) {
            // 等待挂起状态解除
            synchronized (suspendGetNextTask) {
                try {
                    suspendGetNextTask.wait(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return doGetNextSubTask();
    }

    protected abstract ThreeValueTuple<TASK_STEP, Boolean, Boolean> doGetNextSubTask();

    /**
     * 按最大线程数和最大等待任务数来限制子线程提交
     */
    @Override
    protected Future processSubTask(TASK_STEP subWorkTask) {
        if (subWorkTask == null) {
            return null;
        }

        Future taskFutureResult = null;
        // Example: with a cap of 4 and 4 running workers while 2 steps wait, fetching is
        // suspended; with 2 running workers a new worker is started instead.
        boolean canAddNewThread = (runningWorkerThreadCnt.get() < maxWorkerThreadCnt);
        if (!canAddNewThread && !waitingTaskQueue.isEmpty()) {
            // 通过挂起获取工作任务的方法，在线程池队列中始终保存最大线程数的任务数量
            changeGetNextTaskSuspendStatus(true);
            // Re-read after suspending, because a worker may have finished between the two reads;
            // if a slot opened, the suspension is lifted at once.
            canAddNewThread = (runningWorkerThreadCnt.get() < maxWorkerThreadCnt);
            if (canAddNewThread) {
                changeGetNextTaskSuspendStatus(false);
            }
        }
        // The step is queued even when no worker can be added; a running worker will pop it later.
        waitingTaskQueue.add(subWorkTask);

        synchronized (waitingTaskQueue) {
            // Wakes any thread blocked on the queue's monitor now that a step is available.
            waitingTaskQueue.notifyAll();
        }

        // 子线程进行缓存注册
        if (!waitingTaskQueue.isEmpty() && canAddNewThread) {
            // Counted before submission so a concurrent call sees the slot as taken.
            runningWorkerThreadCnt.incrementAndGet();
            SubWorkTaskWrapper taskWrapper = new SubWorkTaskWrapper(UUID.randomUUID().toString(), subTaskExceptionListener,
                taskGroupCondition, (taskInfo, taskResult) -> {
                TASK_RESULT task_result =
                    processTaskResult(taskInfo.getElement(), taskInfo.getValue(), taskResult);
                // After each processed step, fetching resumes once fewer steps wait than the cap.
                if (suspendGetNextTask.get() && waitingTaskQueue.size() < maxWorkerThreadCnt) {
                    changeGetNextTaskSuspendStatus(false);
                }
                return task_result;
            });
            updateSubTaskReference(taskWrapper);

            synchronized (registeredWorkThreads) {
                // Only newly started workers yield a Future; otherwise null is returned, and
                // executeSubTask then skips synchronous result handling for that step.
                registeredWorkThreads.put(taskWrapper.getTaskUUId(),
                    new IDataMapEntry<>(taskWrapper,
                        taskFutureResult = IDataWorkTaskManager.getInstance().submit(taskWrapper, false)));
            }
        }

        return taskFutureResult;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Clearing first makes running workers leave their loops after their current step.
        waitingTaskQueue.clear();
        boolean isCancelled;
        synchronized (taskGroupCondition) {
            isCancelled = taskGroupCondition.cancelMode;
        }
        // If the shared condition is already in cancel mode, the futures and the parent cancel are
        // skipped and true is returned.
        if (!isCancelled) {
            synchronized (registeredWorkThreads) {
                for (Map.Entry<SubWorkTaskWrapper, Future> taskEn : registeredWorkThreads.values()) {
                    if (taskEn.getValue() != null && !taskEn.getValue().isDone()) {
                        taskEn.getValue().cancel(true);
                    }
                }
            }
            return super.cancel(mayInterruptIfRunning);
        }
        return true;
    }

    @Override
    protected TASK_RESULT waitSubTaskCompleted() {
        // With nothing running, registered or queued, the stored result is returned without
        // waiting.
        if (runningWorkerThreadCnt.get() <= 0 && registeredWorkThreads.isEmpty() && waitingTaskQueue.isEmpty()) {
            return taskResult;
        }
        int taskIndex = 0;
        // Iterates the concurrent map while workers may unregister themselves, and blocks on each
        // Future's get() in turn.
        for (Map.Entry<SubWorkTaskWrapper, Future> taskEn : registeredWorkThreads.values()) {
            if (taskEn == null) {
                // 防止在执行过程中，同步块的执行结果为 null 的情况（概率存在），检测到为 null 就用 continue 略过
                continue;
            }
            try {
                processTaskResult(taskIndex++, (TASK_STEP)taskEn.getKey(), taskEn.getValue().get());
            } catch (InterruptedException e) {
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // With continueOnSubTaskError set, this logs and reports the error, and the loop
                // goes on to the next worker.
                onSubTaskError(ex);
            }
        }
        return taskResult;
    }

    /**
     * 挂起和唤醒获取新的任务单元
     *
     * @param suspend true 表示挂起，false 表示唤醒
     */
    protected void changeGetNextTaskSuspendStatus(boolean suspend) {
        // Calls that do not change the flag do nothing; only resuming notifies, because suspended
        // callers find out by polling the flag.
        if (suspend != suspendGetNextTask.get()) {
            suspendGetNextTask.set(suspend);

            if (!suspend) {
                synchronized (suspendGetNextTask) {
                    suspendGetNextTask.notifyAll();
                }
            }
        }
    }

    /**
     * 移除已完成子任务的注册信息并记录其结果
     */
    @Override
    public void afterTaskCompleted(Object taskKey, Callable srcWorkTask, Object taskResult) {
        synchronized (registeredWorkThreads) {
            // Removal and result recording happen under the same lock as registration in
            // processSubTask.
            registeredWorkThreads.remove(taskKey);
            completedTaskResults.computeIfAbsent(taskKey, v -> new LinkedList<>())
                .add(taskResult);
        }
        // Example: with a cap of 4 and 4 running, the decrement gives 3 < 4, so fetching resumes.
        if (runningWorkerThreadCnt.decrementAndGet() < maxWorkerThreadCnt) {
            changeGetNextTaskSuspendStatus(false);
        }
    }

    public boolean getSuspendGetNextTask() {
        return suspendGetNextTask.get();
    }

    public int getMaxWorkerThreadCnt() {
        return maxWorkerThreadCnt;
    }

    public void setMaxWorkerThreadCnt(int maxWorkerThreadCnt) {
        this.maxWorkerThreadCnt = maxWorkerThreadCnt;
    }

    public int getRunningWorkerThreadCnt() {
        return runningWorkerThreadCnt.get();
    }
}
