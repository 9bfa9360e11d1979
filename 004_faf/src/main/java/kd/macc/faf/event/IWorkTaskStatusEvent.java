package kd.macc.faf.event;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import kd.macc.faf.model.IDataJsonArraySerialization;

/**
 * <p> 任务状态事件构建模版, 支持任务状态合并 </p>
 */
public interface IWorkTaskStatusEvent extends IDataJsonArraySerialization {

    /**
     * 任务标识/任务上下文标识, 区分不同任务或任务上下文差异
     * @return - 任务标识
     */
    @JSONField(serialize = false)
    @JsonIgnore
    Serializable getTaskId();

    /**
     * 是否需要合并任务状态
     * @return 需要合并返回true
     */
    @JSONField(serialize = false)
    @JsonIgnore
    boolean needMergeStatus();

    /**
     * 是否需要合并任务状态
     * @param needMergeStatus - 需要合并返回true
     */
    @JSONField(serialize = false)
    @JsonIgnore
    void setNeedMergeStatus(boolean needMergeStatus);

    /**
     * 合并任务状态，避免由于某些原因导致状态更新丢失
     * 特殊处理部分: 任务完成/异常/强制结束时不再合并状态
     * @param newTaskEvent - 最新任务状态事件消息
     */
    void mergeTaskStatus(IWorkTaskStatusEvent newTaskEvent);

    /**
     * 当前任务已执行时间
     * @return - 当前任务执行时间
     */
    @JSONField(serialize = false)
    @JsonIgnore
    long getTaskExecutionTime();

    /**
     * 任务是否已完成，包含异常退出和中断退出
     *
     * @return - 结束退出返回true
     */
    @JSONField(serialize = false)
    @JsonIgnore
    boolean isTaskEnd();

    /**
     * 更新任务结束状态
     * @param success - 任务结束退出。true/false - 正常退出/异常退出
     */
    void updateTaskEndStatus(boolean success);

    /**
     * 更新任务状态描述信息
     * @param message - 任务状态描述信息
     */
    void updateStatusMessage(String message);

    /**
     * 任务异常退出时更新状态描述
     * @param errMessage - 异常消息
     */
    void errorUpdateStatus(String errMessage);

    /**
     * 任务中断时更新状态描述
     * @param description - 中断原因或描述
     */
    void interruptUpdateStatus(String description);
}
