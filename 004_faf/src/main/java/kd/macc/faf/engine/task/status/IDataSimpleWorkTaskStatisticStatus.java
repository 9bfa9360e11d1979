/*
 * Tracks one task's progress as a status event: completed and total task points, start and latest
 * timestamps in milliseconds, five row counters, a status message and several end, error and start
 * flags. The task id, version and merge flag live in the base class as v1, v2 and v3. Constructors
 * that take the ids set up fresh counters through initTaskStatistics, while the JSON and array
 * constructors hand the given data to the base class. Workers call updateTaskStatistics per batch,
 * errorUpdateStatus or interruptUpdateStatus to finish, and mergeTaskStatus to fold another status
 * into this one. appendSerializedArray and updateValueArray share one positional array layout, and
 * the getters are marked to be skipped by fastjson and Jackson.
 */
package kd.macc.faf.engine.task.status;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.util.StringUtils;
import kd.macc.faf.event.IEventObject;
import kd.macc.faf.event.IWorkTaskStatusEvent;
import kd.macc.faf.model.impl.IDataBaseModel;

/**
 * 任务的基础行数统计事件类
 */
public class IDataSimpleWorkTaskStatisticStatus extends IDataBaseModel<Serializable, Serializable, Boolean> implements IWorkTaskStatusEvent, IEventObject<Serializable> {
    private static final long serialVersionUID = 7521488715438500169L;

    /**
     * 要统计的任务点的完成情况 [任务已完成任务点数,任务总任务点数]
     */
    protected int[] taskStatisticsPoints;

    /**
     * 任务总执行时间记录指标： 毫秒，
     * [任务开始时间,最新状态时间]
     */
    protected long[] totalTaskTimeCost;

    /**
     * 任务记录行数统计指标：包含，总抽取行数、存储行数、跳过行数、异常行数
     * [<br/>getData 总抽取行数getDataCount
     * <br/>putData 总存储行数
     * <br/>skipData 跳过行数
     * <br/>errorData 异常行数
     * <br/>updateData 更新数据量
     * <br/> ]
     */
    protected long[] taskProcRecStatistics;

    /**
     * 任务状态消息
     */
    protected String statusMessage;

    /**
     * 任务是否出现错误
     */
    protected boolean withError;

    /**
     * 任务是否已经结束
     */
    protected boolean taskEnd;

    /**
     * 是否被中断
     */
    protected boolean interrupt;

    /**
     * 是否子任务全部做完
     */
    protected boolean subTaskEnd;

    /**
     * 整体任务是否启动
     */
    protected boolean taskStart;

    /**
     * 无关联的维度成员无法参与计算的提示信息
     */
    protected String unRelationParamTips;

    /**
     * Passes the task id, version id and merge flag to the base class as v1, v2 and v3, then sets
     * every counter to zero with the given total point count.
     */
    public IDataSimpleWorkTaskStatisticStatus(Serializable taskId, Serializable versionId, Boolean needMergeStatus, int totalTaskStatisticsPoints) {
        super(taskId, versionId, needMergeStatus);
        initTaskStatistics(totalTaskStatisticsPoints);
    }

    /**
     * Same as the constructor above, with the merge flag fixed to TRUE.
     */
    public IDataSimpleWorkTaskStatisticStatus(Serializable taskId, Serializable versionId, int totalTaskStatisticsPoints) {
        super(taskId, versionId, Boolean.TRUE);
        initTaskStatistics(totalTaskStatisticsPoints);
    }

    /**
     * Gives the JSON data to the base class and does not call initTaskStatistics.
     */
    public IDataSimpleWorkTaskStatisticStatus(JSONArray jsonArray) {
        super(jsonArray);
    }

    /**
     * Gives the value array to the base class and does not call initTaskStatistics.
     */
    public IDataSimpleWorkTaskStatisticStatus(Object[] values) {
        super(values);
    }

    @Override
    public String toString() {
        return "IDataSimpleWorkTaskStatisticStatus{" +
                "taskStatisticsPoints=" + Arrays.toString(taskStatisticsPoints) +
                ", totalTaskTimeCost=" + Arrays.toString(totalTaskTimeCost) +
                ", taskProcRecStatistics=" + Arrays.toString(taskProcRecStatistics) +
                ", statusMessage='" + statusMessage + '\'' +
                ", withError=" + withError +
                ", taskEnd=" + taskEnd +
                ", interrupt=" + interrupt +
                ", subTaskEnd=" + subTaskEnd +
                ", taskStart=" + taskStart +
                ", unRelationParamTips=" + unRelationParamTips +
                '}';
    }

    /**
     * Start time and latest time get the same instant, so getTaskExecutionTime returns 0 until the
     * first update. The method is final, so constructors always run this body and a subclass
     * cannot replace it.
     */
    protected final void initTaskStatistics(int totalTaskStatisticsPoints) {
        taskStatisticsPoints = new int[2];
        taskStatisticsPoints[0] = 0;
        taskStatisticsPoints[1] = totalTaskStatisticsPoints;
        totalTaskTimeCost = new long[2];
        totalTaskTimeCost[0] = System.currentTimeMillis();
        totalTaskTimeCost[1] = totalTaskTimeCost[0];
        taskProcRecStatistics = new long[5];
        taskProcRecStatistics[0] = 0;
        taskProcRecStatistics[1] = 0;
        taskProcRecStatistics[2] = 0;
        taskProcRecStatistics[3] = 0;
        taskProcRecStatistics[4] = 0;

        withError = false;
        taskEnd = false;
        interrupt = false;
        subTaskEnd = false;
        taskStart = false;
        unRelationParamTips = null;
    }

