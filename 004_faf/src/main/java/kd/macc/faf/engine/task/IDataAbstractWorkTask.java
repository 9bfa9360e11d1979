/*
 * Drives a subclass's doTaskJob through numbered stage codes: call notifies an optional status
 * listener before start, on error and after completion, and runs cleanup at the end. Each stage
 * change is counted into a TaskGroupCondition that several tasks may share, so cancel, error and
 * done checks apply to the whole group; every access to it is synchronized on that object. The
 * task also keeps per-event-type lists of notify and error consumers and forwards sent events to
 * them. run wraps call for Runnable use.
 */
package kd.macc.faf.engine.task;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.engine.task.status.IDataWorkTaskStatusMgr;
import kd.macc.faf.event.IDataNotifyEventConsumer;
import kd.macc.faf.event.IDataNotifyEventSender;
import kd.macc.faf.event.IWorkTaskStatusChangeListener;
import kd.macc.faf.event.NotifyEvent;
import kd.macc.faf.stream.pipe.IExceptionListener;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 抽取公共属性处理的工作任务类
 */
public abstract class IDataAbstractWorkTask<T> implements IDataWorkTask<T>,
    IDataNotifyEventSender, IDataNotifyEventConsumer {
  private final static Log logger = LogFactory.getLog(IDataAbstractWorkTask.class);

  /**
   * 任务唯一标识（应用级别需要保证唯一）
   */
  protected Serializable  taskKey;

  /**
   * Random UUID set by every constructor, unlike taskKey, which callers choose and may repeat.
   */
  protected String taskUUId;

  /**
   * 任务分类码
   */
  protected String        taskTypeCode;
  /**
   * 执行任务的环境数据（主要是操作人员信息）
   */
  protected RequestContext requestContext;
  /**
   * 任务执行结果（注意保证线程安全）
   */
  protected T             taskResult;
  /**
   * 任务执行状态监视器
   */
  protected IDataWorkTaskStatusMgr workTaskStatusMgr;

  /**
   * With no listener, onException returns true for every error.
   */
  protected IExceptionListener     exceptionListener;
  /**
   * 任务执行的组工作状态条件数据值
   */
  protected TaskGroupCondition taskGroupCondition;

  /**
   * Null turns off the three notifications that call sends.
   */
  protected IWorkTaskStatusChangeListener taskStatusChangeListener;

  // 所有任务事件通知度-由此转发事件
  protected Map<String, List<IDataNotifyEventConsumer>> notifyEventConsumers;
  // 错误事件里的通知度-由此转发事件
  protected Map<String, List<IDataNotifyEventConsumer>> errorEventConsumers;
  // 默认通知组-空组
  protected final static EmptyNotifyEventConsumer       defaultNotifyEventConsumer = new EmptyNotifyEventConsumer();
  /**
   * 任务总的统计进度数
   */
  protected int totalStatisticsPoints;

  /**
   * Both accept methods ignore every event and the class holds no state, so one static instance
   * can be shared by all tasks.
   */
  protected static class EmptyNotifyEventConsumer implements IDataNotifyEventConsumer {
    @Override
    public String getId() {
      return "EmptyNotifyEventConsumer";
    }

    @Override
    public void acceptErrorEvent(NotifyEvent notifyEvent, Throwable exception) {
    }

    @Override
    public void acceptNotifyEvent(NotifyEvent notifyEvent) {
    }
  }

  @Override
  public String toString() {
    return "IDataAbstractWorkTask [taskKey=" + taskKey + ", taskTypeCode=" + taskTypeCode
        + ", requestContext=" + requestContext + ", taskResult=" + taskResult + "]";
  }

  /**
   * Gives the task a fresh TaskGroupCondition of its own, so a cancel stays local until
   * setTaskGroupCondition puts in a shared one.
   */
  protected IDataAbstractWorkTask(Object taskKey) {
    this(taskKey, null, new TaskGroupCondition());
  }

  protected IDataAbstractWorkTask(Object taskKey, IExceptionListener exceptionListener) {
    this(taskKey, exceptionListener, new TaskGroupCondition());
  }

  // 通过此方法传递任务组状态条件
  protected IDataAbstractWorkTask(Object taskKey, IExceptionListener exceptionListener,
      TaskGroupCondition taskGroupCondition) {
    this.throwException = true;
    // setTaskKey stores the String form of the key: an Integer 42 becomes "42", and null stays
    // null.
    this.setTaskKey(taskKey);
    this.taskGroupCondition = taskGroupCondition;

    this.exceptionListener = exceptionListener;
    this.updateReference = true;

    taskStageCode = new AtomicInteger(0);
    this.taskUUId = UUID.randomUUID().toString();
  }

  /**
   * Lets the caller choose whether call rethrows a job exception. With false, call still runs
   * cleanup and afterTaskCompleted, then returns whatever taskResult already held.
   */
  protected IDataAbstractWorkTask(boolean throwException, Object taskKey,
      IExceptionListener exceptionListener, TaskGroupCondition taskGroupCondition) {
    this.throwException = throwException;
    this.setTaskKey(taskKey);
    this.taskGroupCondition = taskGroupCondition;

    this.exceptionListener = exceptionListener;
    this.updateReference = true;

    taskStageCode = new AtomicInteger(0);
    this.taskUUId = UUID.randomUUID().toString();
  }

  @Override
  public String getTaskUUId() {
    return taskUUId;
  }

  @Override
  public void notifiyEvent(NotifyEvent event) {
  }

  @Override
  public void run() {
    // When throwException is set, call has already passed the exception to onException before
    // rethrowing, so it reaches onException a second time here. taskResult is replaced only when
    // call returns normally.
    try {
      taskResult = this.call();
    } catch (Exception ex) {
      this.onException(ex);
    }
  }

  /**
   * 任务的业务处理，由子类实现，在 call 时调用
   */
  protected abstract T doTaskJob();

  protected AtomicInteger taskStageCode;

  @Override
  public int getTaskStageCode() {
    return this.taskStageCode.get();
  }

  // 更新任务阶段状态，并同步累计到任务组的计数中
  protected void updateTaskStageCode(int newStageCode) {
    // The stage is written first, outside the lock. The group counters then change under the
    // condition's monitor, so tasks that share a group don't lose increments.
    this.taskStageCode.set(newStageCode);
    if (taskGroupCondition != null) {
      synchronized (taskGroupCondition) {
        // Codes used by call are 1 start, 2 running, 9 done, 10 cancelled, -1 error seen and -9
        // error handled. A successful run passes 1, 2, 9 and adds one each to startedSubTaskCnt
        // and completedSubTaskCnt. Code 1 and any code not listed only change the stage.
        switch (newStageCode) {
          case 2:
            taskGroupCondition.startedSubTaskCnt++;
            break;
          case 9:
            taskGroupCondition.completedSubTaskCnt++;
            break;
          case 10:
            taskGroupCondition.cancelledSubTaskCnt++;
            break;
          case -9:
            taskGroupCondition.errorTerminiatedSubTaskCnt++;
            break;
          // -1 marks the whole group as failed, so isError, and the withError passed to cleanup,
          // become true for every task sharing this condition.
          case -1:
            taskGroupCondition.withError = true;
            break;
          default:
            break;
        }
      }
    }
  }

  // 计划统计任务执行进度时增加的
  protected int calcTaskTotalStatisticsPoints() {
    // Returns the value given to setTotalStatisticsPoints, or 0 if it was never set.
    return totalStatisticsPoints;
  }

  public void setTotalStatisticsPoints(int totalStatisticsPoints) {
    this.totalStatisticsPoints = totalStatisticsPoints;
  }

  /**
   * 获取任务状态监视管理器(如果任务有此功能)
   * 
   * @return IDataWorkTaskStatusMgr
   */
  protected IDataWorkTaskStatusMgr getWorkTaskStatusMgr() {
    return null;
  }

  protected boolean onException(Throwable exception) {
    // Logs the task description and the stack trace, then lets the exception listener decide the
    // returned boolean.
    logger.error(
        String.format("%s doTaskJob Error：TaskClass=%s", this.getClass().getName(), this));
    logger.error(exception.getMessage(), exception);
    return exceptionListener != null ? exceptionListener.onError(exception) : true;
  }

  /**
   * 执行任务：更新阶段状态，调用 doTaskJob 并通知任务状态监听器
   * 
   * @return T
   */
  @Override
  public T call() {
    if (logger.isInfoEnabled()) {
      logger.info("Starting WorkTask: " + this);
    }

    // beforeTaskStart fires before stage 1 is set.
    if (taskStatusChangeListener != null) {
      this.taskStatusChangeListener.beforeTaskStart(taskUUId, this);
    }

    // update stage of task:task start
    updateTaskStageCode(1);

    // The stored context goes to RequestContext.copyAndSet before stage 2 and doTaskJob. When no
    // context was set, the thread's current one is left untouched.
    if (this.getTenantRequestContext() != null) {
      restoreRequestContext(this.getTenantRequestContext());
    }

    try {
      updateTaskStageCode(2);
      // 调用cancel函数后不执行
      if (!this.isCancelled()) {
        // Cancellation is checked only here. Cancelling while doTaskJob runs does not stop it; the
        // job has to poll isCancelled itself.
        this.taskResult = this.doTaskJob();
        if (logger.isInfoEnabled()) {
          logger.info("WorkTask Completed: " + this.getTaskKey());
        }

        updateTaskStageCode(9);
      } else {
        // 任务取消时更新为10状态
        updateTaskStageCode(10);
      }
    } catch (Exception ex) {
      if (logger.isInfoEnabled()) {
        logger.info("执行任务异常：%s" + ExceptionUtils.getStackTrace(ex));
      }

      // update stage of task
      updateTaskStageCode(-1);
      // Stage -1 has already flagged the group as failed before onException runs. -9 then adds one
      // to errorTerminiatedSubTaskCnt.
      onException(ex);
      updateTaskStageCode(-9);

      // 有事件监听通知
      if (taskStatusChangeListener != null) {
        this.taskStatusChangeListener.onTaskError(taskUUId, this, ex);
      }

      // Rethrowing skips the cleanup and afterTaskCompleted below. Otherwise execution falls
      // through and taskResult keeps its value from before the failed job.
      if (this.throwException) {
        throw ex;
      }
    }
    try {
      // Runs after success, after cancellation or after a swallowed error. withError can be true
      // because of another task sharing the condition. Exceptions thrown here go to onException
      // and don't block afterTaskCompleted.
      doTaskFinallyCleanUp(this.isCancelled(), this.taskGroupCondition.withError);
    } catch (Exception ex) {
      this.onException(ex);
    }

    // 通知任务整体状态的事件
    if (taskStatusChangeListener != null) {
      this.taskStatusChangeListener.afterTaskCompleted(taskUUId, this, taskResult);
    }

    return taskResult;
  }

  protected void doTaskFinallyCleanUp(boolean isCancelled, boolean withError) {
  }

  /**
   * 任务取消
   * 
   * @param mayInterruptIfRunning
   * @return 暂时默认返回true
   */
  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    // Cancels the whole group: every task sharing this condition sees isCancelled as true, and
    // with active cleared, isDone can report true once a stage is terminal. mayInterruptIfRunning
    // is ignored.
    synchronized (taskGroupCondition) {
      taskGroupCondition.active = false;
      taskGroupCondition.cancelMode = true;
    }

    return true;
  }

  /*
   * 返回任务是否已经取消(主要应用于中间步骤的快速判断对象)
   * @see java.util.concurrent.Future#isCancelled()
   */
  @Override
  public boolean isCancelled() {
    synchronized (taskGroupCondition) {
      return taskGroupCondition.cancelMode;
    }
  }

  /**
   * 返回任务组中是否出现错误(主要应用于中间步骤的快速判断对象)
   * 
   * @return
   */
  @Override
  public boolean isError() {
    synchronized (taskGroupCondition) {
      return taskGroupCondition.withError;
    }
  }

  /**
   * 任务组错误终止时调用：停止任务组并标记错误
   */
  protected void terminateOnError() {
    // Stops the group like cancel does, but sets withError instead of cancelMode, so isCancelled
    // does not change.
    synchronized (taskGroupCondition) {
      taskGroupCondition.active = false;
      taskGroupCondition.withError = true;
    }
  }

  @Override
  public boolean isDone() {
    // 仅在阶段任务终止时返回任务已经完成的标识
    synchronized (taskGroupCondition) {
      // No member of an active group reports done. For example, a task at stage 9 returns false
      // until cancel or terminateOnError clears active, and true after that.
      if (taskGroupCondition.active // 此方法应用于：子任务的父级任务由active控制
      ) {
        return false;
      } else {
        switch (this.taskStageCode.get()) {
          case -9:
          case -1:
          case 9: // 任务执行完成
          case 10: // 任务已取消
            return true;
          default:
            return false;
        }
      }
    }
  }

  protected void restoreRequestContext(RequestContext tenantRequestContext) {
    RequestContext.copyAndSet(tenantRequestContext);
  }

  @Override
  public void setTaskGroupCondition(TaskGroupCondition taskGroupCondition) {
    this.taskGroupCondition = taskGroupCondition;
    if (taskGroupCondition == null) {
      throw new KDBizException("TaskGroupCondition Cannot be Null!");
    }
  }

  @Override
  public Serializable getId() {
    return this.getTaskKey();
  }

  @Override
  public void acceptErrorEvent(NotifyEvent notifyEvent, Throwable exception) {
  }

  @Override
  public void acceptNotifyEvent(NotifyEvent notifyEvent) {
  }

  @Override
  public void sendNotifyEvent(NotifyEvent notifyEvent) {
    this.sendEvent(false, notifyEvent, null);
  }

  @Override
  public void sendErrorEvent(NotifyEvent notifyEvent, Throwable exception) {
    this.sendEvent(true, notifyEvent, exception);
  }

  @Override
  public boolean registerNotifyEventConsumer(String eventTypeCode,
      IDataNotifyEventConsumer consumer) {
    // Consumers are appended under the event type code. sendEvent looks them up by the event's
    // action name, so the code must equal that name for the consumer to be reached.
    return this.registerEventConsumer(false, eventTypeCode, consumer);
  }

  @Override
  public boolean registerErrorEventConsumer(String eventTypeCode,
      IDataNotifyEventConsumer consumer) {
    return this.registerEventConsumer(true, eventTypeCode, consumer);
  }

  // 按类别获取事件消费者映射：错误事件或正常事件通知，autoCreate 时按需创建
  protected Map<String, List<IDataNotifyEventConsumer>> getEventConsumerMap(
      boolean errorCategory, boolean autoCreate) {
    Map<String, List<IDataNotifyEventConsumer>> eventConsumersMap;
    // autoCreate creates each map lazily on first registration. sendEvent passes false, so sending
    // never allocates a map.
    if (errorCategory) {
      if (errorEventConsumers == null && autoCreate) {
        errorEventConsumers = new LinkedHashMap<>(2);
      }
      eventConsumersMap = errorEventConsumers;
    } else {
      if (notifyEventConsumers == null && autoCreate) {
        notifyEventConsumers = new LinkedHashMap<>(2);
      }
      eventConsumersMap = notifyEventConsumers;
    }
    return eventConsumersMap;
  }

  protected boolean registerEventConsumer(boolean isErrorCategory, String eventTypeCode,
      IDataNotifyEventConsumer consumer) {
    final Map<String, List<IDataNotifyEventConsumer>> map =
        this.getEventConsumerMap(isErrorCategory, true);
    // The map is created on demand, so registration returns true. A consumer registered twice for
    // one code is called twice.
    if (map != null) {
      // 查找已注册的消费者
      List<IDataNotifyEventConsumer> consumerList = map.get(eventTypeCode);
      if (consumerList == null || consumerList.isEmpty()) {
        // 创建链表
        consumerList = new LinkedList<>();
      }
      consumerList.add(consumer);
      if (isErrorCategory) {
        errorEventConsumers.put(eventTypeCode, consumerList);
      } else {
        notifyEventConsumers.put(eventTypeCode, consumerList);
      }
      return true;
    }
    return false;
  }

  protected void sendEvent(boolean errorCategory, NotifyEvent notifyEvent,
      Throwable exception) {
    final Map<String, List<IDataNotifyEventConsumer>> eventConsumersMap =
        this.getEventConsumerMap(errorCategory, false);
    // No registrations in this category yet means there are no consumers, so the event is dropped.
    if (eventConsumersMap == null) {
      return;
    }
    // Unknown action names get an empty list. Consumers run in registration order on the calling
    // thread, and an exception from one stops the rest.
    List<IDataNotifyEventConsumer> consumerList = eventConsumersMap
        .getOrDefault(notifyEvent.getActionName(), Collections.emptyList());

    // 循环调用处理事件
    for (IDataNotifyEventConsumer consumer : consumerList) {
      if (errorCategory) {
        consumer.acceptErrorEvent(notifyEvent, exception);
      } else {
        consumer.acceptNotifyEvent(notifyEvent);
      }
    }
  }

  @Override
  public RequestContext getTenantRequestContext() {
    return this.requestContext;
  }

  @Override
  public Serializable getTaskKey() {
    return this.taskKey;
  }

  public final void setTaskKey(Object taskKey) {
    this.taskKey = taskKey != null ? String.valueOf(taskKey) : null;
  }

  @Override
  public T getResult() {
    return this.taskResult;
  }

  public String getTaskTypeCode() {
    return taskTypeCode;
  }

  public void setTaskTypeCode(String taskTypeCode) {
    this.taskTypeCode = taskTypeCode;
  }

  @Override
  public void setRequestContext(RequestContext requestContext) {
    this.requestContext = requestContext;
  }

  public IExceptionListener getExceptionListener() {
    return exceptionListener;
  }

  public void setExceptionListener(IExceptionListener exceptionListener) {
    this.exceptionListener = exceptionListener;
  }

  public T getTaskResult() {
    return taskResult;
  }

  public TaskGroupCondition getTaskGroupCondition() {
    return taskGroupCondition;
  }

  public IWorkTaskStatusChangeListener getTaskStatusChangeListener() {
    return taskStatusChangeListener;
  }

  @Override
  public void setTaskStatusChangeListener(
      IWorkTaskStatusChangeListener taskStatusChangeListener) {
    this.taskStatusChangeListener = taskStatusChangeListener;
  }

  // 标识任务执行异常时是否重新抛出
  protected boolean     throwException;
  protected Throwable   exception;
  // 用来标识组任务下的子任务是否需要更新引用
  protected boolean     updateReference;

  /**
   * 获取异常信息
   */
  public Throwable getException() {
    return exception;
  }

  @Override
  public void setUpdateReference(boolean updateReference) {
    this.updateReference = updateReference;
  }

  @Override
  public boolean getUpdateReference() {
    return this.updateReference;
  }

}
