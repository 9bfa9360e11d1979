/*
 * Builds the rows of the process-detail list for one traced record. The model id and the detail id
 * are read from the query filters by position, and the record is traced to its source and target
 * entities. The source bill's row comes first, followed by the target rows that are not in an off
 * status. When the trace is a merge, the additive measures are summed and written into the first
 * row. Every cell is then returned as a string column of an in-memory DataSet. query sets
 * measureNumbers before it calls calMeasureSumTopMap, which reads that field.
 */
package kd.macc.faf.datareview;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algo.FAFAlgoUtil;
import kd.macc.faf.dataquery.dto.TraceInfo;
import kd.macc.faf.enums.DataStatusEnum;
import kd.macc.faf.util.IDataDateUtil;

/**
 * 流程详情 列表视图
 */
public class ProcessViewListPlugin extends FAFListColumns {

    // 日志类
    private static final Log logger = LogFactory.getLog(ProcessViewListPlugin.class);

    /**
     * Refreshed on every query call; calMeasureSumTopMap relies on it already being set.
     */
    private List<FAFReportAnalysisModel.Measure> measureNumbers;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        try {
            FilterInfo paramFilter = queryParam.getFilter();
            List<QFilter> qFilters = paramFilter.getQFilters();
            // 数据查询参数——分析模型Id
            Long modelId = Long.parseLong(qFilters.get(0).getValue().toString());
            // 数据查询参数——明细Id
            Long dataDetailId = Long.parseLong(qFilters.get(1).getValue().toString());
            FilterItemInfo shownumber = paramFilter.getFilterItem("shownumber");
            //根据设置进行判断是否需要显示编码
            boolean needNumber = shownumber == null || shownumber.getBoolean();

            this.fAFReportAnalysisModel = new FAFReportAnalysisModel(modelId, needNumber);
            this.measureNumbers = fAFReportAnalysisModel.getMeasureList();
            List<FAFReportAnalysisModel.Field> columnsMap = fAFReportAnalysisModel.getColumnNumbers();
            // 查询器
            AnalysisModelDataQuery dataQuery = new AnalysisModelDataQuery(modelId);
            // 来源数据追踪
            TraceInfo trace = dataQuery.traceThrow(dataDetailId);
            // 查询字段
            String selectFields = this.fAFReportAnalysisModel.getSelectFields2String();

            List<Object[]> dataList = new ArrayList<>(10);

            // 来源单据
            QFilter sourceIdFilter = new QFilter("id", "=", trace.getSourceId());
            // The source bill is queried by the traced source id with a limit of 1, so it adds at
            // most one row. Dates are formatted to text with seconds.
            DataSet dataset = QueryServiceHelper.queryDataSet("FAF-querySourceBills", trace.getSourceEntityname(), selectFields, sourceIdFilter.toArray(), null, 1);
            try {
                for (Row row : dataset) {
                    ArrayList<Object> rowData = new ArrayList<>(columnsMap.size());
                    for (FAFReportAnalysisModel.Field columnNumber : columnsMap) {
                        Object value = row.get(columnNumber.getNumber());

                        if ("collectstatus".equals(columnNumber.getNumber()) && row.getInteger("collectstatus") == 0) {
                            // A collectstatus of 0 on the source row is displayed as 1.
                            value = 1;
                        }
                        if (value instanceof Date) {
                            value = IDataDateUtil.dateToString((Date) value, "yyyy-MM-dd HH:mm:ss");
                        }
                        rowData.add(value);
                    }
                    dataList.add(rowData.toArray());
                }
            } finally {
                if (dataset != null)
                    dataset.close();
            }
            // For a merge, the sums start from the target rows with this summary id that were
            // created before the execution time. Otherwise the map is empty.
            Map<String, BigDecimal> sumToMap = calMeasureSumTopMap(trace);
            Set<String> offstatusSet = DataStatusEnum.offstatusSet();

            // 来源单据,过程转换结果，调整
            DataSet dataSet = QueryServiceHelper.queryDataSet("PA-queryTargetBills", trace.getTargetEntityname(), selectFields, trace.getTargetQfilters().toArray(new QFilter[0]), null);
            try {
                for (Row next : dataSet) {
                    ArrayList<Object> rowData = new ArrayList<>(columnsMap.size());
                    for (FAFReportAnalysisModel.Field columnNumber : columnsMap) {
                        // 合并数据时，对明细数据的度量字段进行聚合
                        if (trace.isMergeData() && measureNumbers.contains(columnNumber) && ((FAFReportAnalysisModel.Measure) columnNumber).measuretype.equals(("1"))) {
                            BigDecimal bigDecimal = next.getBigDecimal(columnNumber.getNumber());
                            if (bigDecimal == null) {
                                bigDecimal = new BigDecimal(0);
                            }
                            sumToMap.merge(columnNumber.getNumber(), bigDecimal, BigDecimal::add);
                        }
                        Object value = next.get(columnNumber.getNumber());
                        if (value instanceof Date) {
                            value = IDataDateUtil.dateToString((Date) value, "yyyy-MM-dd HH:mm:ss");
                        }
                        rowData.add(value);
                    }
                    // Rows whose datastatus is in the off-status set are summed but not listed.
                    if (!offstatusSet.contains(next.getString("datastatus")))
                        dataList.add(rowData.toArray());
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }

            if (trace.isMergeData()) {
                // The first row, which is the source row whenever the source query returned one,
                // gets its measure cells from the measure index onward replaced by the sums.
                // Columns without a sum keep their value.
                Object[] updateRow = dataList.get(0);
                int index = this.fAFReportAnalysisModel.getMeasureNumberIndex();
                for (int i = index; i < updateRow.length; i++) {
                    FAFReportAnalysisModel.Field currentColumnNumber = columnsMap.get(i);
                    if (measureNumbers.contains(currentColumnNumber)) {
                        BigDecimal bigDecimal = sumToMap.get(currentColumnNumber.getNumber());
                        if (bigDecimal != null) {
                            updateRow[i] = bigDecimal;
                        }
                    }
                }
            }
            Algo algo = Algo.create(this.getClass().getName());
            List<Field> fields = new ArrayList<>(columnsMap.size());
            for (FAFReportAnalysisModel.Field colNumber : columnsMap) {
                // Every column is declared as a string, because the measure cells below are
                // replaced by formatted text or "-".
                Field currentField = new Field(colNumber.getNumber(), DataType.StringType);
                fields.add(currentField);
            }
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.0000");
            for (Object[] objects : dataList) {
                // 处理度量字段
                for (int i = this.fAFReportAnalysisModel.getMeasureNumberIndex(); i < measureNumbers.size() + this.fAFReportAnalysisModel.getMeasureNumberIndex(); i++) {
                    if (("2").equals(((FAFReportAnalysisModel.Measure) columnsMap.get(i)).measuretype)) {
                        // 冗余字段不需要处理
                        objects[i] = "-";
                    } else {
                        // 格式化数值
                        if (objects[i] != null && objects[i] instanceof BigDecimal) {
                            objects[i] = decimalFormat.format(objects[i]);
                        }
                    }
                }
            }
            // 返回
            return algo.createDataSet(dataList.iterator(), new RowMeta(fields.toArray(new Field[0])));
        } catch (KDBizException ex) {
            // Business exceptions pass through unchanged; any other exception is logged and
            // rewrapped with only its message.
            throw ex;
        } catch (Exception ex) {
            logger.error("[FAF] - dataquery trace souce", ex);
            throw new KDBizException(ex.getMessage());
        }

    }