    /**
     * The copy keeps v1, v2, v3, the total point count and the start time. Its completed points,
     * row counters, flags and message start from the constructor defaults, and its latest time is
     * the moment of copying.
     */
    public IDataSimpleWorkTaskStatisticStatus copy() {
        IDataSimpleWorkTaskStatisticStatus newCopy = new IDataSimpleWorkTaskStatisticStatus(v1, v2, v3, this.taskStatisticsPoints[1]);
        newCopy.totalTaskTimeCost[0] = totalTaskTimeCost[0];
        return newCopy;
    }

    /**
     * 更新当前任务的行数统计信息
     *
     * @param fetchDataCnt     本次投递的数据行数
     * @param processDataCnt   本次更新或新增的数据行数
     * @param skipErrorDataCnt 跳过、异常的数据行数
     * @param errorDataCnt     异常的数据行数
     * @param totalTaskPoint   总数据量
     */
    public int updateTaskStatistics(int fetchDataCnt, int processDataCnt, int skipErrorDataCnt, int errorDataCnt, int totalTaskPoint) {
        // Each call adds to running totals. For example, from zero, updateTaskStatistics(20, 18,
        // 2, 1, 0) gives counters [20, 18, 2, 1, 0] and returns 20. Slot 4 is not changed here.
        taskProcRecStatistics[0] += fetchDataCnt;
        taskProcRecStatistics[1] += processDataCnt;
        taskProcRecStatistics[2] += skipErrorDataCnt;
        taskProcRecStatistics[3] += errorDataCnt;
        totalTaskTimeCost[1] = System.currentTimeMillis();
        // A total given here is taken only while the total is still 0. A known total is kept;
        // updateTaskTotalTaskPoint is the way to overwrite it.
        if (taskStatisticsPoints[1] == 0 && totalTaskPoint != 0) {
            taskStatisticsPoints[1] = totalTaskPoint;
        }
        // The compound assignment returns the new completed point count, which grows by the
        // fetched row count of the call.
        return taskStatisticsPoints[0] += fetchDataCnt;
    }

    /**
     * 更新当前任务的行数统计信息
     *
     * @param fetchDataCnt       本次投递的数据行数
     * @param processDataCnt     本次更新或新增的数据行数
     * @param skipOrErrorDataCnt 跳过、异常的数据行数
     * @param totalTaskPoint     总数据量
     */
    public int updateTaskStatistics(int fetchDataCnt, int processDataCnt, int skipOrErrorDataCnt, int totalTaskPoint) {
        // Passes 0 as the error count, so only the combined skip and error slot grows.
        return updateTaskStatistics(fetchDataCnt, processDataCnt, skipOrErrorDataCnt, 0, totalTaskPoint);
    }

    /**
     * 有时总行数无法在任务开始时直接触发，则需要在初始化之后更新总行数
     *
     * @param totalTaskPoint 总数据量
     */
    public void updateTaskTotalTaskPoint(int totalTaskPoint) {
        // Overwrites the total even when one is already set, unlike the 0-only check in
        // updateTaskStatistics.
        taskStatisticsPoints[1] = totalTaskPoint;
    }

    @Override
    public void errorUpdateStatus(String statusMessage) {
        // Sets taskEnd along with the error flag, so isTaskEnd is true after an error.
        setStatusMessage(statusMessage);
        setWithError(true);
        taskEnd = true;
    }

