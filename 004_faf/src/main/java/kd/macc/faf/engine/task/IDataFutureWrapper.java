/*
 * Stands in for a Future that does not exist yet. Callers that query or wait on the wrapper block
 * on the wrapped work task's monitor until setSrcFuture supplies the real Future and calls
 * notifyAll. Clearing waitSrcFutureSubmit, which cancel does, ends the waiting loops. Until a
 * Future arrives, the wrapper reports cancelled, not done, and a null result.
 */
package kd.macc.faf.engine.task;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;

/**
 * 任务 Future 包装类：等待真实的 Future 提交后再转发调用
 */
public class IDataFutureWrapper<T> implements Future<T> {
  protected Future<T>    srcFuture        = null;
  protected boolean      waitSrcFutureSubmit = true;
  protected IDataWorkTask<T> srcWorkTask      = null;

  public IDataFutureWrapper(IDataWorkTask<T> srcWorkTask) {
    this.srcFuture = null;
    this.srcWorkTask = srcWorkTask;
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    // The flag is cleared before fetching, so getSrcFuture returns at once when nothing was
    // submitted. A finished or never-submitted task counts as successfully cancelled.
    waitSrcFutureSubmit = false;
    Future<T> taskFuture = getSrcFuture();
    return taskFuture != null ? (!taskFuture.isDone() ? taskFuture.cancel(mayInterruptIfRunning) : true) : true;// 没有提交时认为已经取消
  }

  @Override
  public boolean isCancelled() {
    Future<T> taskFuture = getSrcFuture();
    return taskFuture != null ? taskFuture.isCancelled() : true; // 没有提交时认为已经取消
  }

  @Override
  public boolean isDone() {
    Future<T> taskFuture = getSrcFuture();
    return taskFuture != null ? taskFuture.isDone() : false;
  }

  @Override
  public T get() throws InterruptedException, ExecutionException {
    Future<T> taskFuture = getSrcFuture();
    return taskFuture != null ? taskFuture.get() : null;
  }

  @Override
  public T get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    Future<T> taskFuture = srcFuture;
    // Example: with a 3 s timeout, each round waits the remaining milliseconds. Once less than 1
    // ms is left, toMillis rounds it to 0 and TimeoutException is thrown. Any budget still left is
    // passed in nanoseconds to the real get.
    while (waitSrcFutureSubmit && taskFuture == null) {
      long waitMillis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
      if (waitMillis <= 0) {
        throw new TimeoutException();
      }
      synchronized (srcWorkTask) {
        // Rechecked under the lock because setSrcFuture assigns before it notifies. A Future set
        // in between skips the wait instead of sleeping through the missed notify.
        if (srcFuture == null) {
          srcWorkTask.wait(waitMillis);
        }
      }
      taskFuture = srcFuture;
    }
    return taskFuture != null
        ? taskFuture.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS) : null;
  }

  public boolean testTaskCompleted() {
    if (srcFuture != null) {
      return srcFuture.isDone() || srcFuture.isCancelled();
    }
    return false;
  }
  
  public Future<T> getSrcFuture(long timeOut, TimeUnit unit) {
    // Waits at most once for the given time and can return null if nothing has been submitted yet.
    if (srcFuture == null) {
      // 同步锁放在本地处理
      synchronized (srcWorkTask) {
        try {
          srcWorkTask.wait(unit.toMillis(timeOut));
        } catch (InterruptedException e) {
        }
      }
    }
    return srcFuture;
  }

  public Future<T> getSrcFuture() {
    // Waits in one-second slices, woken early by setSrcFuture, until a Future arrives or waiting
    // is turned off. Interrupts are swallowed and the loop goes on.
    while (waitSrcFutureSubmit && srcFuture == null) {
      // 同步锁放在本地处理
      synchronized (srcWorkTask) {
        try {
          srcWorkTask.wait(1000);
        } catch (InterruptedException e) {
        }
      }
    }
    return srcFuture;
  }

  public void setSrcFuture(Future<T> srcFuture) {
    this.srcFuture = srcFuture;
    synchronized (srcWorkTask) {
      srcWorkTask.notifyAll();
    }
  }

  public RequestContext getTenantRequestContext() {
    return srcWorkTask.getTenantRequestContext();
  }

  public boolean isWaitSrcFutureSubmit() {
    return waitSrcFutureSubmit;
  }

  public void setWaitSrcFutureSubmit(boolean waitSrcFutureSubmit) {
    this.waitSrcFutureSubmit = waitSrcFutureSubmit;
  }
}
