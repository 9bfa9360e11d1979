/*
 * Extends the sequence group so that each sub-task error also sets withError on the shared
 * taskGroupCondition, before the parent stores and logs the error. The constructors that take a
 * group listener replace the parent's listener with one that notifies the group listener first.
 * The other constructors keep the parent's behaviour apart from the error flag.
 */
package kd.macc.faf.engine.task.impl;

import java.io.Serializable;

import kd.macc.faf.engine.task.IDataWorkTask;
import kd.macc.faf.engine.task.IWorkTaskResultProcessor;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 * @description 可以中断的父任务组实现类，转换成子任务出现异常后需要中断其他子任务
 **/
public class FAFDataSequenceInterruptWorkTaskGroup extends FAFDataSequenceWorkTaskGroup {

    public FAFDataSequenceInterruptWorkTaskGroup(Serializable taskKey, Serializable version, IWorkTaskResultProcessor<IDataWorkTask> processTaskResultFunc) {
        super(taskKey, version, processTaskResultFunc);
    }

    public FAFDataSequenceInterruptWorkTaskGroup(Serializable taskKey, Serializable version, IWorkTaskResultProcessor<IDataWorkTask> processTaskResultFunc, int totalCount) {
        super(taskKey, version, processTaskResultFunc, totalCount);
    }

    public FAFDataSequenceInterruptWorkTaskGroup(Serializable taskKey, Serializable version, IWorkTaskResultProcessor<IDataWorkTask> processTaskResultFunc, IExceptionListener groupExceptionListener) {
        super(taskKey, version, processTaskResultFunc);
        // Replaces the listener the parent constructor installed; a null group listener just skips
        // the forwarding step.
        this.exceptionListener = ex -> {
            if (groupExceptionListener != null)
                groupExceptionListener.onError(ex);
            return onTaskError(ex);
        };
    }

    public FAFDataSequenceInterruptWorkTaskGroup(Serializable taskKey, Serializable version, IWorkTaskResultProcessor<IDataWorkTask> processTaskResultFunc, int totalCount, IExceptionListener groupExceptionListener) {
        super(taskKey, version, processTaskResultFunc, totalCount);
        this.exceptionListener = ex -> {
            if (groupExceptionListener != null)
                groupExceptionListener.onError(ex);
            return onTaskError(ex);
        };
    }

    @Override
    protected boolean onTaskError(Throwable exception) {
        // The group is flagged as failed before the parent records the exception, and the parent's
        // return value is passed back unchanged.
        this.taskGroupCondition.setWithError(true);
        return super.onTaskError(exception);
    }
}
