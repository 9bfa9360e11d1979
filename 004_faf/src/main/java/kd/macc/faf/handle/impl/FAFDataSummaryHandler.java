/*
 * Rolls up detail rows of an analysis model into its summary entity, one batch at a time. handle
 * first picks the grouping dimensions by dropping each non-date dimension that a filter names.
 * doHandleRowKey then reads up to 10000 detail rows per pass and groups them by a key built from
 * those dimensions. Each group is matched to an existing unused, collected summary row, or a new
 * one is created, and the ordinary measures are added into it. The details are marked used and
 * linked to their summary, each pass is written in one transaction, and the count of detail rows
 * read is returned.
 */
package kd.macc.faf.handle.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFCollectStatusEnum;
import kd.macc.faf.enums.OperationStatusEnum;
import kd.macc.faf.handle.IFAFDataHandler;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.model.impl.FAFAnalysisModelModel;
import kd.macc.faf.model.impl.FAFDimensionModel;
import kd.macc.faf.model.impl.FAFMeasureModel;
import kd.macc.faf.rdb.RdbCalculateSQLInfo;
import kd.macc.faf.rdb.RdbSQLInfo;

/**
 * Holds only the analysis model, whose entities, dimensions and ordinary measures drive every
 * step; no batch state is kept in fields.
 */
public class FAFDataSummaryHandler implements IFAFDataHandler<Long> {
	private static final Log logger = LogFactory.getLog(FAFDataSummaryHandler.class);

	public FAFDataSummaryHandler(FAFAnalysisModelModel analysisModelModel) {
		this.analysisModelModel = analysisModelModel;
	}

	private final FAFAnalysisModelModel analysisModelModel;

	@Override
	public Long handle(RdbSQLInfo rdbSQLInfo) {
		long result = 0;
		// Key dimensions are computed once per call and reused for both detail and summary keys,
		// so the two sides produce matching keys.
		List<FAFDimensionModel> dimList = getProcessDim(rdbSQLInfo.getFilters());
		result = doHandleRowKey(rdbSQLInfo, dimList);
		return result;
	}

