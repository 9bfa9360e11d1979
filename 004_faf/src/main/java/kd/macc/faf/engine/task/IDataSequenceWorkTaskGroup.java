/*
 * Runs a group's steps one after another from a FIFO queue, on the caller's thread. addSubTask
 * appends a step and wakes threads waiting on the queue's monitor. getNextSubTask pops the next
 * step into a reused tuple, processSubTask calls it directly, and processTaskResult passes each
 * step's result to an optional processor. These methods override hooks of
 * IDataAbstractWorkGroupMainTask.
 */
package kd.macc.faf.engine.task;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Future;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.event.IWorkTaskStatusEvent;
import kd.macc.faf.model.impl.ThreeValueTuple;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 * 顺序执行的工作任务组/任务队列
 * 
 */
public class IDataSequenceWorkTaskGroup<TASK_RESULT, TASK_STEP extends Callable, TASK_STATUS extends IWorkTaskStatusEvent>
    extends IDataAbstractWorkGroupMainTask<TASK_RESULT, TASK_STEP, TASK_STATUS> {
  private final static Log logger = LogFactory.getLog(IDataSequenceWorkTaskGroup.class);

  // 注意一个元任务对应多个子任务（任务阶段）

  // 工作步骤（任务阶段）对应的任务队列
  protected ConcurrentLinkedDeque<TASK_STEP> waitingTaskQueue;

  //提取在此统计的最终结果
  protected IWorkTaskResultProcessor<TASK_STEP> processTaskResultFunc;

  // 当前取出的任务信息，每次取任务时复用
  protected ThreeValueTuple<TASK_STEP, Boolean, Boolean> currentWorkTaskInfo =
      new ThreeValueTuple<>(null, Boolean.TRUE, Boolean.FALSE);

  public IDataSequenceWorkTaskGroup(final Serializable taskKey, Serializable version,
      IWorkTaskResultProcessor<TASK_STEP> processTaskResultFunc,
      IExceptionListener exceptionListener) {
    super(taskKey, version, exceptionListener);
    waitingTaskQueue = new ConcurrentLinkedDeque<>();
    this.processTaskResultFunc = processTaskResultFunc;
  }

  public IDataSequenceWorkTaskGroup(final Serializable taskKey, Serializable version,
      IWorkTaskResultProcessor<TASK_STEP> processTaskResultFunc) {
    this(taskKey, version, processTaskResultFunc, null);
  }

  /**
   * 增加未来的任务（可能需要在执行前处理任务之间的数据）
   * 
   * @param subWorkTask
   */
  public void addSubTask(TASK_STEP subWorkTask) {
    // The plain form never updates the step's references.
    this.addSubTask(subWorkTask, false);
  }

  public void addSubTask(TASK_STEP subWorkTask, boolean updateReference) {
    if (subWorkTask != null) {
      // Only steps that implement IDataWorkTask go through updateSubTaskReference. Other Callables
      // are queued unchanged, and null steps are ignored.
      if (updateReference) {
        // 更新引用，但需要子任务是 IDataWorkTask 接口
        if (subWorkTask instanceof IDataWorkTask) {
          this.updateSubTaskReference((IDataWorkTask) subWorkTask);
        }
      }

      this.waitingTaskQueue.add(subWorkTask);

      // 激活任务处理
      synchronized (waitingTaskQueue) {
        waitingTaskQueue.notifyAll();
      }
    }
  }

  @Override
  protected TASK_RESULT processTaskResult(int taskIndex, TASK_STEP task,
      Object currentTaskResult) {
    // Without a processor, results are dropped. Either way, the group's own taskResult is
    // returned, and this method does not change it.
    if(processTaskResultFunc != null) {
      processTaskResultFunc.processWorkTaskResult(taskIndex,task, currentTaskResult);
    }
    return this.taskResult;
  }

  // 获取下个任务时直接分配后执行，此处队列弹出时就不再更新工作状态
  @Override
  public ThreeValueTuple<TASK_STEP, Boolean, Boolean> getNextSubTask() {
    //获取下一个步骤，如在任务间需要传递结果，可以使用组变量或引用传递
    TASK_STEP taskStep = waitingTaskQueue.poll();
    // The same tuple instance comes back every time with only its key replaced, so the caller must
    // use it before the next call. An empty queue gives null instead of a tuple.
    if (taskStep != null) {
      currentWorkTaskInfo.setKey(taskStep);
      return currentWorkTaskInfo;
    }
    return null;
  }

  @Override
  public boolean hasSubTask() {
    // Can become stale as soon as another thread adds a step.
    return !waitingTaskQueue.isEmpty();
  }

  @Override
  protected Future processSubTask(TASK_STEP subWorkTask) {
    // The step runs synchronously. Any exception is logged and rethrown as KDBizException carrying
    // its message, and null is returned because there is no Future to track.
    try {
      subWorkTask.call();
    } catch (Exception e) {
      logger.error(e.getMessage(),e);
      throw new KDBizException(e, new ErrorCode("", e.getMessage()));
    }
    // 同步执行，不返回 Future
    return null;
  }

}
