/*
 * Runs one calculation job as a group of subtasks, where each subtask hands one SQL description
 * from the iterator to the shared handler and returns a Long. The results are added into
 * taskResult. In multi-SQL mode, control goes to the inherited doTaskJob, and the hasSubTask and
 * doGetNextSubTask overrides supply its subtasks one SQL at a time. In single mode, the group
 * initializes itself and runs exactly one subtask for the iterator's first SQL. The calculation
 * mode is read from the iterator once, at construction.
 */
package kd.macc.faf.engine.task.impl;

import java.io.Serializable;
import java.util.concurrent.Callable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.engine.task.IDataAbstractParallelWorkTaskGroup;
import kd.macc.faf.engine.task.IDataAbstractWorkTask;
import kd.macc.faf.engine.task.status.FAFWorkTaskStatusConsumer;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.engine.task.status.IDataWorkTaskStatusMgr;
import kd.macc.faf.handle.IFAFDataHandler;
import kd.macc.faf.model.impl.ThreeValueTuple;
import kd.macc.faf.rdb.RdbSQLAbstractCalculateIterator;
import kd.macc.faf.rdb.RdbSQLInfo;
import kd.macc.faf.stream.pipe.IExceptionListener;

public class FAFCalculateWorkTaskGroup extends
		IDataAbstractParallelWorkTaskGroup<Long, Callable<Long>, IDataSimpleWorkTaskStatisticStatus> {

	private static final Log logger = LogFactory.getLog(FAFCalculateWorkTaskGroup.class);
	/**
	 * 是否采用多结构SQL进行查询。
	 */
	boolean multipleSQLQuery;

	/**
	 * 执行的实例化数据迭代器。
	 */
	RdbSQLAbstractCalculateIterator calculateIterator;

	/**
	 * 执行统计语句的数据库处理器。
	 */
	IFAFDataHandler<Long> calculateHandler;


	/**
	 * 创建多结构查询组任务。
	 */
	protected FAFCalculateWorkTaskGroup(Serializable taskKey, Serializable version,
										IExceptionListener exceptionListener, RdbSQLAbstractCalculateIterator calculateIterator,
										IFAFDataHandler<Long> calculateHandler) {
		super(taskKey, version, exceptionListener);
		this.calculateIterator = calculateIterator;
		// The mode is captured once here, so hasSubTask and realTask both branch on this snapshot
		// rather than asking the iterator again.
		this.multipleSQLQuery = calculateIterator.isMultipleSQLQuery();
		this.calculateHandler = calculateHandler;
		// The running sum starts at zero, so the first processTaskResult call adds onto 0 and an
		// empty run reports 0.
		this.taskResult = 0L;
	}

	/**
	 * 创建多结构查询组任务。
	 */
	protected FAFCalculateWorkTaskGroup(Serializable taskKey, Serializable version,
										RdbSQLAbstractCalculateIterator calculateIterator, IFAFDataHandler<Long> calculateHandler) {
		// Same setup as the other constructor, but the group gets no exception listener.
		super(taskKey, version, null);
		this.calculateIterator = calculateIterator;
		this.multipleSQLQuery = calculateIterator.isMultipleSQLQuery();
		this.calculateHandler = calculateHandler;
		this.taskResult = 0L;
	}

	/**
	 * realTask updates taskResult as a side effect, and the job's result is whatever sum it leaves
	 * there.
	 */
	@Override
	protected Long doTaskJob() {
		// 加入并行的逻辑处理。
		realTask();
		return this.taskResult;
	}

	/**
	 * Logs start and completion and reports status once before branching, so status is published
	 * even if the iterator yields no SQL.
	 */
	void realTask() {
		String outputDynEntity = calculateIterator.getEntityNumber();
		if (logger.isInfoEnabled()) {
			logger.info(String.format("Start Do Task Job: multipleSQLQuery=%s, outputDynEntity=%s", multipleSQLQuery,
					outputDynEntity));
		}
		// 统计总任务完成信息。
		updateTaskStatistics(0, 0, 0);

		// Multi-SQL mode hands control to the inherited job loop and stores the Long it returns as
		// the group result.
		if (multipleSQLQuery) {
			// 如果是多结构机制，需要进行循环提交任务。
			this.taskResult = super.doTaskJob();
		} else {
			// Single mode skips the inherited doTaskJob, so it must initialize the job itself
			// before executing a subtask directly.
			initializeTaskJob();
			// 如果是单结构子任务机制，则直接进行单个任务执行。
			Callable<Long> singleQueryWorkTask = createOlapQuerySubTask("RdbInnerSingleQueryTask",
					calculateIterator.next());
			// Only the first SQL is used, at subtask index 0. If next() returns null, the subtask
			// returns 0.
			executeSubTask(0, new ThreeValueTuple<>(singleQueryWorkTask, false, false));
		}

		if (logger.isInfoEnabled()) {
			logger.info(String.format(
					"Complete Do Task Job on [%sms]: multipleSQLQuery=%s, outputDynEntity=%s, taskResult=%s",
					getTaskExecutionTime(), multipleSQLQuery, outputDynEntity, taskResult));
		}
	}

	/**
	 * 创建进行OLAP计算处理的子任务。
	 */
	protected Callable<Long> createOlapQuerySubTask(String taskTypeName, RdbSQLInfo rdbSQLInfo) {
		// The anonymous task copies the SQL info and the group's handler into its own fields when
		// it is created. Each subtask therefore holds its own SQL and does not read the iterator
		// later.
		return new IDataAbstractWorkTask<Long>(taskTypeName, subTaskExceptionListener) {

			/** 子任务内部成员对象变量命名约定：在成员变量之前加_sub，以表示此变量是内部变量，不能被共享 **/
			RdbSQLInfo _subTaskSqlBuilder = rdbSQLInfo;
			IFAFDataHandler<Long> _subCalculateHandler = calculateHandler;

			@Override
			protected Long doTaskJob() {
				// A null SQL counts as zero work rather than a call to the handler.
				if (_subTaskSqlBuilder == null) {
					return 0L;
				}
				// The handler's Long result becomes this subtask's result, which processTaskResult
				// then receives.
				return _subCalculateHandler.handle(_subTaskSqlBuilder);
			}
		};
	}

	/**
	 * 获取下一个子任务执行。
	 */
	@Override
	protected ThreeValueTuple<Callable<Long>, Boolean, Boolean> doGetNextSubTask() {
		// Each call advances the shared iterator by one SQL. A null means nothing is left, and
		// null is returned as the no-more-subtasks signal.
		RdbSQLInfo curRdbSQLInfo = calculateIterator.next();
		if (curRdbSQLInfo == null) {
			return null;
		}
		// 生成子任务。
		return new ThreeValueTuple<>(createOlapQuerySubTask("RDBInnerMultiQueryTask", curRdbSQLInfo), false, true);
	}

	/**
	 * 处理子任务的结果，累加到总结果中。
	 *
	 * @param task 处理线程对象。
	 * @param localFuture 子任务返回的结果。
	 */
	@Override
	protected Long processTaskResult(int taskIndex, Callable<Long> task, Object localFuture) {
		// A null result adds nothing. For example, taskResult 5 with localFuture 3 gives 8, and
		// with null it stays 5. A non-null result must be a Long, or the cast throws.
		Long sum = this.taskResult + (localFuture != null ? (Long) localFuture : 0L);
		this.taskResult = sum;
		return this.taskResult;
	}

	/**
	 * 判断是否还有子任务没有提交。 1、是多结构模式，且 2、还有SQL可执行，且 3、任务未被取消。
	 */
	@Override
	public boolean hasSubTask() {
		// In single mode this is always false, so the inherited loop never asks for more subtasks.
		// Cancellation also stops new submissions even when SQL remains.
		return (multipleSQLQuery && calculateIterator.hasNext() && !isCancelled());
	}

	@Override
	protected IDataWorkTaskStatusMgr getWorkTaskStatusMgr() {
		// All groups report to the same singleton status consumer.
		return FAFWorkTaskStatusConsumer.getInstance();
	}

	/**
	 * 将当前任务状态通知任务状态管理器。
	 */
	protected void updateTaskStatistics(int fetchDataCnt, int processDataCnt, int skipErrorDataCnt) {

		// The event object comes from getWorkTaskStatusEvent and is sent as-is to the status
		// manager.
		IDataSimpleWorkTaskStatisticStatus workTaskStatusEvent = getWorkTaskStatusEvent();
		IDataWorkTaskStatusMgr workTaskStatusMgr = getWorkTaskStatusMgr();
		try {
			workTaskStatusMgr.updateTaskStatus(workTaskStatusEvent);
		} catch (InterruptedException e) {
			// An interrupt during the status update is rethrown as a KDBizException carrying a
			// localized message and the original cause.
			throw new KDBizException(e,
					new ErrorCode(ResManager.loadKDString("更新取数任务条数失败", "AbstractRdbDataQueryTask_0", "macc-faf-common"),
							e.getMessage()));
		}
	}
}
