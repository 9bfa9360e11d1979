/*
 * Builds runnable work tasks from a numeric task type and a task transaction log. createPAWorkTask
 * maps each FAFWorkTaskTypeEnum value to one builder and can wrap the result in
 * FAFDataSyncWorkTaskWrapper. Builders that need model data accept only a FAFWorkTaskMeta log and
 * return null for any other log. Those builders load the analysis model, build an RDB iterator,
 * call splitFilter on it and pair it with a handler inside a task group. Composite builders chain
 * stages: a sequence group adds one concrete group and then a lazy wrapper tagged with the type of
 * the next stage, passing its exception listener and task group condition down to the child.
 */
package kd.macc.faf.engine.task.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.model.IWorkTaskTransLog;
import kd.macc.faf.engine.task.AbstractRdbDataQueryTask;
import kd.macc.faf.engine.task.FAFDataEntityDataProcessTask;
import kd.macc.faf.engine.task.IDataAbstractWorkTask;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.fas.dto.FAFComparisonDTO;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.handle.impl.FAFDataCalculateMeasureHandler;
import kd.macc.faf.handle.impl.FAFDataComplementHandler;
import kd.macc.faf.handle.impl.FAFDataSummaryHandler;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.model.impl.FAFAnalysisModelModel;
import kd.macc.faf.model.impl.FAFDimensionModel;
import kd.macc.faf.model.impl.FAFMeasureModel;
import kd.macc.faf.rdb.RdbComplementIterator;
import kd.macc.faf.rdb.RdbSQLInfo;
import kd.macc.faf.rdb.RdbSQLPeriodMeasureIterator;
import kd.macc.faf.rdb.RdbSQLSingleCalMeasureIterator;
import kd.macc.faf.rdb.RdbSQLSplitTaskIterator;
import kd.macc.faf.rdb.RdbSQLSummaryIterator;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 *
 * <pre>
 *  @description  工作任务构造工厂
 * </pre>
 *
 */

public class FAFWorkTaskFactory {

	private static final Log logger = LogFactory.getLog(FAFWorkTaskFactory.class);