	private Long doHandleRowKey(RdbSQLInfo rdbSQLInfo, List<FAFDimensionModel> keyFields) {
		String summaryMessage = rdbSQLInfo.toString();
		logger.info("used param in summary :" + summaryMessage);

		Long result = 0L;
		List<FAFMeasureModel> sumMeasureList = this.analysisModelModel.getOrdinaryMeasure();
		QFilter[] orgPeriodFilter = rdbSQLInfo.getFilters();
		// The caller's filters are copied into a longer array so the caller's array is left
		// untouched; the extended array is used only for the summary query, while details are read
		// through rdbSQLInfo itself.
		QFilter[] filters = new QFilter[orgPeriodFilter.length + 2];
		System.arraycopy(orgPeriodFilter, 0, filters, 0, orgPeriodFilter.length);
		// 采集数据种类限制为未使用和采集数据
		filters[filters.length - 2] = new QFilter("operationstatus", "=",
				OperationStatusEnum.UNUSED.getCode());
		filters[filters.length - 1] = new QFilter("collectstatus", "=",
				FAFCollectStatusEnum.COLLECT.getCode());
		String sumEntityNumber = this.analysisModelModel.getModelEntity();
		String detailEntityNumber = this.analysisModelModel.getDetailEntityNumber();
		// 遍历每批次数据
		int length;
		int processCount;
		// Each pass re-runs the same detail query with no offset kept here, and the loop goes on
		// only while a pass returned a full 10000 rows; a short pass of, say, 2500 rows ends it.
		do {
			length = 10000;
			processCount = 0;
			Map<String, DynamicObject> insertSummaryMap = new HashMap<>(10);
			Set<DynamicObject> updateSummarySet = new HashSet<>(10);
			List<DynamicObject> updateDetailList = new ArrayList<>(10);
			// 按维度汇总后的明细
			// key:按维度组合起来的唯一key
			// DynamicObject:明细的集合
			Map<String, List<DynamicObject>> updateSummaryMap = new HashMap<>(length);
			// 查询明细表数据
			try (DataSet dataSet = FAFTableDataHelper.queryByRdbSQLInfoLimit(rdbSQLInfo, length)) {
				// 获取明细需要更新的数据
				if (dataSet == null) {
					// An absent result set ends the run with the count so far; rows of earlier
					// passes have already been written.
					return result;
				}

				for (Row row : dataSet) {
					result++;
					processCount++;
					String key = buildRowKey(row, keyFields);
					// Each detail becomes a fresh object carrying the id, the used status, every
					// dimension and the ordinary measures.
					DynamicObject modelData = BusinessDataServiceHelper.newDynamicObject(detailEntityNumber);
					Long id = row.getLong("id");
					modelData.set("id", id);
					modelData.set("operationstatus", OperationStatusEnum.USED.getCode());
					for (FAFDimensionModel dimension : this.analysisModelModel.getAllDim()) {
						modelData.set(dimension.getNumber(), row.get(dimension.getNumber()));
					}
					// 填充汇总度量
					for (FAFMeasureModel measure : sumMeasureList) {
						String measureField = measure.getNumber();
						modelData.set(measureField, row.getBigDecimal(measureField));
					}
					List<DynamicObject> detailList = updateSummaryMap.get(key);
					if (detailList == null) {
						detailList = new ArrayList<>(10);
						updateSummaryMap.put(key, detailList);
					}
					detailList.add(modelData);
				}
			}

			// 查询汇总数据
			Map<String, DynamicObject> summaryMap = new HashMap<>(length);
			// Summary rows are read with the detail query's select fields, so those must include
			// id, the key dimensions and the measures; rows whose key has no detail in this pass
			// are ignored.
			try (DataSet summaryDataSet = QueryServiceHelper.queryDataSet("querySummaryData", sumEntityNumber,
					rdbSQLInfo.getSelectFields(), filters, null)) {
				// 获取汇总维度场景下的汇总数据Map
				if (summaryDataSet == null) {
					return result;
				}
				for (Row row : summaryDataSet) {
					String key = buildRowKey(row, keyFields);
					if (updateSummaryMap.containsKey(key)) {
						// Two unused, collected summary rows with one key would leave the target
						// ambiguous, so the pass stops with an error before anything is written.
						if (summaryMap.containsKey(key)) {
							throw new KDBizException("summary error: Duplicate key" + key);
						}
						DynamicObject modelData = BusinessDataServiceHelper
								.newDynamicObject(this.analysisModelModel.getModelEntity());
						modelData.set("id", row.get("id"));
						for (FAFMeasureModel measure : sumMeasureList) {
							modelData.set(measure.getNumber(), row.get(measure.getNumber()));
						}
						summaryMap.put(key, modelData);
					}
				}
			}
			// 处理汇总
			Set<Map.Entry<String, List<DynamicObject>>> updateSummaryEntrySet = updateSummaryMap.entrySet();
			// Checked once per pass so createtime is set only on entities that define it; all new
			// rows in a pass share one timestamp.
			boolean hasCreateTimeField = EntityMetadataCache.getDataEntityType(sumEntityNumber).getProperty("createtime") != null;
			Date now = new Date();
			for (Map.Entry<String, List<DynamicObject>> entry : updateSummaryEntrySet) {
				String key = entry.getKey();
				DynamicObject summaryData = summaryMap.get(key);
				List<DynamicObject> detailList = entry.getValue();
				// With no matching summary, a new one takes its dimension values from the first
				// detail of the group, which shares the key values with the rest, and gets an id
				// at once so details can point to it before it is inserted.
				if (summaryData == null) {
					summaryData = BusinessDataServiceHelper.newDynamicObject(sumEntityNumber);
					DynamicObject template = detailList.get(0);
					for (FAFDimensionModel dimension : this.analysisModelModel.getAllDim()) {
						summaryData.set(dimension.getNumber(), template.get(dimension.getNumber()));
					}
					summaryData.set("collectstatus", FAFCollectStatusEnum.COLLECT.getCode());
					// 填充创建时间
					if (hasCreateTimeField) {
						summaryData.set("createtime", now);
					}
					// 场景填充
					if (rdbSQLInfo instanceof RdbCalculateSQLInfo) {
						RdbCalculateSQLInfo calInfo = (RdbCalculateSQLInfo) rdbSQLInfo;
						if (calInfo.isSituation()) {
							summaryData.set("situationtype", calInfo.getSituationEnum().getCode());
						}
					}
					// One id is fetched per new summary, keyed by the entity's table name.
					long[] casPks = DBServiceHelper.genLongIds("t_" + sumEntityNumber, 1);
					summaryData.set("id", casPks[0]);
					insertSummaryMap.put(key, summaryData);
				} else {
					updateSummarySet.add(summaryData);
				}
				for (DynamicObject detail : detailList) {
					for (FAFMeasureModel measure : sumMeasureList) {
						String measureField = measure.getNumber();
						BigDecimal amount = detail.getBigDecimal(measureField);
						// Missing amounts count as zero on both sides; a summary holding 100 with
						// details of 30 and null ends at 130.
						amount = amount == null ? BigDecimal.ZERO : amount;
						BigDecimal oldAmount = summaryData.getBigDecimal(measureField);
						oldAmount = oldAmount == null ? BigDecimal.ZERO : oldAmount;
						BigDecimal newAmount = oldAmount.add(amount);
						summaryData.set(measureField, newAmount);
					}

					// The detail is linked to its summary's id, new or existing, and queued for
					// update.
					Long summaryId = summaryData.getLong("id");
					detail.set("summaryid", summaryId);
					updateDetailList.add(detail);
				}
			}
			// Details, new summaries and changed summaries are written in one transaction; any
			// failure marks it for rollback, so a pass does not leave details pointing at a
			// summary that was not saved.
			try (TXHandle txHandle = TX.required(summaryMessage)) {
				try {
					FAFTableDataHelper.update(updateDetailList);
					FAFTableDataHelper.insert(insertSummaryMap.values());
					FAFTableDataHelper.update(updateSummarySet);
				} catch (Throwable e) {
					txHandle.markRollback();
					logger.error(e);
					throw new KDBizException(e, new ErrorCode("", e.getMessage()));
				}
			} catch (Throwable ex) {
				logger.error(ex);
				throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
			}
		} while (processCount >= length);

		return result;
	}

