/*
 * Moves the rows that each analysis model's summary table marks as detail-only into a separate
 * detail table, then records how each model ended. execute runs three phases in a fixed order.
 * beforeExecuteUpgrade builds the system DTO from the upgrade record, rebuilds each model's detail
 * table and writes in-progress records. executeUpgrade runs one pooled job per model, copying rows
 * in id batches. afterExecuteUpgrade saves final records, bumps versions and deletes the migrated
 * rows in one transaction. Each ModelUpgradeModelDTO is shared across phases: every phase reads
 * its status, may overwrite it, and a model whose status is no longer UPGRADING is not migrated.
 */
package kd.macc.faf.asynctask.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.faf.enums.FAFCollectStatusEnum;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.ModelUpgradeStatusEnum;
import kd.macc.faf.exception.ModelUpgradeException;
import kd.macc.faf.helper.ModelUpgradeHelper;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;
import kd.macc.faf.util.FAFTableUtil;

/**
 * Runs as a scheduled task through execute, and reports progress with feedbackProgress, which
 * comes from AbstractTask. The thread pool is static, so every instance of this task in the
 * process shares the same workers.
 */
public class ModelUpgradeProcessTask extends AbstractTask {
	private final static Log logger = LogFactory.getLog(ModelUpgradeProcessTask.class);
	/**
	 * Keys read from taskParams in beforeExecuteUpgrade. The system id must be a Long and the
	 * model ids a List<Long>. The task id is a String that goes through Long.valueOf, so it must
	 * hold a number.
	 */
	public static final String ANA_SYSTEM_ID = "ana_system_id";
	public static final String ANA_MODEL_IDS = "ana_model_ids";
	public static final String TASK_ID = "task_id";
	/**
	 * Value is a language code passed to Lang.from so that progress and error texts follow the
	 * tenant that launched the upgrade.
	 */
	public static final String LANGUAGE = "lang";

	// 模型升级线程池,线程数为CPU核数的2倍
	private static final ExecutorService fafModelUpgradeExecutorService =
			ThreadPools.newExecutorService("faf_model_upgrade",
					Runtime.getRuntime().availableProcessors() * 2);

