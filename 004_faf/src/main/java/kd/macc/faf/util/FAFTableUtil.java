/*
 * Runs a create-table or drop-table work task for an analysis model in the calling thread and
 * reports the outcome as a status and message pair. The six-argument method validates its input,
 * lowercases the table number and optionally drops the table first. It then builds an
 * FAFWorkTaskMeta, obtains a task from FAFWorkTaskFactory and returns what the task's call()
 * produces. The five-argument overload reduces that pair to a boolean that is true only for
 * SUCCESS, and the recreate path uses that overload for its drop step.
 */
package kd.macc.faf.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.task.IDataAbstractWorkTask;
import kd.macc.faf.engine.task.impl.FAFWorkTaskFactory;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.model.impl.IDataMapEntry;

/**
 * @description 同步表结构公共方法
 */
public class FAFTableUtil {

	private static final  Log logger = LogFactory.getLog(FAFTableUtil.class);

	/**
	 * 同步创建或删除实体
	 *
	 * @param analysisModelId    分析模型ID，实体及唯一标识前缀
	 * @param taskEnum           任务类型，创建还是删除
	 * @param tableNumber        实体编码
	 * @param tableName          实体描述
	 * @param reCreate           重新构建
	 * @param onlyDetail         仅明细表
	 */
	public static IDataMapEntry<FAFSyncLogStatusEnum, String> createOrDropTable(Long analysisModelId,
																	FAFWorkTaskTypeEnum taskEnum, String tableNumber,
																	String tableName, Boolean reCreate, boolean onlyDetail) {
		// Bad input yields a FAILURE entry instead of an exception: a null task type, a type other
		// than create or drop, a null or zero model id, or a blank table number.
		if (taskEnum == null
				|| (taskEnum != FAFWorkTaskTypeEnum.Create_Table_Task && taskEnum != FAFWorkTaskTypeEnum.Drop_Table_Task)
				|| analysisModelId == null || analysisModelId == 0 || StringUtils.isBlank(tableNumber)) {
			 return new IDataMapEntry<>(FAFSyncLogStatusEnum.FAILURE, "参数不合法");
		}
		// Table numbers are handled in lowercase from here on, for both the optional drop and the
		// task.
		tableNumber = tableNumber.toLowerCase();
		if (reCreate) {
			// 先删除已存在的表
			boolean dropTableResult = createOrDropTable(analysisModelId, FAFWorkTaskTypeEnum.Drop_Table_Task,
					tableNumber, tableName, Boolean.FALSE);
			// The drop goes through the boolean overload with reCreate false, so the recursion
			// stops after one level, and it runs without the detail-only flag. If the drop does
			// not return SUCCESS, the create is never attempted.
			if (!dropTableResult) {
				return new IDataMapEntry<>(FAFSyncLogStatusEnum.FAILURE, "删表失败");
			}
		}

		// 构建任务
		Long taskId = analysisModelId;
		// The model id doubles as the task id, and its string form is the first argument, so every
		// task for one model carries the same id.
		FAFWorkTaskMeta taskMeta = new FAFWorkTaskMeta(analysisModelId.toString(), taskId, analysisModelId, taskEnum,
				Boolean.TRUE, tableNumber, tableName);
		taskMeta.setOnlyDetailTable(onlyDetail);
		try {
			IDataAbstractWorkTask workTask = FAFWorkTaskFactory.createPAWorkTask(taskEnum.getValue(), taskMeta, false);
			// call() runs the task right here and its result is cast to the status and message
			// pair, so the caller waits until the task finishes.
			return (IDataMapEntry<FAFSyncLogStatusEnum, String>) workTask.call();
		} catch (Exception ex) {
			// Failures while building or running the task are logged with a create or drop label
			// and rethrown unchanged; only the validation and drop failures above come back as
			// FAILURE entries.
			logger.error((taskEnum == FAFWorkTaskTypeEnum.Create_Table_Task ? "创建" : "删除") + "表的同步任务提交异常", ex);
			throw ex;
		}
	}

	/**
	 * 同步创建或删除实体
	 *
	 * @param analysisModelId 分析模型ID，实体及唯一标识前缀
	 * @param taskEnum        任务类型，创建还是删除
	 * @param tableNumber     实体编码
	 * @param tableName       实体描述
	 * @param reCreate        重新构建
	 */
	public static boolean createOrDropTable(Long analysisModelId, FAFWorkTaskTypeEnum taskEnum, String tableNumber,
			String tableName, Boolean reCreate) {
		IDataMapEntry<FAFSyncLogStatusEnum, String> result = createOrDropTable(analysisModelId, taskEnum, tableNumber, tableName, reCreate, false);
		// A null result or any status other than SUCCESS counts as false.
		return result != null && FAFSyncLogStatusEnum.SUCCESS == result.getKey();
	}

}