	/**
	 * Builds a key-to-summary map from querySummaryByRdbSQLInfo, each entry holding only the id
	 * and the ordinary measures; a null result gives an empty map and a repeated key throws.
	 */
	private Map<String, DynamicObject> querySummaryData(RdbSQLInfo rdbSQLInfo, List<FAFDimensionModel> keyFields) {
		Map<String, DynamicObject> summaryDataMap = new HashMap<>(10);
		List<FAFMeasureModel> sumMeasureList = this.analysisModelModel.getOrdinaryMeasure();
		try (DataSet dataSet = FAFTableDataHelper.querySummaryByRdbSQLInfo(rdbSQLInfo)) {
			// 获取汇总维度场景下的汇总数据Map
			if (dataSet == null) {
				return summaryDataMap;
			}
			for (Row row : dataSet) {
				String key = buildRowKey(row, keyFields);
				if (summaryDataMap.containsKey(key)) {
					throw new KDBizException("summary error: Duplicate key" + key);
				}
				DynamicObject modelData = BusinessDataServiceHelper
						.newDynamicObject(this.analysisModelModel.getModelEntity());
				modelData.set("id", row.get("id"));
				for (FAFMeasureModel measure : sumMeasureList) {
					modelData.set(measure.getNumber(), row.get(measure.getNumber()));
				}
				summaryDataMap.put(key, modelData);
			}
		}
		return summaryDataMap;
	}

	/**
	 * Joins each key dimension's string form with '|' and trims the final separator, so values A
	 * and B give "A|B"; at least one key dimension is expected, since the trim assumes a trailing
	 * '|'.
	 */
	private String buildRowKey(Row row, List<FAFDimensionModel> keyFields) {
		StringBuilder sb = new StringBuilder();
		for (FAFDimensionModel dim : keyFields) {
			Object data = row.get(dim.getNumber());
			sb.append(dim.valueToString(data)).append('|');
		}
		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * Removes from the model's dimension list each non-date dimension whose number a filter names,
	 * since the filter fixes its value; with dimensions org, a date dimension and account, and
	 * filters on org and the date, the date and account remain.
	 */
	private List<FAFDimensionModel> getProcessDim(QFilter[] filters) {
		List<FAFDimensionModel> dimList = this.analysisModelModel.getAllDim();
		if (filters != null) {
			for (QFilter filter : filters) {
				// 去除过滤条件中的维度，日期维度除外
				FAFDimensionModel filterDim = null;
				for (FAFDimensionModel model : dimList) {
					if (filter.getProperty().equals(model.getNumber())) {
						if (model.getDataType() != DimensionTypeEnum.DATE) {
							filterDim = model;
							break;
						}
					}
				}
				// When nothing matched, filterDim is still null and this remove leaves a list
				// without null elements unchanged.
				dimList.remove(filterDim);
			}
		}
		return dimList;
	}
}