	/**
	 * Resolves the code, dispatches to a builder and optionally wraps the result with the same
	 * log. Builders that return null for a non-FAFWorkTaskMeta log make this method return null,
	 * or wrap null when needWrapper is true. Both delete cases share one builder:
	 * Mark_Delete_Status_Task passes markDelete true and the rollback case passes false.
	 */
	public static IDataAbstractWorkTask createPAWorkTask(Integer taskType,
			IWorkTaskTransLog<Long> taskTransLog, boolean needWrapper) {
		if (logger.isInfoEnabled()) {
			logger.info(String.format("createPAWorkTask: taskType:%s, taskTransLog=%s", taskType, taskTransLog));
		}
		FAFWorkTaskTypeEnum workTaskType = FAFWorkTaskTypeEnum.getEnum(taskType);
		// A null enum ends the call here with a KDBizException that carries the raw code, before
		// the switch is reached.
		if (workTaskType == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("待创建的工作任务类型无法识别或为空！WorkTaskType=%s", "FAFWorkTaskFactory_0",
							"macc-faf-common"),
					taskType));
		}
		IDataAbstractWorkTask workTask = null;
		switch (workTaskType) {
		case Create_Table_Task:
			workTask = createDataEntityCreateTask(taskTransLog);
			break;
		case Drop_Table_Task:
			workTask = createDataEntityDeleteTask(taskTransLog);
			break;
		case Query_DB_Data_Task:
			// No source type and no split iterator are given, so the builder receives null for
			// both entity_type and rdb_iterator.
			workTask = createDataQueryTask(taskTransLog, null, null);
			break;
		case Query_DB_Data_Sync_Group_Task:
			workTask = createDataQueryTaskGroup(taskTransLog);
			break;
		case Mark_Delete_Status_Task:
			workTask = createDataEntityDataProcessTask(taskTransLog, true, null);
			break;
		case Rollback_Delete_Status_Or_Delete_Data_Task:
			workTask = createDataEntityDataProcessTask(taskTransLog, false, null);
			break;
		case SUMMARY_MODEL_TASK:
			workTask = createSummaryTaskGroup(taskTransLog);
			break;
		case CALCULATE_MODEL_MEASURE_TASK:
			workTask = createCalculateTaskGroup(taskTransLog);
			break;
		case SUMMARY_CALCULATE_MODEL_Group_Task:
			workTask = createSummaryCalculateTaskGroup(taskTransLog);
			break;
		case SUMMARY_CALCULATE_MODEL_Task:
			workTask = createSummaryCalculateLazyTask(taskTransLog);
			break;
		case QUERY_SUMMARY_CALCULATE_MODEL_Group_Task:
			workTask = createQuerySummaryCalculateTaskGroup(taskTransLog);
			break;
		case CALCULATE_MODEL_LAZY_TASK:
			workTask = createCalculateLazyTask(taskTransLog);
			break;
		case COMPLEMENT_MODEL_TASK:
			workTask = createComplementTaskGroup(taskTransLog);
			break;
		case COMPLEMENT_CALCULATE_MODEL_LAZY_TASK:
			workTask = createComplementCalculateLazyTask(taskTransLog);
			break;
		case COMPLEMENT_CALCULATE_MODEL_TASK:
			workTask = createComplementCalculateTaskGroup(taskTransLog);
			break;
		// Enum values that resolve but have no case above end up here and get a separate "not
		// supported" error.
		default:
			throw new KDBizException(String.format(
					ResManager.loadKDString("暂不支持的工作任务类型！WorkTaskType=%s", "FAFWorkTaskFactory_1", "macc-faf-common"),
					taskType));
		}

		return needWrapper ? createWrapperTask(workTask, taskTransLog) : workTask;
	}
	
	public static FAFDataSyncWorkTaskWrapper createWrapperTask(IDataAbstractWorkTask srcTask, IWorkTaskTransLog<Long> taskTransLog) {
		return new FAFDataSyncWorkTaskWrapper(srcTask, taskTransLog);
	}

	public static FAFDataEntityCreateTask createDataEntityCreateTask(IWorkTaskTransLog<Long> taskTransLog) {
		return new FAFDataEntityCreateTask(taskTransLog);
	}

	public static FAFDataEntityDeleteTask createDataEntityDeleteTask(IWorkTaskTransLog<Long> taskTransLog) {
		return new FAFDataEntityDeleteTask(taskTransLog);
	}
	
	/**
	 * Creates sequence group "999" keyed by the meta task id, with no listener and a single lazy
	 * statistics sub-task. That sub-task holds both the group and the meta.
	 */
	public static FAFDataSequenceWorkTaskGroup createDataQueryTaskGroup(IWorkTaskTransLog<Long> taskTransLog) {
		if (taskTransLog instanceof FAFWorkTaskMeta) {
			FAFWorkTaskMeta meta = (FAFWorkTaskMeta) taskTransLog;
			FAFDataSequenceWorkTaskGroup groupTask = new FAFDataSequenceWorkTaskGroup(meta.getTaskId(),"999",null);
			FAFLazyStatisticsTask lazyStatisticsTask = new FAFLazyStatisticsTask(meta.getTaskId(), groupTask, meta);
			groupTask.addSubTask(lazyStatisticsTask);
			return groupTask;
		}
		return null;
	}

	public static FAFDataEntityDataProcessTask createDataEntityDataProcessTask(IWorkTaskTransLog<Long> taskTransLog, boolean markDelete, RdbSQLInfo rdbSQLInfo) {
		return new FAFDataEntityDataProcessTask(taskTransLog, markDelete, rdbSQLInfo);
	}

	/**
	 * Passes the meta task id, the data scheme id, the source type and the iterator to
	 * FAFDataSyncTaskBuilder as map entries under fixed keys. Null values are stored as entries,
	 * which a HashMap allows.
	 */
	public static AbstractRdbDataQueryTask createDataQueryTask(IWorkTaskTransLog<Long> taskTransLog, DataSourceTypeEnum dataSourceTypeEnum, RdbSQLSplitTaskIterator splitIterator) {
		AbstractRdbDataQueryTask result = null;
		if (taskTransLog instanceof FAFWorkTaskMeta) {
			FAFWorkTaskMeta meta = (FAFWorkTaskMeta) taskTransLog;
			FAFDataSyncTaskBuilder taskBuilder = new FAFDataSyncTaskBuilder();
			Map<String, Object> buildParam = new HashMap<String, Object>(2);
			buildParam.put("key_datasynctask", meta.getTaskId());
			buildParam.put("key_scheme_id", meta.getDataSchemeId());
			buildParam.put("entity_type", dataSourceTypeEnum);
			buildParam.put("rdb_iterator", splitIterator);
			result = taskBuilder.build(buildParam);
		}
		return result;
	}

	/**
	 * Summary stage: it builds the select list with the flag set to false, while the calculate and
	 * complement builders pass true. The iterator reads the model's detail entity. It returns a
	 * FAFSummaryWorkTaskGroup "888" through the FAFCalculateWorkTaskGroup type, so the first is
	 * assignable to the second.
	 */
	public static FAFCalculateWorkTaskGroup createSummaryTaskGroup(IWorkTaskTransLog<Long> taskTransLog) {
		FAFCalculateWorkTaskGroup result = null;
		if (taskTransLog instanceof FAFWorkTaskMeta) {
			FAFWorkTaskMeta meta = (FAFWorkTaskMeta) taskTransLog;
			DynamicObject analysisModel = FAFAnalysisModelHelper.loadAnalysisModel(meta.getAnalysisModelId());
			FAFAnalysisModelModel analysisModelModel = new FAFAnalysisModelModel();
			analysisModelModel.loadFromDynamicObject(analysisModel, true);
			String selectField = FAFTableDataHelper.selectField(analysisModelModel, false);
			DataExtractingDTO dataExtractingDTO = meta.getDataExtractingDTO();
			RdbSQLSummaryIterator summaryIterator;
			// With extraction data, the query is narrowed by org ids, period ids and the start and
			// end dates. Without it, all four filters are null.
			if (dataExtractingDTO != null) {
				summaryIterator = new RdbSQLSummaryIterator("fias",
						analysisModelModel.getDetailEntityNumber(), selectField, analysisModelModel.getOrgDim(),
						analysisModelModel.getPeriodDim(), dataExtractingDTO.getOrgIdSet(), dataExtractingDTO.getPeriodIdSet(), dataExtractingDTO.getStartDate(), dataExtractingDTO.getEndDate());

			} else {
				summaryIterator = new RdbSQLSummaryIterator("fias",
						analysisModelModel.getDetailEntityNumber(), selectField, analysisModelModel.getOrgDim(),
						analysisModelModel.getPeriodDim(), null, null, null, null);
			}
			// splitFilter runs once here, before the iterator is passed to the handler's group.
			summaryIterator.splitFilter();
			FAFDataSummaryHandler handler = new FAFDataSummaryHandler(analysisModelModel);
			result = new FAFSummaryWorkTaskGroup(meta.getTaskId(),"888",summaryIterator,handler);
		}
		return result;
	}

	/**
	 * Calculate stage: a parallel group "777", keyed by the task group id, holds one
	 * FAFCalculateWorkTaskGroup for each calculated measure. Every child shares the parallel
	 * group's exception listener. A null measure list gives null even though the group was built,
	 * while an empty list gives a group with no children.
	 */
	public static FAFDataParallelWorkTaskGroup createCalculateTaskGroup(IWorkTaskTransLog<Long> taskTransLog) {
		if (taskTransLog instanceof FAFWorkTaskMeta) {
			FAFWorkTaskMeta meta = (FAFWorkTaskMeta) taskTransLog;
			DynamicObject analysisModel = FAFAnalysisModelHelper.loadAnalysisModel(meta.getAnalysisModelId());
			FAFAnalysisModelModel analysisModelModel = new FAFAnalysisModelModel();
			analysisModelModel.loadFromDynamicObject(analysisModel, true);
			List<FAFMeasureModel> calMeasures = analysisModelModel.getCalMeasure();
			String selectField = FAFTableDataHelper.selectField(analysisModelModel, true);
			FAFDimensionModel orgDim = analysisModelModel.getOrgDim();
			DataExtractingDTO dataExtractingDTO = meta.getDataExtractingDTO();
			FAFDataParallelWorkTaskGroup parallelWorkTaskGroup;
			IExceptionListener exceptionListener = meta.getExceptionListener();
			// A listener supplied on the meta is used when present; otherwise the group is built
			// by the constructor that takes no listener.
			if (exceptionListener == null) {
				parallelWorkTaskGroup = new FAFDataParallelWorkTaskGroup(meta.getTaskGroupId(),"777",null,analysisModelModel.getModelEntity());
			} else {
				parallelWorkTaskGroup = new FAFDataParallelWorkTaskGroup(meta.getTaskGroupId(),"777",null,analysisModelModel.getModelEntity(),exceptionListener);
			}
			if(calMeasures != null) {
				FAFCalculateWorkTaskGroup calculateWorkTaskGroup;
				for (FAFMeasureModel measureModel : calMeasures) {
					RdbSQLSingleCalMeasureIterator iterator;
					String sourceEntity = measureModel.getDimension().getSource().getNumber();
					// 期间计算度量
					if ("pa_analysisperiod".equals(sourceEntity)) {
						iterator = new RdbSQLPeriodMeasureIterator("fias",
								analysisModelModel.getModelEntity(), selectField, measureModel, orgDim,
								dataExtractingDTO != null ? dataExtractingDTO.getOrgIdSet() : null);
					} else {
						iterator = new RdbSQLSingleCalMeasureIterator("fias",
								analysisModelModel.getModelEntity(), selectField, measureModel, orgDim,
								dataExtractingDTO != null ? dataExtractingDTO.getOrgIdSet() : null);
					}
					iterator.splitFilter();
					// The predicate sends each row to this measure's iterator.judge. Because
					// iterator is a fresh local on every loop pass, each handler captures its own
					// measure's iterator.
					FAFDataCalculateMeasureHandler handler = new FAFDataCalculateMeasureHandler(analysisModelModel,
							measureModel, row -> iterator.judge(row));
					calculateWorkTaskGroup = new FAFCalculateWorkTaskGroup(meta.getTaskId(),"777",parallelWorkTaskGroup.getExceptionListener(),iterator,handler);
					parallelWorkTaskGroup.addSubTask(calculateWorkTaskGroup,false);
				}
				return parallelWorkTaskGroup;
			}
		}
		return null;
	}


	/**
	 * 汇总计算查询group[查询+计算]
	 */
	public static FAFDataSequenceWorkTaskGroup createQuerySummaryCalculateTaskGroup(IWorkTaskTransLog<Long> taskTransLog) {
		// Query plus summary-calculate: interrupt group "555", keyed by task id and sized by the
		// meta total count, adds the query group "999" first and the lazy summary-calculate
		// wrapper second.
		if (taskTransLog instanceof FAFWorkTaskMeta) {

			FAFWorkTaskMeta meta = (FAFWorkTaskMeta) taskTransLog;
			FAFDataSequenceInterruptWorkTaskGroup groupTask = new FAFDataSequenceInterruptWorkTaskGroup(meta.getTaskId(),"555",null,meta.getTotalCount());

			FAFDataSequenceWorkTaskGroup queryGroupTask = createDataQueryTaskGroup(taskTransLog);
			//查询group
			groupTask.addSubTask(queryGroupTask);

			//汇总计算
			FAFLazySummaryCalculateWrapperTask summaryCalculateLazyTask = createSummaryCalculateLazyTask(taskTransLog);
			//设置异常监听器
			summaryCalculateLazyTask.setExceptionListener(groupTask.getExceptionListener());
			// The lazy task takes the parent's listener and condition, so it reports failures to
			// the same listener and carries the same condition as its siblings. Its tag,
			// SUMMARY_CALCULATE_MODEL_Group_Task, is the type createPAWorkTask builds with
			// createSummaryCalculateTaskGroup.
			summaryCalculateLazyTask.setTaskGroupCondition(groupTask.getTaskGroupCondition());
			//计算group
			groupTask.addSubTask(summaryCalculateLazyTask);
			if (logger.isInfoEnabled()) {
				logger.info(String.format("returnGroupTask %s", groupTask));
			}
			return groupTask;

		} else {
			if (logger.isInfoEnabled()) {
				logger.info("taskIsNull");
			}
			return null;
		}
	}


	/**
	 * 汇总、计算执行结构
	 * 结构：
	 * group task(666)
	 * 	sum task
	 * 	complement calculate lazy task
	 */
	public static FAFDataSequenceWorkTaskGroup createSummaryCalculateTaskGroup(IWorkTaskTransLog<Long> taskTransLog) {
		// Interrupt group "666", keyed by the task group id, adds the summary group "888" and then
		// a lazy step tagged COMPLEMENT_CALCULATE_MODEL_TASK. createPAWorkTask maps that tag to
		// createComplementCalculateTaskGroup.
		if (taskTransLog instanceof FAFWorkTaskMeta) {
			FAFWorkTaskMeta meta = (FAFWorkTaskMeta) taskTransLog;
			FAFDataSequenceInterruptWorkTaskGroup groupTask = new FAFDataSequenceInterruptWorkTaskGroup(meta.getTaskGroupId(),"666",null);
			FAFCalculateWorkTaskGroup summaryTask = createSummaryTaskGroup(taskTransLog);
			// A null summary group is skipped, but the lazy complement-calculate step is added
			// either way.
			if (summaryTask != null) {
				//设置异常监听器
				summaryTask.setExceptionListener(groupTask.getExceptionListener());
				//设置唯一码
				summaryTask.setTaskGroupCondition(groupTask.getTaskGroupCondition());
				groupTask.addSubTask(summaryTask);
			}
			groupTask.addSubTask(createComplementCalculateLazyTask(taskTransLog));

			return groupTask;
		} else {
			return null;
		}

	}


	/**
	 * 汇总计算延迟执行
	 */
	public static FAFLazySummaryCalculateWrapperTask createSummaryCalculateLazyTask(IWorkTaskTransLog<Long> taskTransLog) {
		// The lazy builders differ only in the FAFWorkTaskTypeEnum tag they store with the log.
		// Each tag is a type that createPAWorkTask can turn into a concrete task.
		return new FAFLazySummaryCalculateWrapperTask(taskTransLog, FAFWorkTaskTypeEnum.SUMMARY_CALCULATE_MODEL_Group_Task);
	}

	/**
	 * 度量计算延迟任务
	 */
	public static FAFLazySummaryCalculateWrapperTask createCalculateLazyTask(IWorkTaskTransLog<Long> taskTransLog) {
		return new FAFLazySummaryCalculateWrapperTask(taskTransLog, FAFWorkTaskTypeEnum.CALCULATE_MODEL_MEASURE_TASK);
	}

	public static FAFLazySummaryCalculateWrapperTask createComplementLazyTask(IWorkTaskTransLog<Long> taskTransLog) {
		return new FAFLazySummaryCalculateWrapperTask(taskTransLog, FAFWorkTaskTypeEnum.COMPLEMENT_MODEL_TASK);
	}

	public static FAFLazySummaryCalculateWrapperTask createComplementCalculateLazyTask(IWorkTaskTransLog<Long> taskTransLog) {
		return new FAFLazySummaryCalculateWrapperTask(taskTransLog, FAFWorkTaskTypeEnum.COMPLEMENT_CALCULATE_MODEL_TASK);
	}

	public static FAFDataSequenceWorkTaskGroup createComplementCalculateTaskGroup(IWorkTaskTransLog<Long> taskTransLog) {
		if (taskTransLog instanceof FAFWorkTaskMeta) {
			FAFWorkTaskMeta meta = (FAFWorkTaskMeta) taskTransLog;

			FAFDataSequenceInterruptWorkTaskGroup groupTask = null;
			// Same listener choice as the calculate builder: use the meta's listener if it has
			// one, otherwise the group's default.
			IExceptionListener exceptionListener = meta.getExceptionListener();
			if (exceptionListener == null) {
				groupTask = new FAFDataSequenceInterruptWorkTaskGroup(meta.getTaskGroupId(),"444",null);
			} else {
				groupTask = new FAFDataSequenceInterruptWorkTaskGroup(meta.getTaskGroupId(),"444",null,exceptionListener);
			}

			// This is null when the extraction data lacks a period entity, period ids or org ids,
			// or when the model has no calculated measures. In that case the group holds only the
			// lazy calculate step.
			FAFCalculateWorkTaskGroup complementTaskGroup = createComplementTaskGroup(taskTransLog);
			if (complementTaskGroup != null) {
				//设置监听器
				complementTaskGroup.setExceptionListener(groupTask.getExceptionListener());
				complementTaskGroup.setTaskGroupCondition(groupTask.getTaskGroupCondition());
				groupTask.addSubTask(complementTaskGroup);
			}

			// The tag CALCULATE_MODEL_MEASURE_TASK maps to createCalculateTaskGroup, so the
			// parallel "777" stage comes after complement "444".
			groupTask.addSubTask(createCalculateLazyTask(taskTransLog));
			return groupTask;
		} else {
			return null;
		}
	}


	/**
	 * Complement stage: it returns null, with no group, at the first missing input. The checks run
	 * in order: extraction data, period base-data number, period ids, org ids, then calculated
	 * measures. The model is loaded only after the four extraction checks pass.
	 */
	public static FAFSummaryWorkTaskGroup createComplementTaskGroup(IWorkTaskTransLog<Long> taskTransLog) {
		if(taskTransLog instanceof FAFWorkTaskMeta) {
			if (logger.isInfoEnabled()) {
				logger.info(String.format("createComplementTaskGroup:  taskTransLog=%s", taskTransLog));
			}
			FAFWorkTaskMeta meta = (FAFWorkTaskMeta) taskTransLog;
			DataExtractingDTO dataExtractingDTO = meta.getDataExtractingDTO();
			if(dataExtractingDTO == null){
				return null;
			}
			String periodEntityNumber = dataExtractingDTO.getPeriodBaseData();
			if(StringUtils.isEmpty(periodEntityNumber)){
				return null;
			}
			Set<Long> periodIdSet = dataExtractingDTO.getPeriodIdSet();
			if( periodIdSet == null || periodIdSet.isEmpty()){
				return null;
			}
			Set<Long> orgIdSet = dataExtractingDTO.getOrgIdSet();
			if( orgIdSet == null || orgIdSet.isEmpty()){
				return null;
			}
			DynamicObject analysisModel = FAFAnalysisModelHelper.loadAnalysisModel(meta.getAnalysisModelId());
			FAFAnalysisModelModel analysisModelModel = new FAFAnalysisModelModel();
			analysisModelModel.loadFromDynamicObject(analysisModel, true);
			List<FAFMeasureModel> calMeasureList = analysisModelModel.getCalMeasure();
			if( calMeasureList == null || calMeasureList.isEmpty()){
				return null;
			}
			String queryEntity = analysisModelModel.getModelEntity();
			FAFDimensionModel orgDim = analysisModelModel.getOrgDim();
			FAFDimensionModel periodDim = analysisModelModel.getPeriodDim();
			// The period dimension's source object is the base data that the comparison DTO reads
			// when it links periods.
			DynamicObject dim = periodDim.getSourceDynamicObject();
			FAFComparisonDTO dto = FAFComparisonDTO.quickCreate(FAFComparisonEnum.C_03.getCode());
			// A C_03 comparison DTO builds a link map for the requested period ids. The raw map
			// under "qoq" is cast to Long keys and Long values.
			Map<Long, Long> valueMap = (Map) dto.loadLinkMap(dim, periodIdSet.toArray()).get("qoq");
			// The link map is inverted, so each former value becomes a key. For example, {10→9,
			// 11→10} becomes {9→10, 10→11}. If two keys share one value, only one entry survives,
			// decided by forEach order.
			Map<Long,Long> resultMap = new HashMap<>(valueMap.size());
			valueMap.forEach((k,v) ->{
				resultMap.put(v,k);
			});
			String selectField = FAFTableDataHelper.selectField(analysisModelModel, true);
			// The complement iterator reads the model entity with the inverted period map, the org
			// ids and the period entity number. Its filter is split before the handler, which also
			// receives the inverted map, is paired with it.
			RdbComplementIterator complementIterator = new RdbComplementIterator("fias",queryEntity,selectField,orgDim,periodDim,resultMap,orgIdSet,periodEntityNumber);
			complementIterator.splitFilter();
			FAFDataComplementHandler handler = new FAFDataComplementHandler(analysisModelModel,resultMap);
			// It reuses FAFSummaryWorkTaskGroup under code "333", keyed by the task id instead of
			// the task group id.
			return new FAFSummaryWorkTaskGroup(meta.getTaskId(),"333",complementIterator,handler);
		}
		return null;
	}

}
