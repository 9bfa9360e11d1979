/*
 * Declares detail and summary tracing that return a TraceInfo. The default variants return it only
 * when isTraceSuccess holds, and otherwise throw KDBizException carrying its trace message.
 */
package kd.macc.faf.dataquery;

import kd.bos.exception.KDBizException;
import kd.macc.faf.dataquery.dto.TraceInfo;

/**
 * 只提供追溯接口。
 */
public interface IDataQuery {

    TraceInfo trace(Long detailId);

    TraceInfo traceSummary(Long summaryId);

    default TraceInfo traceThrow(Long detailId) {
        TraceInfo trace = this.trace(detailId);
        if (trace.isTraceSuccess()) {
            return trace;
        }
        throw new KDBizException(trace.getTraceMessage());
    }

    default TraceInfo traceSummaryThrow(Long detailId) {
        TraceInfo trace = this.traceSummary(detailId);
        if (trace.isTraceSuccess()) {
            return trace;
        }
        throw new KDBizException(trace.getTraceMessage());
    }
}