    @Override
    public void interruptUpdateStatus(String statusMessage) {
        // Like the error path, ending the task here makes isTaskEnd true.
        setStatusMessage(statusMessage);
        setInterrupt(true);
        taskEnd = true;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    protected int getArraySize() {
        // Adds this class's slots to the parent's array size.
        return super.getArraySize() + 11;
    }

    @Override
    protected Object[] appendSerializedArray(Object[] targetArray) {
        // Layout: slot 0 holds the class name, slots 1 to 3 hold v1, v2, v3, slots 4 to 6 the
        // three arrays, slot 7 the message, slots 8 to 12 the five flags and slot 13 the tips.
        // updateValueArray reads the same order, so a change here must be matched there.
        int idx = 0;
        targetArray[idx++] = getClass().getName();
        targetArray[idx++] = v1;
        targetArray[idx++] = v2;
        targetArray[idx++] = v3;
        targetArray[idx++] = taskStatisticsPoints;
        targetArray[idx++] = totalTaskTimeCost;
        targetArray[idx++] = taskProcRecStatistics;
        targetArray[idx++] = statusMessage;
        targetArray[idx++] = withError;
        targetArray[idx++] = taskEnd;
        targetArray[idx++] = interrupt;
        targetArray[idx++] = subTaskEnd;
        targetArray[idx++] = taskStart;
        targetArray[idx] = unRelationParamTips;
        return targetArray;
    }

    @Override
    protected void updateValueArray(Object[] values) {
        // Starts at 1 to skip the class-name slot. v1 is read as a string and v2 as a long.
        int idx = 1;
        v1 = getString(values, idx++);
        v2 = getLong(values, idx++);
        v3 = getBoolean(values, idx++);
        taskStatisticsPoints = getIntArray(values, idx++);
        totalTaskTimeCost = getLongArray(values, idx++);
        taskProcRecStatistics = getLongArray(values, idx++);
        statusMessage = getString(values, idx++);
        withError = getBoolean(values, idx++);
        taskEnd = getBoolean(values, idx++);
        interrupt = getBoolean(values, idx++);
        subTaskEnd = getBoolean(values, idx++);
        taskStart = getBoolean(values, idx++);
        unRelationParamTips = getString(values, idx);
    }

    @Override
    public void mergeTaskStatus(IWorkTaskStatusEvent targetStatusEvent) {
        // A status of any other type is ignored and leaves this one unchanged.
        if (!(targetStatusEvent instanceof IDataSimpleWorkTaskStatisticStatus)) {
            return;
        }
        IDataSimpleWorkTaskStatisticStatus status = (IDataSimpleWorkTaskStatisticStatus) targetStatusEvent;
        // 任务统计相加
        this.taskStatisticsPoints[0] += status.taskStatisticsPoints[0];
        // 新状态无总数时保留已知的总数
        if (this.taskStatisticsPoints[1] == 0) {
            // Example: this has points [5, 0] and the other has [3, 40]; the result is [8, 40]. A
            // nonzero total on this side is kept.
            this.taskStatisticsPoints[1] = status.taskStatisticsPoints[1];
        }
        //  行数统计相加
        for (int i = 0; i < this.taskProcRecStatistics.length; i++) {
            // Adds slot by slot over this array's length, so the other array needs at least as
            // many slots. Both have five when built by initTaskStatistics. Times, error, end and
            // interrupt flags and the message are not merged.
            this.taskProcRecStatistics[i] += status.taskProcRecStatistics[i];
        }
        // 合并任务是否开始
        this.taskStart = status.isTaskStart() || this.taskStart;
        // 合并无关联的维度成员无法参与计算的提示信息
        if (StringUtils.isNotEmpty(status.getUnRelationParamTips())) {
            // Tips from the other status replace this one only when they are non-empty. Null or
            // empty tips keep the current value.
            this.unRelationParamTips = status.getUnRelationParamTips();
        }
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public long getTaskExecutionTime() {
        // Elapsed milliseconds from the start to the latest update or merge, not to the present
        // moment.
        return totalTaskTimeCost[1] - totalTaskTimeCost[0];
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isTaskEnd() {
        return taskEnd;
    }

    @Override
    public void updateTaskEndStatus(boolean endStatus) {
        taskEnd = endStatus;
    }

    @Override
    public void updateStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public Serializable getEventId() {
        // The event id and the task id are both v1.
        return v1;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public Serializable getTaskId() {
        return v1;
    }

    public void setTaskId(Serializable taskKey) {
        this.v1 = taskKey;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public Serializable getVersion() {
        return v2;
    }

    public void setVersion(Serializable version) {
        this.v2 = version;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean needMergeStatus() {
        // Unboxes v3, so v3 must not be null here.
        return this.v3;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public void setNeedMergeStatus(boolean mergeStatus) {
        this.v3 = mergeStatus;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public int[] getTaskStatisticsPoints() {
        // Returns the live array, so a caller's writes change this status directly.
        return taskStatisticsPoints;
    }

    public void setTaskStatisticsPoints(int[] taskStatisticsPoints) {
        this.taskStatisticsPoints = taskStatisticsPoints;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public long[] getTotalTaskTimeCost() {
        return totalTaskTimeCost;
    }

    public void setTotalTaskTimeCost(long[] totalTaskTimeCost) {
        this.totalTaskTimeCost = totalTaskTimeCost;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public long[] getTaskProcRecStatistics() {
        return taskProcRecStatistics;
    }

    public void setTaskProcRecStatistics(long[] taskProcRecStatistics) {
        this.taskProcRecStatistics = taskProcRecStatistics;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isWithError() {
        return withError;
    }

    public void setWithError(boolean withError) {
        this.withError = withError;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isSubTaskEnd() {
        return subTaskEnd;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isTaskStart() {
        return taskStart;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public String getUnRelationParamTips() {
        return unRelationParamTips;
    }

    public void setUnRelationParamTips(String unRelationParamTips) {
        this.unRelationParamTips = unRelationParamTips;
    }
    /**
     * Sets the flag that all subtasks are done; nothing else in this class reads it.
     */
    public void updateSubTaskEndStatus(boolean endStatus) {
        this.subTaskEnd = endStatus;
    }

    public void updateSubTaskStartStatus(boolean taskStart) {
        // Writes the whole-task start flag, the same flag that mergeTaskStatus ORs.
        this.taskStart = taskStart;
    }
}
