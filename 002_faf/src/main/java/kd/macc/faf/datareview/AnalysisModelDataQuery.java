/*
 * Traces a row of an analysis model's detail table back to the execution that produced it. The
 * constructor resolves the model's entity names through ModelDynamicVO. trace reads the detail
 * row's status and log ids, then looks up the execution time in the log entity that the status
 * selects. It fills a TraceInfo whose target filter selects either that single row or every row
 * from the same execution.
 */
package kd.macc.faf.datareview;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dataquery.IDataQuery;
import kd.macc.faf.dataquery.dto.ModelDynamicVO;
import kd.macc.faf.dataquery.dto.TraceInfo;
import kd.macc.faf.enums.DataStatusEnum;

public class AnalysisModelDataQuery implements IDataQuery {

    private static final String ALGO_KEY = "FAF-AnalysisModelDataQuery";
    private final ModelDynamicVO modelVo;

    public AnalysisModelDataQuery(Long modelId) {
        this.modelVo = new ModelDynamicVO(modelId);
    }

    public ModelDynamicVO getModelVo() {
        return modelVo;
    }

    /**
     * 获取数据追溯的路径信息
     */
    @Override
    public TraceInfo trace(Long detailId) {
        TraceInfo traceInfo = new TraceInfo();
        String entityname_d = modelVo.getEntityname_D();
        String fields = "datastatus,execlogid,subexeclogid,execparentbillid,sourcebillid";
        QFilter qFilter = new QFilter("id", "=", detailId);
        DynamicObject dynDetail = QueryServiceHelper.queryOne(entityname_d, fields, qFilter.toArray());
        // With no detail row, trace returns an empty TraceInfo, which isTraceSuccess reports as
        // failed, so traceThrow raises the default message.
        if (dynDetail == null) {
            return traceInfo;
        }
        String datastatus = dynDetail.getString("datastatus");
        Long execparentbillid = dynDetail.getLong("execparentbillid");
        Long execlogid = dynDetail.getLong("execlogid");
        DataStatusEnum statusEnum = DataStatusEnum.getEnum(datastatus);
        // Write-off rows are traced on their own. The source and target are both the detail table,
        // the execution time comes from the log with id execlogid, and the target filter is the id
        // filter for this one row.
        if (statusEnum.eq(DataStatusEnum.WRITE_OFF)) {
            traceInfo.setSourceEntityname(modelVo.getEntityname_D());
            traceInfo.setMergeData(false);
            traceInfo.setSourceId(execparentbillid);
            // 获取执行时间
            DynamicObject executionLog = QueryServiceHelper.queryOne(statusEnum.getSubExecEntityname(), "detailtime", new QFilter("id", "=", execlogid).toArray());
            // A missing log leaves execTime null, which marks the trace as failed even though a
            // filter is added.
            if (executionLog != null) {
                Long executionTime = executionLog.getLong("detailtime");
                traceInfo.setExecTime(executionTime);
            }
            traceInfo.setTargetEntityname(modelVo.getEntityname_D());
            traceInfo.getTargetQfilters().add(qFilter);
        } else {
            // 数据来源：分析模型
            traceInfo.setSourceEntityname(modelVo.getEntityname());
            traceInfo.setMergeData(true);
            traceInfo.setSourceId(execparentbillid);
            Long subexeclogid = dynDetail.getLong("subexeclogid");
            // 获取执行时间
            DynamicObject dynexecparent = QueryServiceHelper.queryOne(statusEnum.getSubExecEntityname(), "detailtime",
                    new QFilter("id", "=", subexeclogid).toArray());
            if (dynexecparent != null) {
                Long executionTime = dynexecparent.getLong("detailtime");
                traceInfo.setExecTime(executionTime);
            }

            // Other rows were merged from several sources. The target therefore selects every
            // detail row that shares the same parent bill, execution log and sub-log ids, and the
            // execution time comes from the sub-log.
            QFilter filter = new QFilter("execparentbillid", "=", execparentbillid)
                    .and("execlogid", "=", execlogid)
                    .and("subexeclogid", "=", subexeclogid);
            traceInfo.setTargetEntityname(modelVo.getEntityname_D());
            traceInfo.getTargetQfilters().add(filter);
        }
        return traceInfo;

    }

    @Override
    public TraceInfo traceSummary(Long summaryId) {
        TraceInfo traceInfo = new TraceInfo();
        return traceInfo;
    }

    public DataSet queryTraceDataSet(TraceInfo trace) {
        return null;
    }
}