	/**
	 * 数据迁移操作:
	 * 1.校验升级对象,重建明细动态表,保存升级记录
	 * 2.按模型提交多线程任务,将汇总表中的明细数据迁移到明细表
	 * 3.保存升级结果,更新升级成功模型的版本
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> taskParams) throws KDException {
		// 变更存量任务上下文语言信息为升级任务上下文语言 , 确保提示信息与任务所在租户语言一致
		String langStr = (String) taskParams.get(LANGUAGE);
		// A blank or missing language leaves the current context language unchanged. The language
		// is set on RequestContext.get(), not on the requestContext parameter.
		if (StringUtils.isNotBlank(langStr)) {
			RequestContext.get().setLang(Lang.from(langStr));
		}
		
		// 任务 - 配置阶段
		feedbackProgress(0, "开始执行任务", null);
		// Declared outside the try so the catch can still log the task id and mark models failed
		// after the DTO is built. It stays null if building failed, and then saveInException
		// writes nothing.
		ModelUpgradeSystemDTO modelUpgradeSystemDTO = null;
		try {
			modelUpgradeSystemDTO = this.beforeExecuteUpgrade(taskParams);
			this.executeUpgrade(modelUpgradeSystemDTO);
			this.afterExecuteUpgrade(modelUpgradeSystemDTO);
		} catch (Exception exception) {
			// Prefers the cause's message because wrapped exceptions often carry only a generic
			// message of their own; the chosen text is both shown as the final progress message
			// and rethrown.
			String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
			feedbackProgress(100, errorMessage, null);
			
			logger.error(String.format("[模型数据升级失败] taskId:%1$s，异常信息:%2$s，升级对象:%3$s。",
					modelUpgradeSystemDTO != null ? modelUpgradeSystemDTO.getTaskId(): "",
					errorMessage,
					modelUpgradeSystemDTO));

			// 任务异常,将状态标记为失败
			this.saveInException(exception, modelUpgradeSystemDTO);

			// Reached only if saveInException returned normally. If saving the failure state also
			// threw, that second exception's message propagates instead of this one.
			throw  new KDBizException(errorMessage);
		}
	}

	/**
	 * Forces every model to FAIL, including ones that had already reached SUCCESS, then reuses
	 * saveRecordsAfterUpgrading. Entries already stored as CANCEL_UPGRADE still keep that status,
	 * because that method checks the stored value first.
	 */
	private void saveInException(Exception exception, ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		if (modelUpgradeSystemDTO != null) {
			for (ModelUpgradeModelDTO upgradeModelDTO: modelUpgradeSystemDTO.getUpgradeModelDTOList()) {
				upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
				upgradeModelDTO.setUpgradeErrorMessage(exception.getMessage());
			}
			
			try {
				this.saveRecordsAfterUpgrading(modelUpgradeSystemDTO);
			} catch (Exception e) {
				logger.error(String.format("[模型数据升级失败后,异常状态更新失败] taskId:%1$s，异常信息:%2$s，升级对象:%3$s。",
						modelUpgradeSystemDTO.getTaskId(),
						e.getMessage(),
						modelUpgradeSystemDTO));
				throw  new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 *  任务 - 数据校验阶段
	 */
	private ModelUpgradeSystemDTO beforeExecuteUpgrade(Map<String, Object> taskParams) {
		// A parameter of the wrong type throws ClassCastException here, before any record is
		// touched, so execute's catch finds a null DTO.
		Long anaSystemId = (Long) taskParams.get(ANA_SYSTEM_ID);
		List<Long> anaModelIds = (List<Long>) taskParams.get(ANA_MODEL_IDS);
		String taskId = (String) taskParams.get(TASK_ID);
		
		// 构造模型升级DTO对象
		ModelUpgradeSystemDTO modelUpgradeSystemDTO = this.buildModelUpgradeSystemDTO(anaSystemId, anaModelIds, taskId);
		// Null means none of the requested model ids had an entry in the system's upgrade record;
		// an empty list is checked as a second guard.
		if (modelUpgradeSystemDTO == null ||
				CollectionUtils.isEmpty(modelUpgradeSystemDTO.getUpgradeModelDTOList())) {
			logger.error(String.format("[模型数据升级前] 当前升级体系不存在,体系id：%1$s，模型id为：(%2$s)。", anaSystemId, anaModelIds));

			throw new ModelUpgradeException("升级的分析体系或模型不存在");
		}
		
		// 重建明细数据表
		feedbackProgress(0, "正在重建明细数据表...", null);
		// Runs before the records are saved so that table-creation failures, which set the DTO to
		// FAIL, are persisted by saveRecordsBeforeUpgrading. executeUpgrade then skips those
		// models because they are no longer UPGRADING.
		this.createDetailTable(modelUpgradeSystemDTO);
		
		// 保存升级日志 --- 仅建表异常也视为有升级日志
		feedbackProgress(0, "正在创建升级日志...", null);
		this.saveRecordsBeforeUpgrading(modelUpgradeSystemDTO);
		
		logger.info(String.format("[模型数据升级前] taskId：%1$s，体系编码：%2$s，待升级模型编码：(%3$s)。",
				modelUpgradeSystemDTO.getTaskId(),
				modelUpgradeSystemDTO.getSystemNumber(),
				modelUpgradeSystemDTO.getUpgradeModelDTOList().stream()
						.map(ModelUpgradeModelDTO::getModelNumber).collect(Collectors.toList())));
		
		return modelUpgradeSystemDTO;
	}

	/**
	 * 保存升级前的日志
	 * 未撤销升级的模型 ---> 记录为升级中或升级失败
	 * 已撤销升级的模型 ---> 标记为撤销升级,并删除已存在的明细动态表
	 *
	 * @param modelUpgradeSystemDTO 单某个分析体系 - 统一操作
	 */
	private void saveRecordsBeforeUpgrading(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		// FAF_MODELUPGRADERECORD ---> 升级记录日志,针对分析体系保存
		DynamicObject upgradeRecordsOfCurrentSystem = ModelUpgradeHelper.loadModelUpgradeRecordsByAnaSystemId(modelUpgradeSystemDTO.getSystemId());
		// Marks this task as the latest one to act on the system record; saved with the rest of
		// the record at the end of the method.
		upgradeRecordsOfCurrentSystem.set("lastedtaskid", modelUpgradeSystemDTO.getTaskId());
		DynamicObjectCollection upgradeRecordsOfModel = upgradeRecordsOfCurrentSystem.getDynamicObjectCollection("entryentity");

		for (ModelUpgradeModelDTO upgradeModelDTO: modelUpgradeSystemDTO.getUpgradeModelDTOList()) {
			// Matches entries by model id. If the entry is missing, the model is only logged and
			// its DTO stays as it is, so it is still migrated later when it is UPGRADING.
			Optional<DynamicObject> any = upgradeRecordsOfModel.stream().filter(model -> upgradeModelDTO.getModelId() == model.getLong("anamodel_id")).findAny();
			if (!any.isPresent()) {
				logger.error(String.format("更新升级日志为进行状态时(Upgrading or Fail)时,未找到对应的TO UPGRADE模型升级日志 : taskId：%1$s，体系编码:%2$s，编码编码：%3$s",
						modelUpgradeSystemDTO.getTaskId(),
						modelUpgradeSystemDTO.getSystemNumber(),
						upgradeModelDTO.getModelName()));
				
				continue;
			}

			
			DynamicObject modelRecord = any.get();
			// A stored CANCEL_UPGRADE wins over whatever the DTO holds. Copying it into the DTO
			// makes executeUpgrade skip the model, and the detail table just rebuilt for it is
			// deleted again.
			if (ModelUpgradeStatusEnum.CANCEL_UPGRADE == ModelUpgradeStatusEnum.getEnumByCode(modelRecord.getString("upgradestatus"))) {
				// 已撤销升级,标记为撤销并删除明细动态表
				upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.CANCEL_UPGRADE);
	
				String entityNumber_dtl = upgradeModelDTO.getTableEntityNumber() + "_d";
				if (MetadataDao.checkNumber(entityNumber_dtl)) {
					CustomizedDynamicFormBuilderUtil.deleteForm(entityNumber_dtl, true);
				}
				
				continue;
			}
			
			// 待开始升级/升级中/升级失败
			modelRecord.set("upgradecountinpurpose", upgradeModelDTO.getUpgradeTotalCount());
			modelRecord.set("upgradecountinfact", 0);
			modelRecord.set("taskid", upgradeModelDTO.getTaskId());
			modelRecord.set("starttime", upgradeModelDTO.getStartTime());
			modelRecord.set("endtime", null);
			
			ModelUpgradeStatusEnum upgradeStatus = upgradeModelDTO.getUpgradeStatus();
			// At this point a DTO can only be UPGRADING, from the build step, or FAIL, from
			// createDetailTable. The default branch turns any other status into FAIL on both the
			// record and the DTO, which also keeps executeUpgrade from migrating that model.
			switch (upgradeStatus) {
				case UPGRADING:
					modelRecord.set("upgradestatus", upgradeStatus.getCode());
					modelRecord.set("errormessage", "");
					break;
				case FAIL:
					String upgradeErrorMessage = upgradeModelDTO.getUpgradeErrorMessage();
					
					modelRecord.set("upgradestatus", upgradeStatus.getCode());
					// Messages are cut to 255 characters, so a 300-character error keeps its first
					// 255. A blank or null message is stored as an empty string.
					modelRecord.set("errormessage", StringUtils.isBlank(upgradeErrorMessage) ?
							"" : upgradeErrorMessage.substring(0, Math.min(upgradeErrorMessage.length(), 255)));
					break;
				default:
					// 非法状态,记为升级失败
					String errorMessage = String.format("模型升级前 - 非法状态：%s", upgradeStatus.getCode());
					modelRecord.set("upgradestatus", ModelUpgradeStatusEnum.FAIL.getCode());
					modelRecord.set("errormessage", errorMessage.substring(0, Math.min(errorMessage.length(), 255)));
					
					// 更新升级对象状态
					upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
					upgradeModelDTO.setUpgradeErrorMessage(errorMessage);
			}
		}
		
		// All entry changes are saved in a single save of the whole system record, after the loop.
		SaveServiceHelper.save(new DynamicObject[]{upgradeRecordsOfCurrentSystem});
	}

	/**
	 * 按体系下的每个模型 创建明细数据动态表
	 *
	 * @param modelUpgradeSystemDTO 升级的分析体系 升级的模型集合
	 */
	private void createDetailTable(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		// 建表用
		List<ModelUpgradeModelDTO> upgradeModelDTOList = modelUpgradeSystemDTO.getUpgradeModelDTOList();
		// 批量加载升级的模型
		Map<Object, DynamicObject> modelDyMap = BusinessDataServiceHelper.loadFromCache(
				upgradeModelDTOList.stream().map(ModelUpgradeModelDTO::getModelId).toArray(Long[]::new),
				"pa_analysismodel");
		
		for (ModelUpgradeModelDTO upgradeModelDTO: upgradeModelDTOList) {
			// Models missing from the cache result are skipped with their status unchanged. They
			// stay UPGRADING and are still migrated later.
			DynamicObject model = modelDyMap.get(upgradeModelDTO.getModelId());
			if (model == null) {
				continue;
			}
			
			String tableNumber = model.getString("tablenumber");
			String inputTableName = (String) model.get("tablename");
			// The detail entity number is built from the lower-cased table number. Any existing
			// form with that number is deleted first, so each run starts with a fresh detail
			// table.
			String tableNumber_dtl = AnalysisModelUtil.buildDetailEntityNumber(tableNumber.toLowerCase());
			try {
				if (MetadataDao.checkNumber(tableNumber_dtl)) {
					CustomizedDynamicFormBuilderUtil.deleteForm(tableNumber_dtl, true);
				}

				// A null result, or a key other than SUCCESS, marks only this model as FAIL, with
				// the returned text. The remaining models are still processed.
				IDataMapEntry<FAFSyncLogStatusEnum, String> result = FAFTableUtil.createOrDropTable(
						model.getLong("id"),
						FAFWorkTaskTypeEnum.Create_Table_Task,
						tableNumber,
						inputTableName, Boolean.FALSE,
						true);
				if (result == null) {
					upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
					upgradeModelDTO.setUpgradeErrorMessage("[创建动态明细表失败]");
				} else {
					if (FAFSyncLogStatusEnum.SUCCESS != result.getKey()) {
						upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
						String errorMessage = String.format("[创建动态明细表失败] : %s", result.getValue());
						upgradeModelDTO.setUpgradeErrorMessage(errorMessage);
					}
				}
			} catch (Exception exception) {
				// A creation exception is caught per model, so one bad model does not stop tables
				// from being built for the others.
				upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
				upgradeModelDTO.setUpgradeErrorMessage(String.format("[创建动态明细表失败]：%s",
						exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage()));
			}
		}
	}

	/**
	 * 执行升级操作
	 *
	 * @param modelUpgradeSystemDTO 升级体系内容
	 */
	private void executeUpgrade(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		// 升级任务进度 - 管理器
		ModelUpgradeProcessManager processManager = ModelUpgradeProcessManager.getInstance(modelUpgradeSystemDTO);
		
		// Every model's Callable is submitted before any result is awaited, so models migrate
		// concurrently up to the pool size. Non-UPGRADING models only get an end time. Each
		// Callable returns the same DTO instance it was given, and upgradeModel catches its own
		// exceptions, so futures normally complete without error.
		List<Future<ModelUpgradeModelDTO>> futureList = modelUpgradeSystemDTO.getUpgradeModelDTOList()
				.stream()
				.map(modelDTO -> new Callable<ModelUpgradeModelDTO>() {
							@Override
							public ModelUpgradeModelDTO call() {
								if (ModelUpgradeStatusEnum.UPGRADING == modelDTO.getUpgradeStatus()) {
									ModelUpgradeProcessTask.this.upgradeModel(modelDTO, modelUpgradeSystemDTO, processManager);
								}
								
								modelDTO.setEndTime(new Date());
								return modelDTO;
							}
						})
				// submit submits a Callable task for execution and returns a
				// Future representing the pending results of the task.
				.map(fafModelUpgradeExecutorService::submit)
				.collect(Collectors.toList());
		
		// Wait up to 24 hours for each async task and collect its result
		List<ModelUpgradeModelDTO> upgradeModelDTOList = modelUpgradeSystemDTO.getUpgradeModelDTOList();
		// The stream keeps list order, so future i belongs to upgradeModelDTOList.get(i); the
		// catch blocks rely on this to find the right model.
		for (int i = 0; i < futureList.size(); i++) {
			try {
				// Each future gets its own 24-hour wait, counted from when this loop reaches it.
				// If the first model takes 20 hours, the second may still run up to 24 more hours
				// after that. A timed-out Callable is not cancelled here.
				ModelUpgradeModelDTO upgradeModelDTO = futureList.get(i).get(24L, TimeUnit.HOURS);
				// SUCCESS is confirmed by counting rows. With an expected total of 250000 and
				// 249990 rows found in the detail table, the model becomes FAIL with the message
				// "数据升级不完整: 249990 / 250000".
				if (ModelUpgradeStatusEnum.SUCCESS == upgradeModelDTO.getUpgradeStatus()
						&& !this.isTotallyModelUpgrade(upgradeModelDTO)) {
					upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
					upgradeModelDTO.setUpgradeErrorMessage(String.format("数据升级不完整: %1$s / %2$s",
							upgradeModelDTO.getUpgradeCountInFact(),
							upgradeModelDTO.getUpgradeTotalCount()));
				}
			} catch (TimeoutException exception) {
				// 任务超时
				ModelUpgradeModelDTO UpgradeModelDTOInException = upgradeModelDTOList.get(i);
				UpgradeModelDTOInException.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
				UpgradeModelDTOInException.setUpgradeErrorMessage("任务超时");
			}  catch (Exception exception) {
				// Any other failure is first checked against the stored record. Only when the
				// detail table is gone and the record says CANCEL_UPGRADE is it treated as a user
				// cancel rather than a failure.
				ModelUpgradeModelDTO UpgradeModelDTOInException = upgradeModelDTOList.get(i);
				// 程序异常,可能是被用户取消升级了
				boolean isCancelUpgrade = this.isCancelUpgrade(UpgradeModelDTOInException, modelUpgradeSystemDTO);
				if (isCancelUpgrade) {
					UpgradeModelDTOInException.setUpgradeStatus(ModelUpgradeStatusEnum.CANCEL_UPGRADE);
					UpgradeModelDTOInException.setUpgradeErrorMessage("取消升级");
				} else {
					UpgradeModelDTOInException.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
					UpgradeModelDTOInException.setUpgradeErrorMessage(exception.getCause() != null ?
							exception.getCause().getMessage() : exception.getMessage());
				}
				
			}
		}
		
		logger.info(String.format("[模型数据升级后,体系下模型升级结果] taskId：%1$s，体系编码：%2$s，模型升级结果：%3$s。",
				modelUpgradeSystemDTO.getTaskId(),
				modelUpgradeSystemDTO.getSystemNumber(),
				upgradeModelDTOList));
	}

	/**
	 * 执行模型升级
	 *
	 * @param modelDTO 某个模型升级
	 * @param modelUpgradeSystemDTO 升级体系,可能被用户取消升级
	 * @param processManager 升级进度管理
	 */
	private void upgradeModel(ModelUpgradeModelDTO modelDTO,
							  ModelUpgradeSystemDTO modelUpgradeSystemDTO,
							  ModelUpgradeProcessManager processManager) {
		String tableEntityNumber = modelDTO.getTableEntityNumber();
		// The summary entity's property list decides which columns are read. The same list is used
		// again for the full row reload in batchExecuteModelUpgrade.
		MainEntityType summaryEntityType = EntityMetadataCache.getDataEntityType(tableEntityNumber);
		
		// 查询"明细"数据, 分批次缓存id,每批10w条
		final int batchQueryCount = 100000;
		// Ids are buffered up to 100000 per batch. For 250000 detail rows, two full batches are
		// written inside the loop and the last 50000 after it. The final batch still passes the
		// whole array, with its unused slots left null.
		int detailIndex = 0;
		Long[] detailIds = new Long[batchQueryCount];
		try (DataSet detailDataSetInSummaryTable = QueryServiceHelper.queryDataSet(
				"kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
				tableEntityNumber,
				this.getFieldsByEntityType(summaryEntityType),
				new QFilter[]{new QFilter("collectstatus", "=", FAFCollectStatusEnum.DETAIL.getCode())},
				null)) {
			for (Row row : detailDataSetInSummaryTable) {
				// Only rows whose collect status equals the DETAIL code are read, which is the
				// same filter used for the expected total in buildModelUpgradeSystemDTO.
				detailIds[detailIndex++] = row.getLong("id");
				
				if (detailIndex == batchQueryCount) {
					this.batchExecuteModelUpgrade(detailIds, modelDTO);
					
					// 升级进度，分模型累积完成,无法知道每个任务的结束都节点就在最后,所以缓存计数执行
					int upgradeProgressOfCurrentTask = processManager.addAndGetProgress(detailIndex);
					feedbackProgress(upgradeProgressOfCurrentTask,
							String.format("已完成：%1$s%2$s", upgradeProgressOfCurrentTask, "%"), null);
					
					detailIndex = 0;
					detailIds = new Long[batchQueryCount];
				}
			}
			
			if (detailIndex > 0) {
				this.batchExecuteModelUpgrade(detailIds, modelDTO);
				
				// 升级进度，分模型累积完成,无法知道每个任务的结束都节点就在最后,所以缓存计数执行
				int upgradeProgressOfCurrentTask = processManager.addAndGetProgress(detailIndex);
				feedbackProgress(upgradeProgressOfCurrentTask,
						String.format("已完成：%1$s%2$s", upgradeProgressOfCurrentTask, "%"), null);
			}
			
			// 存储每阶段的结果
			modelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.SUCCESS);
		} catch (Exception e) {
			// 可能是被用户取消升级了
			boolean isCancelUpgrade = this.isCancelUpgrade(modelDTO, modelUpgradeSystemDTO);
			// Any exception inside the migration is first checked against the stored record, so a
			// user cancel, which deletes the detail table, ends as CANCEL_UPGRADE rather than
			// FAIL.
			if (isCancelUpgrade) {
				modelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.CANCEL_UPGRADE);
				modelDTO.setUpgradeErrorMessage("取消升级");
			} else {
				modelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.FAIL);
				modelDTO.setUpgradeErrorMessage(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			}
			
			logger.error(String.format("{模型数据升级失败}taskId：%1$s，体系编码：%2$s，模型编码：%3$s，失败原因：%4$s。",
					modelUpgradeSystemDTO.getTaskId(),
					modelUpgradeSystemDTO.getSystemNumber(),
					modelDTO.getModelNumber(),
					modelDTO.getUpgradeErrorMessage()));
		}
	}
	
