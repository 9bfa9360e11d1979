/*
 * Builds the data set for one execution run. The execution log id and the rule execution log id
 * come from the first two query filters; the run's analysis model is loaded from them, and its
 * detail rows are queried. The distinct parent ids of those detail rows select matching rows from
 * the summary table. Summary and detail rows are then unioned, grouped per parent id with their
 * ordinary measures recalculated, ordered, and mapped to string columns.
 */
package kd.macc.faf.datareview;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.datareview.function.DataFormatMapFunc;
import kd.macc.faf.datareview.function.RecalculateMeaReduceGroupFunc;

public class ProcessViewListPlugin2 extends FAFListColumns {

    private static final String ALGO_KEY = ProcessViewListPlugin2.class.getName();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        FilterInfo filterInfo = reportQueryParam.getFilter();

        List<QFilter> filterInfoQFilters = filterInfo.getQFilters();

        // Filters are read by position, not by property name, so the caller must add the execution
        // log id first and the rule execution log id second; fewer than two filters throw
        // IndexOutOfBoundsException and a non-numeric value throws NumberFormatException.
        Long execLogId = Long.parseLong(filterInfoQFilters.get(0).getValue().toString());

        Long ruleExecLogId = Long.parseLong(filterInfoQFilters.get(1).getValue().toString());

        DynamicObject execLogDy = BusinessDataServiceHelper.loadSingleFromCache(execLogId, "pa_executionlog");
        if (execLogDy == null) {
            throw new KDBizException(ResManager.loadKDString("该执行结果已不存在", "ProcessViewListPlugin2_0", "macc-faf-formplugin", new Object[0]));
        }

        DynamicObject analysisModelDy = execLogDy.getDynamicObject("analysis_model");
        if (analysisModelDy == null) {
            throw new KDBizException(ResManager.loadKDString("该执行结果未找到对应模型", "ProcessViewListPlugin2_1", "macc-faf-formplugin", new Object[0]));
        }

        Long analysisModelId = analysisModelDy.getLong("id");

        // A missing shownumber item means true; only an item that is present and false turns
        // numbers off.
        boolean needNumber = filterInfo.getFilterItem("shownumber") == null || filterInfo.getFilterItem("shownumber").getBoolean();
        // Kept in an inherited field rather than a local, so members of the base class work on the
        // model chosen for this query.
        fAFReportAnalysisModel = new FAFReportAnalysisModel(analysisModelId, needNumber);

        String detailTableNumber = fAFReportAnalysisModel.getTableNumber();
        String summaryTableNumber = fAFReportAnalysisModel.getSummaryTableNumber();
        String selectFields2String = fAFReportAnalysisModel.getSelectFields2String();
        List<FAFReportAnalysisModel.Measure> measureList = fAFReportAnalysisModel.getMeasureList();
        // Measure type "1" yields the ordinary measures and type "2" the calculated ones, each
        // keyed by number with its column index as the value; Collectors.toMap throws
        // IllegalStateException if two measures of one type share a number.
        Map<String, Integer> ordMeasureMap = measureList.stream().
                filter(measure -> "1".equals(measure.getMeasuretype())).
                collect(Collectors.toMap(measure -> measure.number, measure -> measure.index));
        Map<String, Integer> calMeasureMap = measureList.stream().
                filter(measure -> "2".equals(measure.getMeasuretype())).
                collect(Collectors.toMap(measure -> measure.number, measure -> measure.index));
        List<FAFReportAnalysisModel.Field> columnNumbers = fAFReportAnalysisModel.getColumnNumbers();
        // Every model column gets a string type in this layout, which the final map uses to shape
        // each output row.
        RowMeta resultRowMeta = new RowMeta(columnNumbers.stream().map(field -> new Field(field.number, DataType.StringType)).toArray(Field[]::new));

        //执行结果的执行日志ID过滤
        QFilter execLogFilter = new QFilter("execlogid", "=", execLogId);
        QFilter ruleExecLogFilter = new QFilter("subexeclogid", "=", ruleExecLogId);
        // Rows whose datastatus is -1, -2 or -3 are left out of the detail query.
        QFilter offStatusFilter = new QFilter("datastatus", "not in", new Object[]{-1, -2, -3});
        // execparentbillid is added to the selected fields so that each detail row carries the id
        // of its summary row, which is the grouping key used below.
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, detailTableNumber, selectFields2String + ",execparentbillid", new QFilter[]{execLogFilter, ruleExecLogFilter, offStatusFilter}, null);

        Set<Long> summaryIdSet = new HashSet<>();
        // A copy is iterated so that detailDataSet stays available for the early return or the
        // union; try-with-resources closes only the copy.
        DataSet summaryIdDataSet = detailDataSet.copy().distinct();
        try (summaryIdDataSet) {
            for (Row row : summaryIdDataSet) {
                Long summaryId = row.getLong("execparentbillid");
                summaryIdSet.add(summaryId);
            }
        }

        // Each detail row adds its parent id to the set, so the set is empty only when no detail
        // row matched; the empty result is returned without grouping or formatting.
        if (summaryIdSet.isEmpty()) {
            return detailDataSet;
        }
        QFilter idFilter = new QFilter("id", "in", summaryIdSet);
        // The summary id is aliased to execparentbillid so that summary rows share the grouping
        // key with their detail rows.
        DataSet summaryDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, summaryTableNumber, selectFields2String + ",id as execparentbillid", new QFilter[]{idFilter}, null);
        // Rows are grouped per summary id and reduced with the summary row layout and the ordinary
        // measure map, then sorted by parent id and collectstatus, both descending.
        DataSet resultDataSet = summaryDataSet.union(detailDataSet)
                .groupBy(new String[]{"execparentbillid"})
                .reduceGroup(new RecalculateMeaReduceGroupFunc(summaryDataSet.getRowMeta(), ordMeasureMap))
                .orderBy(new String[]{"execparentbillid desc", "collectstatus desc"});

        return resultDataSet.map(new DataFormatMapFunc(resultRowMeta, ordMeasureMap, calMeasureMap));
    }
}
