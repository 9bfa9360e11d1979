package kd.macc.faf.engine.task.status;

import kd.macc.faf.event.IWorkTaskStatusEvent;

/**
 * 计算任务状态管理器接口:外部获取任务状态、内部更新任务状态处理
 *
 */
public interface IDataWorkTaskStatusMgr {

    /**
     * 更新内部、外部状态
     *
     * @param taskCheckMessage 任务状态事件
     */
    void updateTaskStatus(IWorkTaskStatusEvent taskCheckMessage) throws InterruptedException;

    /**
     * 增加外部任务是否退出判断-立即刷新
     *
     * @param taskId 任务标识
     * @param refresh 是否立即刷新
     * @return 任务是否已取消
     */
    boolean checkTaskCancelStatus(Object taskId, boolean refresh);

    /**
     * 增加外部任务是否退出判断
     *
     * @param taskId 任务标识
     * @return 任务是否已取消
     */
    default boolean checkTaskCancelStatus(Object taskId) {
        // Passes refresh = false, so the result need not be refreshed immediately.
        return checkTaskCancelStatus(taskId, false);
    }

    /**
     * 外部终止任务
     *
     * @param taskId 任务标识
     */
    void markTaskCancel(Object taskId);

    /**
     * 获取缓存中的最新事件状态
     */
    IWorkTaskStatusEvent getCachedWorkTaskStatusEvent(Object key);

}
