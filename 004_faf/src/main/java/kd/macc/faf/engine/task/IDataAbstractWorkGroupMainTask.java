/*
 * Drives a main task that fetches sub-steps one at a time and hands each to processSubTask, which
 * subclasses implement. doTaskJob loops until the task is cancelled, has an error, or
 * getNextSubTask returns nothing. Each fetched tuple carries the step and two flags: the first
 * forces a wait for earlier steps, and FALSE in the second makes the caller block on the step's
 * Future and process its result right away. Sub-steps share this task's TaskGroupCondition and
 * report status back to it as their listener. Their errors go to onSubTaskError, which can stop
 * the whole group.
 */
package kd.macc.faf.engine.task;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.engine.task.service.IDataWorkTaskStepProvider;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.event.IWorkTaskStatusChangeListener;
import kd.macc.faf.event.IWorkTaskStatusEvent;
import kd.macc.faf.model.impl.ThreeValueTuple;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 * @param <TASK_RESULT> 主任务最终结果类型
 * @param <TASK_STEP> 主任务内子任务类型
 * @param <TASK_STATUS> 任务状态事件的类型
 */
public abstract class IDataAbstractWorkGroupMainTask<TASK_RESULT, TASK_STEP extends Callable, TASK_STATUS extends IWorkTaskStatusEvent>
    extends IDataAbstractWorkTask<TASK_RESULT>
    implements IDataWorkTaskStepProvider<TASK_STEP>, IWorkTaskStatusChangeListener {
    private static final Log logger = LogFactory.getLog(IDataAbstractWorkGroupMainTask.class);

    /**
     * Handed to sub-steps by updateSubTaskReference, so their exceptions reach onSubTaskError.
     */
    protected IExceptionListener subTaskExceptionListener;

    /**
     * Defaults to false, so the first sub-step failure calls terminateOnError.
     */
    protected boolean continueOnSubTaskError;

    protected TASK_STATUS workTaskStatusEvent;

    protected Serializable version;

    protected IDataAbstractWorkGroupMainTask(Serializable taskKey, Serializable version,
        IExceptionListener exceptionListener) {
        super(taskKey);
        this.version = version;
        this.exceptionListener = exceptionListener;
        this.continueOnSubTaskError = false;
        this.subTaskExceptionListener = ex -> onSubTaskError(ex);
    }

    protected IDataAbstractWorkGroupMainTask(Serializable taskKey, Serializable version, IExceptionListener exceptionListener, boolean throwException) {
        // Unlike the three-argument constructor, this one gives the task a new TaskGroupCondition
        // of its own.
        super(throwException, taskKey, exceptionListener, new TaskGroupCondition());
        this.version = version;
        this.exceptionListener = exceptionListener;
        this.continueOnSubTaskError = false;
        this.subTaskExceptionListener = ex -> onSubTaskError(ex);
    }

    protected abstract Future processSubTask(TASK_STEP subWorkTask);

    protected abstract TASK_RESULT processTaskResult(int taskIndex, TASK_STEP taskStep, Object taskResult);

    @Override
    protected TASK_RESULT doTaskJob() {
        ThreeValueTuple<TASK_STEP, Boolean, Boolean> workTaskInfo;
        int taskIndex = 0;

        initializeTaskJob();

        // isCancelled is checked before and after hasSubTask and may itself call cancel(); the
        // loop also ends when the next step or its tuple is null.
        while (!this.isCancelled() && !this.isError() && hasSubTask() && !this.isCancelled() && !this.isError() && (workTaskInfo = getNextSubTask()) != null
            && workTaskInfo.getKey() != null) {
            // A TRUE first flag means this step may start only after all outstanding steps have
            // finished.
            if (Boolean.TRUE.equals(workTaskInfo.getElement())) {
                // 序列化必须等待之前的任务结束
                waitSubTaskCompleted();
            }
            if (!this.isCancelled() && !this.isError()) {
                executeSubTask(taskIndex++, workTaskInfo);
            }
        }

        // After the last step, waits for the steps still running and returns the final result.
        return waitSubTaskCompleted();
    }

    protected void executeSubTask(int taskIndex, ThreeValueTuple<TASK_STEP, Boolean, Boolean> workTaskInfo) {
        TASK_STEP subWorkTask = workTaskInfo.getKey();
        // Only steps that ask for it through getUpdateReference are linked to the shared
        // condition, listener and exception listener.
        if (subWorkTask instanceof IDataWorkTask && ((IDataWorkTask)subWorkTask).getUpdateReference()) {
            subWorkTask = (TASK_STEP) updateSubTaskReference((IDataWorkTask)subWorkTask);
        }
        Future subTaskResult = processSubTask(subWorkTask);
        // A FALSE second flag forces synchronous handling: block on the Future and process its
        // result here; failures go to onSubTaskError.
        if (subTaskResult != null && Boolean.FALSE.equals(workTaskInfo.getValue())) {
            // 不允许异步处理
            try {
                processTaskResult(taskIndex, subWorkTask, subTaskResult.get());
            } catch (Exception ex) {
                onSubTaskError(ex);
            }
        }
    }

    /**
     * The base version has nothing pending and returns the stored result; the parallel group
     * overrides it to wait on its workers.
     */
    protected TASK_RESULT waitSubTaskCompleted() {
        return taskResult;
    }

    protected boolean onSubTaskError(Throwable ex) {
        logger.error(ex.getMessage(), ex);
        // When continuing is not allowed, the group is stopped before the error is passed to
        // onException.
        if (!continueOnSubTaskError) {
            terminateOnError();
        }
        return onException(ex);
    }

    protected void initializeTaskJob() {
        // 加载任务状态事件
        getWorkTaskStatusEvent();
    }

    @Override
    public TASK_RESULT getResult() {
        // 以下阶段码直接返回已有结果，其余等待子任务完成
        switch (taskStageCode.get()) {
            case -9:
            case 9:
            case 10:
                return taskResult;
            default:
                return waitSubTaskCompleted();
        }
    }

    public TASK_STATUS getWorkTaskStatusEvent() {
        // Built once: uses the status event cached for this task key if there is one, otherwise a
        // new statistic status made from the key, the version and calcTaskTotalStatisticsPoints().
        if (workTaskStatusEvent == null) {
            IWorkTaskStatusEvent cachedWorkTaskStatusEvent =
                getWorkTaskStatusMgr().getCachedWorkTaskStatusEvent(getTaskKey());
            workTaskStatusEvent =
                cachedWorkTaskStatusEvent == null ? (TASK_STATUS)new IDataSimpleWorkTaskStatisticStatus(getTaskKey(),
                    version, calcTaskTotalStatisticsPoints()) : (TASK_STATUS)cachedWorkTaskStatusEvent;
        }
        return workTaskStatusEvent;
    }

    public void setWorkTaskStatusEvent(TASK_STATUS workTaskStatusEvent) {
        this.workTaskStatusEvent = workTaskStatusEvent;
    }

    @Override
    public boolean isCancelled() {
        // While the condition is active, every call asks the status manager and, when cancellation
        // is requested, cancels this task as a side effect.
        if (taskGroupCondition.active) {
            // 检查是否需要取消
            if (getWorkTaskStatusMgr().checkTaskCancelStatus(taskKey, true)) {
                cancel();
                return true;
            } else {
                return false;
            }
        }
        return taskGroupCondition.cancelMode;
    }

    public long getTaskExecutionTime() {
        return getWorkTaskStatusEvent().getTaskExecutionTime();
    }

    /**
     * These status hooks do nothing here; the parallel group overrides afterTaskCompleted.
     */
    @Override
    public void beforeTaskStart(Object taskKey, Callable srcWorkTask) {
    }

    @Override
    public void afterTaskCompleted(Object taskKey, Callable srcWorkTask, Object taskResult) {
    }

    @Override
    public void onTaskError(Object taskKey, Callable srcWorkTask, Throwable error) {
    }

    /**
     * 子任务和主任务指向同一份控制参数，方便主任务向子任务传递状态信息
     */
    protected IDataWorkTask updateSubTaskReference(IDataWorkTask subWorkTask) {
        // Sets the same condition object, so a cancel flag set by the main task is seen by the
        // sub-step.
        subWorkTask.setTaskGroupCondition(taskGroupCondition);
        // Registers this task as the listener, so sub-step completion reaches afterTaskCompleted.
        subWorkTask.setTaskStatusChangeListener(this);
        if (subWorkTask instanceof IDataAbstractWorkTask) {
            ((IDataAbstractWorkTask)subWorkTask).setExceptionListener(subTaskExceptionListener);
        }
        return subWorkTask;
    }

    @Override
    public TaskGroupCondition getTaskGroupCondition() {
        return taskGroupCondition;
    }

    @Override
    public void setTaskGroupCondition(TaskGroupCondition taskGroupCondition) {
        this.taskGroupCondition = taskGroupCondition;
    }

    public IExceptionListener getSubTaskExceptionListener() {
        return subTaskExceptionListener;
    }

    public void setSubTaskExceptionListener(IExceptionListener subTaskExceptionListener) {
        this.subTaskExceptionListener = subTaskExceptionListener;
    }

    public boolean isContinueOnSubTaskError() {
        return continueOnSubTaskError;
    }

    public void setContinueOnSubTaskError(boolean continueOnSubTaskError) {
        this.continueOnSubTaskError = continueOnSubTaskError;
    }

    public Serializable getVersion() {
        return version;
    }

    public void setVersion(Serializable version) {
        this.version = version;
    }
}
