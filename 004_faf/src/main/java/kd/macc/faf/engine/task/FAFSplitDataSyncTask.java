/*
 * Base for a subtask that works on one analysis model's result table, keeping the table number and
 * model id for subclasses and callers. It passes false as the first argument to the parent
 * constructor.
 */
package kd.macc.faf.engine.task;

import kd.macc.faf.stream.pipe.IExceptionListener;

public abstract class FAFSplitDataSyncTask extends IDataAbstractWorkTask<Long> {
    protected String analModelTableNumber;
    protected Long analysisModelId;

    protected FAFSplitDataSyncTask(Object taskKey, IExceptionListener exceptionListener, String analModelTableNumber, Long analysisModelId, TaskGroupCondition taskGroupCondition) {
        super(false, taskKey, exceptionListener, taskGroupCondition);
        this.analModelTableNumber = analModelTableNumber;
        this.analysisModelId = analysisModelId;
    }

    public String getAnalModelTableNumber() {
        return analModelTableNumber;
    }

    public Long getAnalysisModelId() {
        return analysisModelId;
    }
}
