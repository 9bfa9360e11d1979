/*
 * Base for FAF work tasks that holds a lazily created status event and a version value, and
 * reports through the FAFWorkTaskStatusConsumer singleton. The version is kept out of JSON output
 * by both the fastjson and Jackson annotations.
 */
package kd.macc.faf.engine.task;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import kd.macc.faf.engine.task.status.FAFWorkTaskStatusConsumer;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.engine.task.status.IDataWorkTaskStatusMgr;
import kd.macc.faf.event.IWorkTaskStatusEvent;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 * @description: 抽象工作任务，包含任务标识、状态事件
 */
public abstract class FAFAbstractWorkTask<T> extends IDataAbstractWorkTask<T> {
    /**
     * Status event for this task; getWorkTaskStatusEvent creates it on first use unless a setter
     * call has filled it earlier.
     */
    protected IWorkTaskStatusEvent workTaskStatusEvent;
    /**业务标识*/
    protected Serializable version;
    /**
     * 构造函数
     * @param taskKey         任务标识
     * @param exceptionListener 异常监听器
     * @param taskGroupCondition     工作任务分组条件
     */
    protected FAFAbstractWorkTask(Serializable taskKey, IExceptionListener exceptionListener, TaskGroupCondition taskGroupCondition) {
        super(taskKey, exceptionListener, taskGroupCondition);
    }

    /**
     * 构造函数
     * @param taskKey           任务名称
     * @param exceptionListener 异常监听器
     */
    protected FAFAbstractWorkTask(Serializable taskKey, IExceptionListener exceptionListener) {
        super(taskKey, exceptionListener);
    }

    /**
     * 构造函数
     * @param taskKey 任务名称
     */
    protected FAFAbstractWorkTask(Serializable taskKey) {
        super(taskKey);
    }

    /**
     * This is the only constructor that sets version; the other constructors leave it null unless
     * setVersion is called.
     */
    protected FAFAbstractWorkTask(Serializable taskKey, Serializable version) {
        super(taskKey);
        this.version = version;
    }

    @Override
    protected IDataWorkTaskStatusMgr getWorkTaskStatusMgr() {
        return FAFWorkTaskStatusConsumer.getInstance();
    }

    public IWorkTaskStatusEvent getWorkTaskStatusEvent() {
        if (workTaskStatusEvent == null) {
            // The event is built from the task key, version and calcTaskTotalStatisticsPoints()
            // when it is first needed, so the version must be set before the first call or the
            // event will carry the old value.
            workTaskStatusEvent = new IDataSimpleWorkTaskStatisticStatus(getTaskKey(), version, calcTaskTotalStatisticsPoints());
        }
        return workTaskStatusEvent;
    }

    public void setWorkTaskStatusEvent(IWorkTaskStatusEvent workTaskStatusEvent) {
        this.workTaskStatusEvent = workTaskStatusEvent;
    }
    /**
     * 获取业务标识，不参与序列化
     * @return 业务标识
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public Serializable getVersion() {
        return version;
    }

    public void setVersion(Serializable version) {
        this.version = version;
    }
}
