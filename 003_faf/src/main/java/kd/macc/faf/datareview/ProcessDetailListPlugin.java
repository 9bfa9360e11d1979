/*
 * Builds the trace view for one summary row of an analysis model: the summary row comes first,
 * followed by each detail row linked to it that was created before a cutoff time. The summary
 * row's measure cells are overwritten with the sums of those detail rows. Measure cells are then
 * formatted for display, and all columns are returned as string fields of an in-memory data set.
 * The column layout comes from FAFReportAnalysisModel, stored in the inherited
 * fAFReportAnalysisModel field.
 */
package kd.macc.faf.datareview;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algo.FAFAlgoUtil;
import kd.macc.faf.dataquery.dto.ModelDynamicVO;
import kd.macc.faf.util.IDataDateUtil;

public class ProcessDetailListPlugin extends FAFListColumns {
	
	private static final Log logger = LogFactory.getLog(ProcessViewListPlugin.class);
	
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		try {
			FilterInfo paramFilter = reportQueryParam.getFilter();
			List<QFilter> qFilters = paramFilter.getQFilters();
	
			// Filters are read by position: the first holds the model id and the second the
			// summary id. An optional third holds either a detail id or a timestamp, told apart by
			// its property name; the cutoff defaults to now.
			Long modelId = Long.parseLong(qFilters.get(0).getValue().toString());
			Long summaryId = Long.parseLong(qFilters.get(1).getValue().toString());
			Long dataDetailId = null;
			Long timestamp = new Date().getTime();
	
			if(qFilters.size() == 3) {
				String property = qFilters.get(2).getProperty();
				long value = Long.parseLong(qFilters.get(2).getValue().toString());
				
				if("detailid".equals(property)) {
					dataDetailId = value;
				} else if("timestamp".equals(property)) {
					timestamp = value;
				}
			}
			
			// Number columns are included unless a shownumber filter item says otherwise.
			FilterItemInfo shownumber = paramFilter.getFilterItem("shownumber");
			boolean needNumber = true;
			if (shownumber != null) {
				needNumber = shownumber.getBoolean();
			}
			
			AnalysisModelDataQuery dataQuery = new AnalysisModelDataQuery(modelId);
			//常用变量
			ModelDynamicVO modelVo = dataQuery.getModelVo();
			fAFReportAnalysisModel = new FAFReportAnalysisModel(modelId, needNumber);
			List<String> measureNumbers = fAFReportAnalysisModel.getMeasureList().stream().map(new Function<FAFReportAnalysisModel.Measure, String>() {
			    @Override
			    public String apply(FAFReportAnalysisModel.Measure measure) {
			        return measure.getNumber();
			    }
			}).collect(Collectors.toList());
			List<FAFReportAnalysisModel.Field> columnsMap = fAFReportAnalysisModel.getColumnNumbers();
			String selectFields = fAFReportAnalysisModel.getSelectFields2String();
	
			// Given a detail id, the cutoff becomes that detail row's create time, so only details
			// created strictly earlier are listed.
			if(dataDetailId != null) {
				DynamicObject queryOne = QueryServiceHelper.queryOne(modelVo.getEntityname_D(), "createtime", new QFilter("id", "=", dataDetailId).toArray());
				timestamp = queryOne.getDate("createtime").getTime();
			}
			
			List<Object[]> dataList = new ArrayList<>(10);
			Map<String, BigDecimal> measureSumMap = new HashMap<>(measureNumbers.size());
	
			QFilter filter = new QFilter("summaryid", "in", summaryId).and(new QFilter("createtime","<", new Date(timestamp)));
			
			// Detail values are read in row meta order, which matches columnsMap because the
			// select string is built from the same columns under their own aliases. Measure values
			// are summed per measure number as they are read.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("FAF-querydetaildatas", modelVo.getEntityname_D(), selectFields, filter.toArray(), null)) {
				//获得详细字段信息
				RowMeta rowMeta = dataSet.getRowMeta();
				//组织列数据
				for (Row row : dataSet) {
					Field[] fields = rowMeta.getFields();
					ArrayList<Object> rowData = new ArrayList<>(columnsMap.size());
					for (Field field : fields) {
						//从row中获取对应的值
						Object value = row.get(field.getName());
						if (measureNumbers.contains(field.getName())) {
							measureSumMap.merge(field.getName(), FAFAlgoUtil.safeGet(row, field.getName()), BigDecimal::add);
						}
						//日期单独处理
						if (value instanceof Date) {
							value = IDataDateUtil.dateToString((Date) value,
									"yyyy-MM-dd HH:mm:ss");
						}
						rowData.add(value);
					}
					dataList.add(rowData.toArray());
				}
			}
	
