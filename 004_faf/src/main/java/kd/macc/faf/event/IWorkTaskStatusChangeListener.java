package kd.macc.faf.event;

import java.util.concurrent.Callable;

/**
 * <p> 任务执行状态监听器 </p>
 */
public interface IWorkTaskStatusChangeListener {


    /**
     * 任务执行之前的监听
     * @param currWorkTask - 当前工作任务
     * @param callTask - 真实执行单元
     */
    void beforeTaskStart(Object currWorkTask, Callable callTask);

    /**
     * 任务执行完成后的监听
     * @param currWorkTask - 当前工作任务
     * @param callTask - 真实执行单元
     * @param result - 执行结果
     */
    void afterTaskCompleted(Object currWorkTask, Callable callTask, Object result);

    /**
     * 任务执行异常时的监听
     * @param currWorkTask - 当前工作任务
     * @param callTask - 真实执行单元
     * @param error - 异常信息
     */
    void onTaskError(Object currWorkTask, Callable callTask, Throwable error);
}
