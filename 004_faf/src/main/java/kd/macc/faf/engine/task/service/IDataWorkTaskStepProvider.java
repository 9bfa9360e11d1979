/*
 * Supplies a task's sub-tasks one at a time and reports whether more remain or cancellation
 * occurred.
 */
package kd.macc.faf.engine.task.service;

import java.util.concurrent.Callable;

import kd.macc.faf.model.impl.ThreeValueTuple;

public interface IDataWorkTaskStepProvider<TASK_STEP extends Callable> {
    ThreeValueTuple<TASK_STEP, Boolean, Boolean> getNextSubTask();

    boolean hasSubTask();

    boolean isCancelled();
}