			List<Object[]> finallyData = new ArrayList<>(dataList.size() + 1);
			// Summary row values are read by column number and placed ahead of the detail rows.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("FAF-querysummarydatas", modelVo.getEntityname(), selectFields,
					new QFilter("id", "=", summaryId).toArray(), null)) {
				//组织列数据
				for (Row row : dataSet) {
					ArrayList<Object> rowData = new ArrayList<>(columnsMap.size());
					for (FAFReportAnalysisModel.Field columnNumber : columnsMap) {
						//从row中获取对应的值
						Object value = row.get(columnNumber.getNumber());
						//日期单独处理
						if (value instanceof Date) {
							value = IDataDateUtil.dateToString((Date) value,
									"yyyy-MM-dd HH:mm:ss");
						}
						rowData.add(value);
					}
					finallyData.add(rowData.toArray());
				}
			}
			finallyData.addAll(dataList);
	
			// The first row is the summary row, and each of its measure cells is replaced with the
			// detail sum. With no detail rows the map has no entry, so the cell becomes null.
			Object[] updateRow = finallyData.get(0);
	
			for (int i = 0; i < updateRow.length; i++) {
				FAFReportAnalysisModel.Field currentColumnNumber = columnsMap.get(i);
				if (measureNumbers.contains(currentColumnNumber.getNumber())) {
					updateRow[i] = measureSumMap.get(currentColumnNumber.getNumber());
				}
			}
	
			Algo algo = Algo.create(this.getClass().getName());
			List<Field> fields = new ArrayList<>(columnsMap.size());
	
			for (FAFReportAnalysisModel.Field colNumber : columnsMap) {
				Field currentField = new Field(colNumber.getNumber(),DataType.StringType);
				fields.add(currentField);
			}
	
			DecimalFormat decimalFormat = new DecimalFormat("#,##0.0000");
			//格式化为"#,##0.0000"
			for (Object[] objects : finallyData) {
				// Measure cells run from measureNumberIndex up to that index plus the measure
				// count, e.g. 7 and 8 for two measures after seven other columns. The cast holds
				// because init appends the measures last. Type "2" measures show "-", and
				// BigDecimal values are formatted like 1,234.5000.
				for (int i = fAFReportAnalysisModel.getMeasureNumberIndex(); i < measureNumbers.size()
						+ fAFReportAnalysisModel.getMeasureNumberIndex(); i++) {
					if ("2".equals(((FAFReportAnalysisModel.Measure) columnsMap.get(i)).measuretype)) {
						objects[i] = "-";
					} else {
						if (objects[i] != null && objects[i] instanceof BigDecimal) {
							objects[i] = decimalFormat.format(objects[i]);
						}
					}
				}
			}
			// Every column is declared StringType, matching the formatted dates and numbers.
			return algo.createDataSet(finallyData.iterator(), new RowMeta(fields.toArray(new Field[0])));
		}catch(KDBizException ex) {
			throw ex;
		} catch(Exception ex) {
			logger.error("[FAF] - dataquery trace souce detail ", ex);
			throw new KDBizException(ex.getMessage());
		}
	}
}
