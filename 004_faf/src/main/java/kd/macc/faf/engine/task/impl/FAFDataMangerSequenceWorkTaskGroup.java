/*
 * Runs a sequence of data-fetching sub-tasks one after another, logging when the run begins and
 * ends, and goes on to the next sub-task when one fails. Sub-task errors go to onTaskError, which
 * stores the latest exception on the group. Status comes from the shared FAFWorkTaskStatusConsumer
 * instance.
 */
package kd.macc.faf.engine.task.impl;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.engine.task.IDataSequenceWorkTaskGroup;
import kd.macc.faf.engine.task.IDataWorkTask;
import kd.macc.faf.engine.task.status.FAFWorkTaskStatusConsumer;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.engine.task.status.IDataWorkTaskStatusMgr;

/**
 * 顺序执行子任务的调度类实现，子任务出现异常时继续执行后续子任务
 *
 */
public class FAFDataMangerSequenceWorkTaskGroup extends IDataSequenceWorkTaskGroup<Long, IDataWorkTask, IDataSimpleWorkTaskStatisticStatus> {
    private final static Log logger = LogFactory.getLog(FAFDataMangerSequenceWorkTaskGroup.class);

    public FAFDataMangerSequenceWorkTaskGroup(Serializable taskKey, Serializable version) {
        super(taskKey, version, null);
        // The parent is given a null listener, so this group's own handler is installed
        // afterwards.
        this.exceptionListener = this::onTaskError;
        // Makes a failing sub-task not stop the ones after it.
        this.continueOnSubTaskError = true;
    }


    @Override
    protected Long doTaskJob() {
        logger.info("[FI-FAF] FetchData FAFMangerDataSequenceWorkTaskGroup begin");
        Long result = super.doTaskJob();
        logger.info("[FI-FAF] FetchData FAFMangerDataSequenceWorkTaskGroup end");
        return result;
    }

    @Override
    protected IDataWorkTaskStatusMgr getWorkTaskStatusMgr() {
        return FAFWorkTaskStatusConsumer.getInstance();
    }

    /**
     * Keeps only the most recent exception, overwriting any earlier one.
     */
    protected boolean onTaskError(Throwable exception) {
        this.exception = exception;
        return true;
    }
}