    /**
     * Sums each type "1" measure over earlier rows of the same summary. The immutable empty map
     * returned for a non-merge trace is never merged into, because query only merges when the
     * trace is a merge.
     */
    private Map<String, BigDecimal> calMeasureSumTopMap(TraceInfo trace) {
        //非合并数据时，直接返回
        if (!trace.isMergeData()) {
            return Collections.emptyMap();
        }
        String entityNumber = trace.getTargetEntityname();
        Long summaryid = trace.getSourceId();
        Long executionTime = trace.getExecTime();
        String selectFields = measureNumbers.stream().filter(p -> "1".equals((p.measuretype)))
                .map(FAFReportAnalysisModel.Field::getNumber)
                .collect(Collectors.joining(","));
        // Selects rows whose summaryid equals the traced source id and whose createstamp is before
        // the execution time.
        QFilter filter = new QFilter("summaryid", "=", summaryid).and(new QFilter("createstamp", "<", executionTime));

        DataSet dataSet = QueryServiceHelper.queryDataSet("FAF-getMeasureValue", entityNumber, selectFields, filter.toArray(), null);
        try {
            Map<String, BigDecimal> sumMap = new HashMap<>(4);
            for (Row row : dataSet) {
                RowMeta rowMeta = dataSet.getRowMeta();
                Field[] fields = rowMeta.getFields();
                // Each selected field is summed across rows through FAFAlgoUtil.safeGet. For
                // example, two rows with amount 10 and 5 give a sum of 15.
                for (Field field : fields) {
                    sumMap.merge(field.getName(),
                            FAFAlgoUtil.safeGet(row, field.getName()),
                            BigDecimal::add);
                }
            }
            return sumMap;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

}
