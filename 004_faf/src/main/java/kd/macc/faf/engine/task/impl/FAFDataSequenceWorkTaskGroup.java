/*
 * Runs data-fetching sub-tasks in order, sums their Long results, records progress in
 * FAFWorkTaskStatusConsumer, and runs an optional ending task afterwards. Constructors given a
 * task key reuse or create the status event for that key and push it to the status manager. Any
 * exception reported through onException marks the ending task for rollback. doTaskFinallyCleanUp
 * submits the ending task to the task manager and blocks until it finishes.
 */
package kd.macc.faf.engine.task.impl;

import java.io.Serializable;
import java.util.concurrent.Future;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.engine.task.IDataSequenceWorkTaskGroup;
import kd.macc.faf.engine.task.IDataWorkTask;
import kd.macc.faf.engine.task.IDataWorkTaskManager;
import kd.macc.faf.engine.task.IFinallyTask;
import kd.macc.faf.engine.task.IWorkTaskResultProcessor;
import kd.macc.faf.engine.task.status.FAFWorkTaskStatusConsumer;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.engine.task.status.IDataWorkTaskStatusMgr;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 实现取数进度取数结果统计的调度类实现
 */
public class FAFDataSequenceWorkTaskGroup extends IDataSequenceWorkTaskGroup<Long, IDataWorkTask, IDataSimpleWorkTaskStatisticStatus> {
    private final static Log logger = LogFactory.getLog(FAFDataSequenceWorkTaskGroup.class);

    /**finally task**/
    protected IFinallyTask endingTask;


    /**
     * This constructor registers no status event, turns reference updating off, and keeps errors
     * from being thrown.
     */
    public FAFDataSequenceWorkTaskGroup(Serializable taskKey, Serializable version) {
        super(taskKey, version, null);
        this.exceptionListener = this::onTaskError;
        this.updateReference = false;
        this.throwException = false; //不抛出异常
    }

    public FAFDataSequenceWorkTaskGroup(Serializable taskKey, Serializable version, IWorkTaskResultProcessor<IDataWorkTask> processTaskResultFunc) {
        super(taskKey, version, processTaskResultFunc);
        this.exceptionListener = ex -> onTaskError(ex);
        // A new event is only created when none is cached for the key; otherwise the field keeps
        // whatever value it inherited.
        if (this.workTaskStatusEvent == null &&taskKey != null) {
            if (this.getWorkTaskStatusMgr().getCachedWorkTaskStatusEvent(taskKey) == null) {
                // The total point count comes from calcTaskTotalStatisticsPoints.
                IDataSimpleWorkTaskStatisticStatus workTaskStatusEvent = new IDataSimpleWorkTaskStatisticStatus(taskKey, version, this.calcTaskTotalStatisticsPoints());
                //init
                try {
                    this.workTaskStatusEvent = workTaskStatusEvent;
                    this.getWorkTaskStatusMgr().updateTaskStatus(workTaskStatusEvent);
                } catch (InterruptedException e) {
                    // An interrupted status update is rethrown as an unchecked KDBizException with
                    // an empty error code and the original message.
                    throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                }
            }
        }
    }

    public FAFDataSequenceWorkTaskGroup(Serializable taskKey, Serializable version, IWorkTaskResultProcessor<IDataWorkTask> processTaskResultFunc, int totalCount) {
        super(taskKey, version, processTaskResultFunc);
        this.setTotalStatisticsPoints(totalCount);
        this.exceptionListener = ex -> onTaskError(ex);
        IDataSimpleWorkTaskStatisticStatus workTaskStatusEvent = null;
        if (this.workTaskStatusEvent == null && taskKey != null) {
            // An event cached for the key is reused and given the new total; otherwise a new event
            // is built with totalCount.
            workTaskStatusEvent = (IDataSimpleWorkTaskStatisticStatus) this.getWorkTaskStatusMgr().getCachedWorkTaskStatusEvent(taskKey);
            if (workTaskStatusEvent == null) {
                workTaskStatusEvent = new IDataSimpleWorkTaskStatisticStatus(taskKey, version, totalCount);
            } else {
                workTaskStatusEvent.updateTaskTotalTaskPoint(totalCount);
            }

            //init
            try {
                // The status is pushed in both cases before the field is assigned.
                this.getWorkTaskStatusMgr().updateTaskStatus(workTaskStatusEvent);
            } catch (InterruptedException e) {
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
            this.workTaskStatusEvent = workTaskStatusEvent;
        }
    }

    @Override
    protected Long processTaskResult(int taskIndex, IDataWorkTask workStep, Object taskResult) {
        // The parent's result handling runs before the sum is updated.
        super.processTaskResult(taskIndex, workStep, taskResult);
        if (taskResult instanceof Long) {
            if (this.taskResult != null) {
                this.taskResult += ((Long) taskResult);
            } else {
                this.taskResult = 0l;
            }
        }
        return this.taskResult;
    }

    @Override
    protected void doTaskFinallyCleanUp(boolean isCancelled, boolean withError) {
        // Without an ending task there is nothing to do at cleanup.
        if (endingTask != null) {
            if (endingTask instanceof IDataWorkTask) {
                // The rollback flag is set before submission, so the ending task already sees it
                // when it runs.
                if (isCancelled||withError) endingTask.setRollBack(true);
                IDataWorkTask<Long> task = (IDataWorkTask) endingTask;
                // The task goes to the shared task manager, and get blocks so cleanup does not
                // return until the ending task is done.
                Future<Long> subTaskResult = IDataWorkTaskManager.getInstance().submit(task);
                //阻塞等待结束任务执行完成
                try {
                    subTaskResult.get();
                } catch (Exception ex) {
                    // A failure in the ending task is reported through onException, which also
                    // sets the rollback flag on that task.
                    onException(ex);
                }
            } else {
                String simpleName = endingTask.getClass().getSimpleName() + " is not a task";
                // Any ending task that is not an IDataWorkTask stops cleanup with a KDBizException
                // naming its class.
                throw new KDBizException(simpleName);
            }
        }
    }

    /**
     * Stores only the latest exception, and builds the stack trace for the log only when info
     * logging is enabled.
     */
    protected boolean onTaskError(Throwable exception) {
        this.exception = exception;
        if (logger.isInfoEnabled()) {
            logger.info("执行任务异常PADataSequenceWorkTaskGroup：%s" + ExceptionUtils.getStackTrace(exception));
        }
        return true;
    }

    @Override
    protected boolean onException(Throwable exception) {
        // The parent's result is returned unchanged; any reported exception marks the ending task
        // for rollback.
        boolean result = super.onException(exception);
        if (endingTask != null) endingTask.setRollBack(true);  //有异常了，把回滚标志打到结束任务中
        return result;
    }

    @Override
    protected final IDataWorkTaskStatusMgr getWorkTaskStatusMgr() {
        return FAFWorkTaskStatusConsumer.getInstance();
    }

    public IFinallyTask getEndingTask() {
        return endingTask;
    }

    /**
     * Must be set before the run ends for cleanup to pick it up.
     */
    public void setEndingTask(IFinallyTask endingTask) {
        this.endingTask = endingTask;
    }
}
