package kd.macc.faf.engine.task;

import java.io.Serializable;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.macc.faf.event.IWorkTaskStatusChangeListener;
import kd.macc.faf.event.NotifyEvent;

/**
 * 业务任务流程处理类<br>
 * V:处理结果类型<br>
 * 
 *
 */
public interface IDataWorkTask<V> extends Callable<V>, Runnable {

  /**
   * 默认任务阶段状态为 0
   * 
   * @return int
   */
  default int getTaskStageCode() {
    // Implementations without stage tracking always report 0.
    return 0;
  }

  
  /**
   * @return 任务ID
   */
  Serializable getTaskKey();

  //用于后台任务处理时区分任务
  String getTaskUUId();
  /**
   * 设置任务事件监听器：该类变化状态包括：初始化-执行中-执行完成/失败/异常中断
   * 
   * @param taskStatusChangeListener 任务事件监听器
   */
  void setTaskStatusChangeListener(IWorkTaskStatusChangeListener taskStatusChangeListener);

  /**
   * 获取任务结果<br>
   * 
   * @return
   */
  V getResult();

  /**
   * 取消任务
   * 
   * @param mayInterruptIfRunning
   * @return
   */
  boolean cancel(boolean mayInterruptIfRunning);

  /**
   * Shorthand that allows interrupting a running task.
   */
  default boolean cancel() {
    return this.cancel(true);
  }

  /**
   * @return 是否已经取消任务
   */
  boolean isCancelled();

  /**
   * @return 是否出现错误
   */
  boolean isError();

  /**
   * @return 是否执行完毕
   */
  boolean isDone();

  void notifiyEvent(NotifyEvent event);

  /**
   * 获取任务对象运行信息
   * 
   * @return RequestContext
   */
  RequestContext getTenantRequestContext();

  /**
   * 工作流可能需要设置任务环境信息
   * 
   * @param requestContext
   */
  void setRequestContext(RequestContext requestContext);
  
  /**
   * Ignored by default. Only implementations that override it join a shared group condition.
   */
  default void setTaskGroupCondition(TaskGroupCondition taskGroupCondition) {
    
  }
  
  /**
   * 设置是否需要更新子任务引用
   * 
   * @param updateReference
   */
  default void setUpdateReference(boolean updateReference) {
  
  }
  
  /**
   * Read by the group to decide whether to update this task's references.
   */
  boolean getUpdateReference();

}