	/**
	 * 验证是否已经被用户取消升级了
	 */
	private boolean isCancelUpgrade(ModelUpgradeModelDTO modelDTO,
									ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		
		// 可能是被用户取消升级了
		if (!MetadataDao.checkNumber(modelDTO.getTableEntityNumber() + "_d")) {
			QFilter systemFilter = new QFilter("anasystem", "=", modelUpgradeSystemDTO.getSystemId());
			QFilter modelFilter = new QFilter("entryentity.anamodel", "=", modelDTO.getModelId());
			DynamicObject cancelUpgradeRecord = QueryServiceHelper.queryOne(
					"faf_modelupgraderecord",
					"id,entryentity.upgradestatus",
					new QFilter[]{systemFilter, modelFilter});
			
			return (cancelUpgradeRecord != null && ModelUpgradeStatusEnum.CANCEL_UPGRADE
					== ModelUpgradeStatusEnum.getEnumByCode(cancelUpgradeRecord.getString("entryentity.upgradestatus")));
		}
		
		return false;
	}

	/**
	 * 批量执行模型数据升级
	 *
	 * @param detailIds 明细ids
	 * @param modelDTO 模型
	 */
	private void batchExecuteModelUpgrade(Long[] detailIds, ModelUpgradeModelDTO modelDTO) {
		String tableEntityNumber = modelDTO.getTableEntityNumber();
		MainEntityType summaryEntityType = EntityMetadataCache.getDataEntityType(tableEntityNumber);
		MainEntityType detailEntityType = EntityMetadataCache
				.getDataEntityType(tableEntityNumber + "_d");
		
		// Reloads the full summary rows for this batch of ids, then reads the detail-to-summary
		// mapping, source mapping and three execution-detail tables. Every query is filtered by
		// the same ids.
		try (DataSet detailDataSet = QueryServiceHelper.queryDataSet(
				"kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
				tableEntityNumber,
				this.getFieldsByEntityType(summaryEntityType),
				new QFilter[]{new QFilter("id", "in", detailIds)},
				null)){
			
			try (DataSet detailSummaryMapping = QueryServiceHelper.queryDataSet(
					"kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
                    "pa_detailsummarymapping",
								"summaryid,detailid,createtimestamp",
								new QFilter[]{new QFilter("detailid", "in", detailIds)},
								null).distinct()) {
				
				try (DataSet sourceModelMapping = QueryServiceHelper.queryDataSet(
						"kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
                        "pa_sourcemodelmapping",
						"modeltableid,sourcenumber,sourceentityid",
						new QFilter[]{new QFilter("modeltableid", "in", detailIds)},
						null)) {
					
					
					// The three execution-detail queries alias their columns to the same names,
					// execution_logpk, sec_execution_logpk, source_pk and target_pk, so they can
					// be unioned. The offexec query supplies a literal 0 as its second log key.
					try (DataSet adjExeDetail = QueryServiceHelper.queryDataSet(
							"kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
                            "pa_adexecdetail","execution_logpk,ad_execution_logpk sec_execution_logpk,source_pk,target_pk",
									new QFilter[]{new QFilter("target_pk", "in", detailIds)},
									null);) {
						
						try (DataSet offExeDetail = QueryServiceHelper.queryDataSet(
								"kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
                                "pa_offexecdetail", "execution_logpk,0 sec_execution_logpk,source_pk,target_pk",
										new QFilter[]{new QFilter("target_pk", "in", detailIds)},
										null)) {
							
							try (DataSet ruleExeDetail = QueryServiceHelper.queryDataSet(
									"kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
                                    "pa_ruleexecdetail","execution_logpk,rule_execution_logpk sec_execution_logpk,source_pk,target_pk",
											new QFilter[]{new QFilter("target_pk", "in", detailIds)},
											null);) {
								// The left join attaches the summary id and mapping timestamp. A
								// detail with no mapping gets a null summaryid, and a detail with
								// several mappings appears once per mapping.
								DataSet dsJoinWithSummary = detailDataSet.leftJoin(detailSummaryMapping).on("id", "detailid")
										.select(detailDataSet.getRowMeta().getFieldNames(),
												new String[]{"summaryid", "createtimestamp createstamp"})
										.finish();
								
								// The mapping is passed as a copy, so that iterating it inside the
								// method does not consume the dataset the left join already reads.
								// Rows whose summary no longer exists are dropped here.
								DataSet distinctJoinWithSummary = this.distinctDataSetByUnDeleteDetailSummaryMapping(
										dsJoinWithSummary, detailSummaryMapping.copy(), tableEntityNumber);
								DataSet dsJoinWithSource = distinctJoinWithSummary.leftJoin(sourceModelMapping).on("id", "modeltableid")
										.select(distinctJoinWithSummary.getRowMeta().getFieldNames(),
												new String[]{"sourcenumber sourceformid", "sourceentityid sourcebillid"})
										.finish();
								// A detail id present in more than one execution-detail table
								// produces one output row per match. A detail id present in none
								// keeps null log columns.
								DataSet dsJoinWithLogDetail = dsJoinWithSource.leftJoin(
												adjExeDetail.union(new DataSet[]{offExeDetail, ruleExeDetail}))
										.on("id", "target_pk")
										.select(dsJoinWithSource.getRowMeta().getFieldNames(), new String[]{
												"execution_logpk execlogid",
												"sec_execution_logpk subexeclogid",
												"source_pk execparentbillid"
										}).finish();


								// The output aliases, summaryid, createstamp, sourceformid,
								// sourcebillid, execlogid, subexeclogid and execparentbillid, must
								// match property names of the detail entity.
								// transRowToDynamicObject copies values by name.
								int dyIndex = 0;

								final int batchSaveCount = 5000;
								// Rows are written 5000 at a time. For 12000 rows this gives saves
								// of 5000, 5000 and then 2000; the last uses Arrays.copyOf so no
								// null slots reach the writer.
								DynamicObject[] dynamicObjects = new DynamicObject[batchSaveCount];


								for (Row row : dsJoinWithLogDetail) {
									dynamicObjects[dyIndex++] = this.transRowToDynamicObject(row, detailEntityType);

									if (dyIndex == batchSaveCount) {
										BusinessDataWriter.save(detailEntityType, dynamicObjects);
										dyIndex = 0;
										dynamicObjects = new DynamicObject[batchSaveCount];
									}
								}
								if (dyIndex > 0) {
									BusinessDataWriter.save(detailEntityType, Arrays.copyOf(dynamicObjects, dyIndex));
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 与汇总表关联,只保留映射的汇总数据仍存在的明细
	 *
	 * @param dsJoinWithSummary 关联了汇总映射的明细数据集
	 * @param detailSummaryMapping 明细汇总映射关系
	 * @param tableEntityNumber 汇总表实体编码
	 */
	private DataSet distinctDataSetByUnDeleteDetailSummaryMapping(DataSet dsJoinWithSummary,
																  DataSet detailSummaryMapping,
																  String tableEntityNumber) {
		// 与表关联原因，表中可能只有NULL，其正好可以去除与当前数据集不匹配的数据，避免日志升级状态修改异常
		Set<Long> summaryIds = new HashSet<>();
		// Collects every mapped summary id, including a null one if present. The inner join then
		// keeps only details whose summary row still exists in the summary table.
		for (Row row : detailSummaryMapping) {
			summaryIds.add(row.getLong("summaryid"));
		}
		
		DataSet summaryDataSet = QueryServiceHelper.queryDataSet(
				"kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
				tableEntityNumber,
				"id",
				new QFilter[]{new QFilter("id", "in", summaryIds)},
				null);
		// Being an inner join, it drops details whose summaryid is null or deleted. Such details
		// are never written to the detail table, which makes the later count check fail for that
		// model.
		return dsJoinWithSummary.join(summaryDataSet).on("summaryid", "id")
				.select(dsJoinWithSummary.getRowMeta().getFieldNames())
				.finish();
	}

	/**
	 * 任务操作 - 后置操作(执行后操作)
	 * 在事务中保存升级结果
	 *
	 * @param modelUpgradeSystemDTO 升级体系内容
	 */
	private void afterExecuteUpgrade(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		List<ModelUpgradeModelDTO> upgradeModelDTOList = modelUpgradeSystemDTO.getUpgradeModelDTOList();
		
		// 保存升级日志
		try (TXHandle h = TX.required()){
			try {
				this.saveRecordsAfterUpgrading(modelUpgradeSystemDTO);
				this.updateSuccessfulModelVersion(upgradeModelDTOList);
                //清理只采集到明细的数据，不影响下次升级
                upgradeModelDTOList.stream().filter(upgradeModel -> ModelUpgradeStatusEnum.SUCCESS == upgradeModel.getUpgradeStatus())
                        .filter(upgradeModel -> MetadataDao.checkNumber(upgradeModel.getTableEntityNumber() + "_d"))
                        .forEach(upgradeModel -> DB.execute(DBRoute.of("fias"),String.format("delete from %s where fcollectstatus = 0", upgradeModel.getTableNumber()),new Object[0]));
			} catch (Exception e) {
				h.markRollback();
				throw e;
			}
		} catch (Exception e) {
			logger.error(String.format("[模型数据升级后,模型升级记录保存失败] taskId：%1$s，体系编码：%2$s，失败原因：%3$s。",
					modelUpgradeSystemDTO.getTaskId(),
					modelUpgradeSystemDTO.getSystemNumber(),
					e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
			throw e;
		}

		// Reported only after the transaction block has finished without an exception.
		feedbackProgress(100, "任务完成", null);
	}

	/**
	 * 升级结束后,更新模型升级记录
	 *
	 * @param modelUpgradeSystemDTO 升级体系内容
	 */
	private void saveRecordsAfterUpgrading(ModelUpgradeSystemDTO modelUpgradeSystemDTO) {
		// FAF_MODELUPGRADERECORD ---> 升级记录日志
		DynamicObject upgradeRecordsOfCurrentSystem =
				ModelUpgradeHelper.loadModelUpgradeRecordsByAnaSystemId(modelUpgradeSystemDTO.getSystemId());
		DynamicObjectCollection upgradeRecordsOfModel = upgradeRecordsOfCurrentSystem.getDynamicObjectCollection("entryentity");
		for (ModelUpgradeModelDTO upgradeModelDTO: modelUpgradeSystemDTO.getUpgradeModelDTOList()) {
			Optional<DynamicObject> any = upgradeRecordsOfModel.stream().filter(model -> upgradeModelDTO.getModelId() == model.getLong("anamodel_id")).findAny();
			if (!any.isPresent()) {
				logger.error(String.format("更新升级日志为结束状态(Success or Fail)时,未找到对应的TO UPGRADE模型升级日志 : taskId：%1$s，体系编码:%2$s " +
						"，编码编码：%3$s",
						modelUpgradeSystemDTO.getTaskId(),
						modelUpgradeSystemDTO.getSystemNumber(),
						upgradeModelDTO.getModelName()));
				
				continue;
			}
			
			DynamicObject modelRecord = any.get();
			// A stored cancel overrides the DTO's status, and this is written back to the DTO. As
			// a result, updateSuccessfulModelVersion, which runs next, no longer treats that model
			// as successful.
			if (ModelUpgradeStatusEnum.CANCEL_UPGRADE == ModelUpgradeStatusEnum.getEnumByCode(modelRecord.getString("upgradestatus"))) {
				// 用户已经点击取消升级
				upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.CANCEL_UPGRADE);
				continue;
			}
			
			// The actual count is set only by isTotallyModelUpgrade, which runs only for futures
			// that returned SUCCESS. For other models it keeps whatever the DTO already held.
			modelRecord.set("upgradecountinfact", upgradeModelDTO.getUpgradeCountInFact());
			modelRecord.set("endtime", upgradeModelDTO.getEndTime());
			
			ModelUpgradeStatusEnum upgradeStatus = upgradeModelDTO.getUpgradeStatus();
			switch (upgradeStatus) {
				case FAIL:
					String upgradeErrorMessage = upgradeModelDTO.getUpgradeErrorMessage();
					modelRecord.set("upgradestatus", upgradeStatus.getCode());
					modelRecord.set("errormessage", StringUtils.isBlank(upgradeErrorMessage) ?
							"" : upgradeErrorMessage.substring(0, Math.min(upgradeErrorMessage.length(), 255)));
					break;
				case SUCCESS:
					modelRecord.set("upgradestatus", upgradeStatus.getCode());
					modelRecord.set("errormessage", "");
					break;
				// Any status other than FAIL or SUCCESS is stored as FAIL. Unlike the same branch
				// in saveRecordsBeforeUpgrading, the DTO itself is left unchanged here.
				default:
					// 非法状态,记为升级失败
					String errorMessage = String.format("模型升级前 - 非法状态：%s", upgradeStatus.getCode());
					modelRecord.set("upgradestatus", ModelUpgradeStatusEnum.FAIL.getCode());
					modelRecord.set("errormessage", errorMessage.substring(0, Math.min(errorMessage.length(), 255)));
			}
		}
		
		SaveServiceHelper.save(new DynamicObject[]{upgradeRecordsOfCurrentSystem});
	}

	/**
	 * 升级完成后,更新模型版本
	 *
	 * @param upgradeModelDTOList 升级的模型集合
	 */
	private void updateSuccessfulModelVersion(List<ModelUpgradeModelDTO> upgradeModelDTOList) {
		// Ids become strings for a literal IN list. For models 101 and 205 the statement is UPDATE
		// t_pa_analysismodel SET FVERSION = 1 WHERE FID IN (101,205). An empty list skips the
		// update entirely.
		List<String> upgradeSuccessModelIds = upgradeModelDTOList.stream()
				.filter(modelDTO -> ModelUpgradeStatusEnum.SUCCESS == modelDTO.getUpgradeStatus())
				.filter(modelDTO ->
						// 模型升级前写了日志,存在"升级中或升级失败"日志,此时会存在_d表
						// 用户撤销升级情况下,会删除动态表,此时视为升级无效
						// 如果视为有效，会导致刷新的数据不准确,因为用户将使用新模型的情况下,数据表还未升级
						MetadataDao.checkNumber(modelDTO.getTableEntityNumber() + "_d"))
				.map(modelDTO -> String.valueOf(modelDTO.getModelId()))
				.collect(Collectors.toList());
		
		if (!CollectionUtils.isEmpty(upgradeSuccessModelIds)) {
			DB.execute(DBRoute.of("fias"),
					String.format("UPDATE t_%1$s SET FVERSION = 1 WHERE FID IN (%2$s)",
							"pa_analysismodel", String.join(",", upgradeSuccessModelIds)), new Object[0]);
		}
	}

	/**
	 * 根据任务参数构建模型升级DTO对象
	 * 没有找到任何升级模型记录时返回null
	 *
	 * @param anaSystemId 升级的分析体系
	 * @param anaModelIds 升级的模型ids
	 * @param taskId 任务id , 用来修改数据升级日志的 错误信息 & 升级状态
	 * @return 模型升级对象DTO
	 */
	private ModelUpgradeSystemDTO buildModelUpgradeSystemDTO(Long anaSystemId, List<Long> anaModelIds, String taskId) {
		// 体系下的升级记录
		DynamicObject systemModelUpgradeRecord = ModelUpgradeHelper.loadModelUpgradeRecordsByAnaSystemId(anaSystemId);
		// The same system record is loaded again by the before and after save steps, so each step
		// sees the stored state as it is at that moment, including any user cancel.
		DynamicObjectCollection modelUpgradeRecordOfSystem = systemModelUpgradeRecord.getDynamicObjectCollection("entryentity");
		
		ModelUpgradeSystemDTO modelUpgradeSystemDTO = null;
		for (Long anaModelId : anaModelIds) {
			// Requested ids without an entry in the system record are skipped without notice.
			// Duplicate ids in the list each add their own DTO.
			Optional<DynamicObject> any = modelUpgradeRecordOfSystem.stream().filter(modelEntry -> modelEntry.getLong("anamodel_id") == anaModelId).findAny();
			if (!any.isPresent()) {
				// 升级模型不存在
				continue;
			}
			
			// 初始化体系升级DTO
			DynamicObject modelRecordEntry = any.get();
			// The system DTO is created only when the first requested model matches. If none
			// match, null is returned, which beforeExecuteUpgrade treats as an error.
			if (modelUpgradeSystemDTO == null) {
				modelUpgradeSystemDTO = new ModelUpgradeSystemDTO();

				modelUpgradeSystemDTO.setSystemId(systemModelUpgradeRecord.getLong("anasystem.id"));
				modelUpgradeSystemDTO.setSystemNumber(systemModelUpgradeRecord.getString("anasystem.number"));
				modelUpgradeSystemDTO.setSystemName(systemModelUpgradeRecord.getString("anasystem.name"));

				modelUpgradeSystemDTO.setUpgradeModelDTOList(new ArrayList<>(modelUpgradeRecordOfSystem.size()));
				modelUpgradeSystemDTO.setTaskId(Long.valueOf(taskId)); // taskId 信息
			}

			DynamicObject model = modelRecordEntry.getDynamicObject("anamodel");
			
			// 统计汇总表中的明细数据条数
			String tableNumber = modelRecordEntry.getString("summarytablenumber");
			String tableEntityNumber =  AnalysisModelUtil.getEntityNumberByTableNumber(tableNumber);
			// Counts the summary rows with the DETAIL collect status. This becomes the expected
			// total that isTotallyModelUpgrade later compares with the detail table's row count.
			int detailDataSetCountInSummaryTable = QueryServiceHelper.queryDataSet(
							"kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
							tableEntityNumber,
							"id",
							new QFilter[]{new QFilter("collectstatus" , "=", FAFCollectStatusEnum.DETAIL.getCode())},
							null)
					.count("id", true);

			ModelUpgradeModelDTO upgradeModelDTO = new ModelUpgradeModelDTO();
			upgradeModelDTO.setModelId(model.getLong("id"));
			upgradeModelDTO.setModelNumber(model.getString("number"));
			upgradeModelDTO.setModelName(model.getString("name"));
			upgradeModelDTO.setTableEntityNumber(tableEntityNumber);
			upgradeModelDTO.setTableNumber(tableNumber);
			// Every built model starts as UPGRADING. Its start time is taken here, before the
			// detail table is built.
			upgradeModelDTO.setUpgradeStatus(ModelUpgradeStatusEnum.UPGRADING);
			upgradeModelDTO.setUpgradeTotalCount(detailDataSetCountInSummaryTable);
			upgradeModelDTO.setTaskId(Long.valueOf(taskId));
			upgradeModelDTO.setStartTime(new Date());

			List<ModelUpgradeModelDTO> upgradeModelDTOList = modelUpgradeSystemDTO.getUpgradeModelDTOList();
			upgradeModelDTOList.add(upgradeModelDTO);
		}
		
		return modelUpgradeSystemDTO;
	}

	/**
	 * 验证数据迁移是否完整
	 *
	 * @param upgradeModelDTO 模型升级对象
	 * @return 实际迁移数量与预期数量是否一致
	 */
	private boolean isTotallyModelUpgrade(ModelUpgradeModelDTO upgradeModelDTO) {
		// 统计明细表中实际迁移的明细条数
		int detailUpgradeCountInFact = QueryServiceHelper.queryDataSet(
				"kd.macc.faf.asynctask.model.ModelUpgradeProcessTask",
				upgradeModelDTO.getTableEntityNumber() + "_d",
                "id",
				null,
				null)
				.count("id", true);

		// The count covers the whole detail table with no filter, so every row in it counts toward
		// the actual total that is stored on the record.
		upgradeModelDTO.setUpgradeCountInFact(detailUpgradeCountInFact);
		logger.info(String.format("[模型数据升级数据迁移] taskId：%1$s，模型id：%2$s，预期迁移数据总量为:%3$s，实际迁移数据总量为：%4$s。",
				upgradeModelDTO.getTaskId(),
				upgradeModelDTO.getModelNumber(),
				upgradeModelDTO.getUpgradeTotalCount(),
				detailUpgradeCountInFact));

		// 实际迁移数量 = 预期明细数量
		return upgradeModelDTO.getUpgradeTotalCount() == detailUpgradeCountInFact;
	}

	/**
	 * Joins all property names of the entity with commas to form the select list. For example,
	 * properties id and amount give "id,amount".
	 */
	private String getFieldsByEntityType(MainEntityType dataEntityType) {
		return dataEntityType.getProperties().stream().map(IMetadata::getName)
				.collect(Collectors.joining(","));
	}
	
	// Row ---> DynamicObject
	private DynamicObject transRowToDynamicObject(Row row, MainEntityType detailDataEntityType) {
		// Each property of the detail entity is filled from the row column with the same name.
		// This is why the join aliases in batchExecuteModelUpgrade follow the detail entity's
		// property names.
		DynamicObject dynObj = new DynamicObject(detailDataEntityType);
		for (IDataEntityProperty property : detailDataEntityType.getProperties()) {
			property.setValueFast(dynObj, row.get(property.getName()));
		}
		
		return dynObj;
	}
}
