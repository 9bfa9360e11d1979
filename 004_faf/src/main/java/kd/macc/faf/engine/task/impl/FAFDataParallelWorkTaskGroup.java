/*
 * Runs queued Callable sub-tasks while holding a distributed lock named by an entity number, and
 * sums their Long results. Callers add work through addSubTask, which appends to the queue and
 * wakes threads waiting on the queue's monitor. doGetNextSubTask takes from the head, and
 * hasSubTask reports whether any work is left. Sub-task errors pass through the exception
 * listener, which can first forward them to a group-level listener and then stores them.
 */
package kd.macc.faf.engine.task.impl;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;

import kd.bos.dlock.DLock;
import kd.macc.faf.engine.task.IDataAbstractParallelWorkTaskGroup;
import kd.macc.faf.engine.task.IDataWorkTask;
import kd.macc.faf.engine.task.IWorkTaskResultProcessor;
import kd.macc.faf.engine.task.status.FAFWorkTaskStatusConsumer;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.engine.task.status.IDataWorkTaskStatusMgr;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.model.impl.ThreeValueTuple;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 * @description 同时有多个任务并发的子任务调度类
 */
public class FAFDataParallelWorkTaskGroup extends IDataAbstractParallelWorkTaskGroup<Long, Callable<Long>, IDataSimpleWorkTaskStatisticStatus> {

    /**
     * Used by several threads; the concurrent deque handles add and pop without outside locking,
     * and its monitor serves only as the wake-up signal.
     */
    protected ConcurrentLinkedDeque<Callable> waitingSubTaskQueue =
            new ConcurrentLinkedDeque<Callable>();
    private String entityNumber;

    protected FAFDataParallelWorkTaskGroup(Serializable taskKey, Serializable version,
                                           IWorkTaskResultProcessor<IDataWorkTask> processTaskResultFunc, String entityNumber) {
        super(taskKey, version, null);
        // The parent gets a null listener, so this one, which only records the error, is set
        // afterwards.
        this.exceptionListener = ex -> onTaskError(ex);
        this.entityNumber = entityNumber;

    }

    protected FAFDataParallelWorkTaskGroup(Serializable taskKey, Serializable version,
                                           IWorkTaskResultProcessor<IDataWorkTask> processTaskResultFunc, String entityNumber, IExceptionListener groupExceptionListener) {
        super(taskKey, version, null);
        // The group listener sees the error first; when it is null, only onTaskError runs.
        this.exceptionListener = ex -> {
            if (groupExceptionListener != null)
                groupExceptionListener.onError(ex);
            return onTaskError(ex);
        };
        this.entityNumber = entityNumber;

    }

    @Override
    protected Long doTaskJob() {
        //tryLock
        try (DLock lock = DLockHelper.create(this.entityNumber)) {
            // Unlike the extracting task, failing to get the lock here throws an
            // IllegalStateException naming the entity.
            if (lock.tryLock(1000)) {
                try {
                    super.doTaskJob();
                } finally {
                    lock.unlock();
                }
            } else {
                throw new IllegalStateException("计算任务获取锁超时：" + this.entityNumber);
            }
        }
        // The job returns 0 no matter what the sub-tasks produced; the running sum stays in
        // taskResult.
        return 0L;
    }

    @Override
    protected ThreeValueTuple<Callable<Long>, Boolean, Boolean> doGetNextSubTask() {
        // pop removes from the head while add appends at the tail, so sub-tasks come out in the
        // order they were added; pop throws NoSuchElementException on an empty deque.
        return new ThreeValueTuple<>(waitingSubTaskQueue.pop(), Boolean.FALSE, Boolean.TRUE);
    }

    @Override
    protected Long processTaskResult(int taskIndex, Callable<Long> task, Object taskResult) {
        // Non-Long results, null included, leave the sum as it is; for example, results 3 then 4
        // take taskResult from null to 3 and then to 7.
        if (taskResult instanceof Long) {
            if (this.taskResult != null) {
                this.taskResult += ((Long) taskResult);
            } else {
                this.taskResult = (Long) taskResult;
            }
        }
        return this.taskResult;
    }

    @Override
    public boolean hasSubTask() {
        return !waitingSubTaskQueue.isEmpty();
    }


    protected boolean onTaskError(Throwable exception) {
        this.exception = exception;
        return true;
    }


    /**
     * A null task is ignored, and reference updating only applies to IDataWorkTask instances.
     */
    public void addSubTask(Callable<Long> subWorkTask, boolean updateReference) {
        if (subWorkTask != null) {
            if (updateReference && subWorkTask instanceof IDataWorkTask) {
                this.updateSubTaskReference((IDataWorkTask) subWorkTask);
            }
            waitingSubTaskQueue.add(subWorkTask);

            // notifyAll must be called while holding the monitor, hence the synchronized block;
            // without it Java throws IllegalMonitorStateException.
            synchronized (waitingSubTaskQueue) {
                waitingSubTaskQueue.notifyAll();
            }
        }
    }

    @Override
    protected IDataWorkTaskStatusMgr getWorkTaskStatusMgr() {
        return FAFWorkTaskStatusConsumer.getInstance();
    }

}
