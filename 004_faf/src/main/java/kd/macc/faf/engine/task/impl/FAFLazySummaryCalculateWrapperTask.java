/*
 * Defers creating a summary or calculation work task until this task runs. It then runs that task
 * in the same thread and returns its Long result, or 0L when the factory returns no task.
 */
package kd.macc.faf.engine.task.impl;

import kd.macc.faf.engine.model.IWorkTaskTransLog;
import kd.macc.faf.engine.task.FAFAbstractWorkTask;
import kd.macc.faf.engine.task.IDataAbstractWorkTask;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;

/**
 * 延时创建并执行汇总或计算任务的包装任务。
 */
public class FAFLazySummaryCalculateWrapperTask extends FAFAbstractWorkTask<Long> {

    protected IWorkTaskTransLog<Long> taskTransLog;

    private FAFWorkTaskTypeEnum summaryOrCalculate;

    protected FAFLazySummaryCalculateWrapperTask(IWorkTaskTransLog<Long> taskTransLog, FAFWorkTaskTypeEnum summaryOrCalculate) {
        // Every instance uses this class's simple name as its task key.
        super(FAFLazySummaryCalculateWrapperTask.class.getSimpleName());
        this.taskTransLog = taskTransLog;
        this.summaryOrCalculate = summaryOrCalculate;
    }

    @Override
    protected Long doTaskJob() {
        final IDataAbstractWorkTask calTask = FAFWorkTaskFactory.createPAWorkTask(summaryOrCalculate.getValue(), taskTransLog, false);
        if (calTask == null) {
            return 0L;
        }
        return (Long) calTask.call();
    }

}
