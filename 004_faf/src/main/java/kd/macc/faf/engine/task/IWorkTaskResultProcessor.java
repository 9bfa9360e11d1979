/*
 * Contract for handling the result of one indexed task step.
 */
package kd.macc.faf.engine.task;

import java.util.concurrent.Callable;

public interface IWorkTaskResultProcessor<TASK_STEP extends Callable> {

    Object processWorkTaskResult(int index, TASK_STEP task, Object sendResult);

}
