/*
 * Builds the data set for a two-level tree report: one row for each summary record that has
 * matching detail records, followed by those detail rows. It first maps filtered detail ids to
 * their summary ids, then loads those summary rows and all filtered detail rows. It converts
 * measure and date cells to display form and groups the details under their summary. Before each
 * query, the row counts are checked against fixed limits. Every row carries four extra trailing
 * columns: a summary/detail label plus the parent id, row id and group flag the tree list needs.
 */
package kd.macc.faf.datareview;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.util.IDataDateUtil;

public class FAFDataReviewList2Plugin extends FAFListColumns {

    private static final Log logger = LogFactory.getLog(FAFDataReviewList2Plugin.class);

    /**
     * Row-count ceilings: 10,000 for the summary table and 200,000 for the detail table. A count
     * equal to the limit is still allowed.
     */
    private final int HZ_LIMIT = 10000;
    private final int MX_LIMIT = 200000;


    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        return transformQuery(reportQueryParam);
    }

    private DataSet transformQuery(ReportQueryParam reportQueryParam) {
        FilterInfo filter = reportQueryParam.getFilter();
        List<QFilter> paramFilters = filter.getQFilters();
        FilterItemInfo filterItem = filter.getFilterItem("showdata");
        FilterItemInfo showNumber = filter.getFilterItem("shownumber");
        String showData = filterItem != null ? filterItem.getString() : null;
        // Numbers are shown by default: `needNumber` is false only when a `shownumber` filter
        // exists and is false.
        boolean needNumber = showNumber == null || showNumber.getBoolean();
        // The analysis model's id comes from the query's sort info, which must parse as a long or
        // `parseLong` throws.
        DynamicObject modelDynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(reportQueryParam.getSortInfo()), "pa_analysismodel");
        this.fAFReportAnalysisModel = new FAFReportAnalysisModel(modelDynamicObject, needNumber);
        String detailTableNumber = this.fAFReportAnalysisModel.getTableNumber();
        String summaryTableNumber = this.fAFReportAnalysisModel.getSummaryTableNumber();
        String selectFields = this.fAFReportAnalysisModel.getSelectFields2String();

        // 校验明细数据数量
        checkCount(detailTableNumber, paramFilters, MX_LIMIT);
        List<Long> summaryIdList = new ArrayList<>(16);
        Map<Long, Long> detailIdMappingSummaryId = new HashMap<>(16);
        Algo algo = Algo.create("PADataReviewList2Plugin");
        // Details with a null or non-positive `summaryid` are skipped. Several details may share
        // one summary, so the id list can repeat ids, which the `in` filter tolerates.
        try (DataSet ds = QueryServiceHelper.queryDataSet("padatareviewlist2plugin", detailTableNumber, "id,summaryid", paramFilters.toArray(new QFilter[0]), null)) {
            // id mapping summaryid
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long detailId = row.getLong("id");
                    Long summaryId = row.getLong("summaryid");
                    if (summaryId != null && summaryId > 0) {
                        // 取出有summaryid
                        summaryIdList.add(summaryId);
                        detailIdMappingSummaryId.put(detailId, summaryId);
                    }
                }
            }

            // With no linked summaries the report gets an empty data set that has no columns, and
            // the later queries are not run.
            if (summaryIdList.isEmpty()) {
                logger.info("has not find summary data");
                return algo.createDataSetBuilder(new RowMeta(new Field[0])).build();
            }
        }
        // Measures are keyed by number; a repeated measure number makes `toMap` throw.
        Map<String, FAFReportAnalysisModel.Measure> measureMap = fAFReportAnalysisModel.getMeasureList().stream().collect(Collectors.toMap(p -> p.number, p -> p));
        // 普通度量索引
        Set<Integer> ordinaryMeasureIndex = new HashSet<>(measureMap.size());
        // 所有度量索引
        Set<Integer> allMeasureIndex = new HashSet<>(measureMap.size());
        // 汇总数据
        List<Object[]> summaryDataList = new ArrayList<>(16);

        QFilter summaryFilter = new QFilter("id", "in", summaryIdList);
        // Show-data mode "2" keeps only summaries whose `datastatus` is 0. In that mode, ordinary
        // measures are later recomputed from the details.
        if ("2".equals(showData)) {
            summaryFilter.and(new QFilter("datastatus", "=", 0));
        }
        // 查询汇总数量
        checkCount(summaryTableNumber, paramFilters, HZ_LIMIT);
        Field[] originFields;
        int originFieldLength;
        int showFieldLength;
        // The count check above applies the report filters to the summary table, while this query
        // selects summaries by the collected ids.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("padatareviewlist2plugin", summaryTableNumber, selectFields, summaryFilter.toArray(), null)) {
            originFields = dataSet.getRowMeta().getFields();
            originFieldLength = originFields.length;
            // Four slots are added after the selected fields: the label at index n, then `pid`,
            // `rowid` and `isgroupnode`. For example, 10 selected fields give 14-slot rows with
            // the label at 10 and the group flag at 13.
            showFieldLength = originFieldLength + 4;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Integer collectStatus = row.getInteger("collectstatus");
                Object[] currentSummaryData = new Object[showFieldLength];

                for (int i = 0; i < originFieldLength; i++) {
                    // 查询字段
                    String fieldColumn = originFields[i].getName();
                    if (measureMap.containsKey(fieldColumn)) {
                        currentSummaryData[i] = row.getBigDecimal(fieldColumn);
                        if ("1".equals(measureMap.get(fieldColumn).measuretype)) {
                            // 普通度量
                            ordinaryMeasureIndex.add(i);
                        } else if ("2".equals(measureMap.get(fieldColumn).measuretype)) {
                            // A type "2" measure is shown as "-" on rows with collectstatus 0, or
                            // on every row in mode "2". Type "1" measures keep their numbers, and
                            // their column indexes are remembered for summing and formatting.
                            if (0 == collectStatus || "2".equals(showData)) {
                                currentSummaryData[i] = "-";
                            }
                        }
                        allMeasureIndex.add(i);
                    } else if (originFields[i].getDataType() instanceof DateType || originFields[i].getDataType() instanceof TimestampType) {
                        //如果是date类型的字段，则需要转换成yyyy-MM-dd HH:mm:ss字符串后，加入到结果集中。
                        currentSummaryData[i] = IDataDateUtil.dateToString(row.getDate(fieldColumn), "yyyy-MM-dd HH:mm:ss");
                    } else {
                        // 维度，其他字段
                        currentSummaryData[i] = row.get(fieldColumn);
                    }
                }
                currentSummaryData[originFieldLength] = ResManager.loadKDString("汇总", "FAFDataReviewList2Plugin_1", "macc-faf-formplugin");

                summaryDataList.add(currentSummaryData);
            }
        }

        Map<Long, List<Object[]>> summaryIdMappingDetailData = new HashMap<>(16);
        // 查询明细数据
        checkCount(detailTableNumber, paramFilters, MX_LIMIT);
        // Uses the same select fields as the summary query, so index i is assumed to name the same
        // column in both data sets.
        try (DataSet dataSet1 = QueryServiceHelper.queryDataSet("padatareviewlist2plugin", detailTableNumber, selectFields, paramFilters.toArray(new QFilter[0]), null)) {
            Field[] fields = dataSet1.getRowMeta().getFields();
            while (dataSet1.hasNext()) {
                Row row = dataSet1.next();
                Integer collectStatus = row.getInteger("collectstatus");
                Object[] currentDetailData = new Object[showFieldLength];

                for (int i = 0; i < originFieldLength; i++) {
                    // 查询字段
                    String name = fields[i].getName();
                    if (measureMap.containsKey(name)) {
                        currentDetailData[i] = "2".equals(measureMap.get(name).measuretype) && (0 == collectStatus || "2".equals(showData)) ? "-" : row.getBigDecimal(name);
                    } else if (fields[i].getDataType() instanceof DateType || fields[i].getDataType() instanceof TimestampType) {
                        //如果是date类型的字段，则需要转换成yyyy-MM-dd HH:mm:ss字符串后，加入到结果集中。
                        currentDetailData[i] = IDataDateUtil.dateToString(row.getDate(name), "yyyy-MM-dd HH:mm:ss");
                    } else {
                        // 其他字段
                        currentDetailData[i] = row.get(name);
                    }
                }
                currentDetailData[originFieldLength] = ResManager.loadKDString("明细", "FAFDataReviewList2Plugin_0", "macc-faf-formplugin");
                // Detail rows not linked to a collected summary id are left out of the result.
                Long summaryId = detailIdMappingSummaryId.get(row.getLong("id"));
                if (summaryId != null) {
                    summaryIdMappingDetailData.computeIfAbsent(summaryId, p -> new ArrayList<>(1)).add(currentDetailData);
                }
            }
        }
        List<Object[]> resultList = new ArrayList<>(summaryDataList.size() + summaryIdMappingDetailData.size());
        // Measure numbers become grouped four-decimal text; for example, 1234.5 becomes
        // "1,234.5000".
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.0000");
        for (Object[] summaryData : summaryDataList) {
            for (Integer integer : allMeasureIndex) {
                Object object = summaryData[integer];
                if (object instanceof BigDecimal) {
                    summaryData[integer] = decimalFormat.format(object);
                }
            }
            resultList.add(summaryData);
            // The first selected field is taken as the row's id. It becomes the summary's `rowid`
            // and its children's `pid`, with "0" as the parent of top-level rows.
            Long summaryId = Long.parseLong(String.valueOf(summaryData[0]));
            List<Object[]> summaryDetailData = summaryIdMappingDetailData.get(summaryId);
            // 存入树形列表参数
            setObjects2Tree(summaryData, "0", String.valueOf(summaryId), summaryDetailData != null);
            if (summaryDetailData != null) {
                // In mode "2", each ordinary measure on the summary is replaced by the sum of its
                // details, with nulls counted as zero. For example, 10.5, null and 2 give 12.5.
                // This must run before the detail loop below, which turns those detail values into
                // text.
                if ("2".equals(showData)) {
                    // 普通度量按明细合计
                    for (Integer integer : ordinaryMeasureIndex) {
                        Optional<BigDecimal> reduce = summaryDetailData.stream()
                                .map(p -> p[integer])
                                .map(p -> p == null ? p = new BigDecimal(0) : p)
                                .map(p -> (BigDecimal) p)
                                .reduce(BigDecimal::add);
                        reduce.ifPresent(bigDecimal -> summaryData[integer] = bigDecimal);
                    }
                }
                // Each detail becomes a leaf whose parent is its summary id. Only ordinary measure
                // columns are formatted here.
                for (Object[] mxValue : summaryDetailData) {
                    setObjects2Tree(mxValue, String.valueOf(summaryId), String.valueOf(mxValue[0]), false);
                    for (Integer integer : ordinaryMeasureIndex) {
                        Object object = mxValue[integer];
                        if (object instanceof BigDecimal) {
                            mxValue[integer] = decimalFormat.format(object);
                        }
                    }
                }
                resultList.addAll(summaryDetailData);
            }
        }
        // Column names come from the model's column list, whose first n entries must line up with
        // the selected fields. All these columns are declared as strings.
        List<Field> fieldList = this.fAFReportAnalysisModel.getColumnNumbers().stream().map(p -> new Field(p.getNumber(), DataType.StringType)).collect(Collectors.toList());
        Field[] resultFields = new Field[showFieldLength];
        System.arraycopy(fieldList.toArray(new Field[0]), 0, resultFields, 0, originFieldLength);
        for (Integer integer : allMeasureIndex) {
            resultFields[integer].setDataType(DataType.StringType);
        }
        // 适配树形列表的必输字段
        resultFields[originFieldLength] = new Field("report_collectstatus", DataType.StringType);
        // Order must match the slots written by `setObjects2Tree`: `pid` at length-3, `rowid` at
        // length-2, `isgroupnode` at length-1.
        resultFields[originFieldLength + 1] = new Field("pid", DataType.StringType);
        resultFields[originFieldLength + 2] = new Field("rowid", DataType.StringType);
        resultFields[originFieldLength + 3] = new Field("isgroupnode", DataType.BooleanType);
        return algo.createDataSet(resultList.iterator(), new RowMeta(resultFields));
    }

    /**
     * 设置 成员列表与树形列表的关联关系
     */
    private void setObjects2Tree(Object[] objects, String pid, String rowid, boolean isgroupnode) {
        // Writes from the end of the row, so the call depends only on the four trailing slots and
        // not on how many fields were selected.
        int length = objects.length;
        objects[length - 1] = isgroupnode;
        objects[length - 2] = rowid;
        objects[length - 3] = pid;
    }


    /**
     * Counts rows of the given table that match the report filters, and throws a business
     * exception when the count exceeds the limit, which stops the query before any data is loaded.
     */
    private void checkCount(String tableNumber, List<QFilter> paramFilters, int limitCount) {
        ORM orm = ORM.create();
        int count = orm.count("faf.padatareviewlist2plugin", tableNumber, paramFilters.toArray(new QFilter[0]));
        if (count > limitCount) {
            throw new KDBizException(ResManager.loadKDString("查询数据量过大，请添加过滤条件缩小查询范围", "FAFDataReviewList2Plugin_2", "macc-faf-formplugin"));
        }
    }
}
