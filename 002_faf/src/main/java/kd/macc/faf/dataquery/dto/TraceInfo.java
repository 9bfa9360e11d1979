/*
 * Holds the outcome of one trace: where the traced data came from, whether rows were merged, the
 * execution time, and the target entity plus filters for querying the traced rows. A trace counts
 * as successful only when an execution time is set and at least one filter exists.
 */
package kd.macc.faf.dataquery.dto;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 追溯信息
 */
public class TraceInfo {

    /**
     * 追溯提示信息
     */
    private String traceMessage;
    /**
     * 执行时间
     */
    private Long execTime;
    /**
     * 追溯的原始数据实体
     */
    private String sourceEntityname;

    /**
     * 是否合并取数
     */
    private boolean mergeData;
    /**
     * 数据来源ID
     */
    private Long sourceId;
    /**
     * 追溯目标表
     */
    private String targetEntityname;

    /**
     * 查询条件
     */
    private List<QFilter> targetQfilters = new ArrayList<>();

    public Long getExecTime() {
        return execTime;
    }

    public void setExecTime(Long execTime) {
        this.execTime = execTime;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getTargetEntityname() {
        return targetEntityname;
    }

    public void setTargetEntityname(String targetEntityname) {
        this.targetEntityname = targetEntityname;
    }

    public List<QFilter> getTargetQfilters() {
        return targetQfilters;
    }

    /**
     * The list starts empty and callers add to it in place through getTargetQfilters. A null
     * passed here makes isTraceSuccess throw NullPointerException.
     */
    public void setTargetQfilters(List<QFilter> targetQfilters) {
        this.targetQfilters = targetQfilters;
    }

    /**
     * For example, a row that is found but has no execution log leaves execTime null, so the trace
     * fails even with a filter present.
     */
    public boolean isTraceSuccess() {
        return (this.getExecTime() != null) && !this.getTargetQfilters().isEmpty();
    }

    public String getSourceEntityname() {
        return sourceEntityname;
    }

    public void setSourceEntityname(String sourceEntityname) {
        this.sourceEntityname = sourceEntityname;
    }

    /**
     * Falls back to a fixed default text when no message was set, so the exceptions thrown by
     * IDataQuery always carry a message.
     */
    public String getTraceMessage() {
        if (traceMessage == null) {
            return "追溯不到相关的记录";
        }
        return traceMessage;
    }

    public void setTraceMessage(String traceMessage) {
        this.traceMessage = traceMessage;
    }

    public void setMergeData(boolean mergeData) {
        this.mergeData = mergeData;
    }

    public boolean isMergeData() {
        return mergeData;
    }
}
