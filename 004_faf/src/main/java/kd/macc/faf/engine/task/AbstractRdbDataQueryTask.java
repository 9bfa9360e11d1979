/*
 * Runs one data fetch as a group of parallel query subtasks, one for each filter segment handed
 * out by a RdbSQLSplitTaskIterator, and leaves the handling of each result set to the subclass's
 * processQueryReader. doTaskJob resets the statistics, then the parent group pulls subtasks
 * through hasSubTask and doGetNextSubTask and adds up their counts in processTaskResult. When the
 * group ends, doTaskFinallyCleanUp uses the iterator's filter tuple and the FAFWorkTaskMeta
 * extraction settings to delete output rows for the same org and period. On failure or cancel it
 * deletes rows tagged with this task's key, and on success it deletes rows tagged with any other
 * key.
 */
package kd.macc.faf.engine.task;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.dto.MappingRelationShipDTO;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.model.IWorkTaskTransLog;
import kd.macc.faf.engine.task.status.FAFWorkTaskStatusConsumer;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.engine.task.status.IDataWorkTaskStatusMgr;
import kd.macc.faf.helper.QueryRDBHelper;
import kd.macc.faf.model.impl.ThreeValueTuple;
import kd.macc.faf.rdb.RdbSQLSplitTaskIterator;
import kd.macc.faf.stream.pipe.IExceptionListener;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 数据查询任务抽象类
 */
public abstract class AbstractRdbDataQueryTask extends IDataAbstractParallelWorkTaskGroup<Long, Callable<Long>, IDataSimpleWorkTaskStatisticStatus> implements Cloneable {

	private static final Log logger = LogFactory.getLog(AbstractRdbDataQueryTask.class);

	/**是否采用多条SQL查询*/
    protected boolean multipleSQLQuery;
    /**分段SQL迭代器，多条SQL查询使用*/
    protected RdbSQLSplitTaskIterator splitTaskIterator;
    /**结算模型数据结果表*/
    protected MainEntityType outputDynEntity;
    /**结算模型ID*/
    protected Long analysisModelId;
    /**取数任务任务日志*/
    protected IWorkTaskTransLog<Long> taskMeta;
    
    protected List<MappingRelationShipDTO> mappingRelationShipDTOList;

    /**
     * The exception listener passed in goes to the parent constructor, but the field is then
     * replaced by onTaskError, so errors raised by the subtasks built here are recorded on this
     * group.
     */
    protected AbstractRdbDataQueryTask(Serializable taskKey, Serializable version, IExceptionListener exceptionListener,
                                       MainEntityType outputDynEntity, RdbSQLSplitTaskIterator splitTaskIterator, Long analysisModelId) {
        super(taskKey,version,exceptionListener, false);
        this.outputDynEntity = outputDynEntity;
        this.splitTaskIterator = splitTaskIterator;
        // The flag is set to true here and nothing in this class clears it, so hasSubTask depends
        // only on the iterator and on cancellation.
        this.multipleSQLQuery = true;
        this.analysisModelId = analysisModelId;
        this.exceptionListener = this::onTaskError;
    }

    /**
     * Keeps the last error so that doTaskFinallyCleanUp can log its stack trace, and returns true
     * for every error.
     */
    protected boolean onTaskError(Throwable exception){
        this.exception = exception;
        return true;
    }

    @Override
    protected IDataWorkTaskStatusMgr getWorkTaskStatusMgr() {
        return FAFWorkTaskStatusConsumer.getInstance();
    }

    /**
     * 处理查询的数据
     * @param sourceQFilter 来源合成条件
     * @param dataSet 查询结果集
     * @return 处理数量(成功处理的数据量)
     */
    protected abstract  long processQueryReader(QFilter[] sourceQFilter, DataSet dataSet);

    /**
     * 更新任务统计数量
     * @param fetchDataCnt 抽取数据量
     * @param processDataCnt 处理数据量
     * @param skipErrorDataCnt 跳过异常数据量
     */
    protected void updateTaskStatistics(int fetchDataCnt, int processDataCnt, int skipErrorDataCnt){
        // Adds the given counts on top of the current event's totals, using totalStatisticsPoints,
        // and marks the subtask as started before the status manager receives the update.
        IDataSimpleWorkTaskStatisticStatus curWorkTaskStatusEvent = getWorkTaskStatusEvent().copy();
        curWorkTaskStatusEvent.updateTaskStatistics(fetchDataCnt, processDataCnt, skipErrorDataCnt, totalStatisticsPoints);
        curWorkTaskStatusEvent.updateSubTaskStartStatus(true);
        try {
            getWorkTaskStatusMgr().updateTaskStatus(curWorkTaskStatusEvent);
        } catch (InterruptedException e) {
            // InterruptedException from the status manager is turned into a KDBizException, so
            // callers only need to handle the business exception.
            throw new KDBizException(e, new ErrorCode(ResManager.loadKDString("更新取数任务条数失败",
                    "AbstractRdbDataQueryTask_0", "macc-faf-common", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 执行任务逻辑
     * @return 任务结果(累计处理的数据量)
     */
    @Override
    protected Long doTaskJob(){
        // Any exception from the run, including one thrown by a subtask, is wrapped in a
        // KDBizException whose message carries the cause's message.
        try {
            if(logger.isInfoEnabled()){
                logger.info(String.format("Start Do Task Job: multipleSQLQuery=%s, outputDynEntity=%s",multipleSQLQuery,outputDynEntity));
            }
            taskResult = doTaskJobNoLock();
            if(logger.isInfoEnabled()){
                logger.info(String.format("Complete Do Task Job on [%sms]: multipleSQLQuery=%s, outputDynEntity=%s, taskResult=%s",
                        getTaskExecutionTime(),multipleSQLQuery,outputDynEntity,taskResult));
            }

        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", String.format(ResManager.loadKDString("执行AbstractRdbDataQueryTask异常 :%s",
                    "AbstractRdbDataQueryTask_1", "macc-faf-common", new Object[0]), e.getMessage())));
        }
        return taskResult;
    }


    /**
     * Sends a zero update first, so the status is marked as started before any subtask runs, and
     * then lets the parent group run the subtasks and collect the total.
     */
    protected Long doTaskJobNoLock(){
        updateTaskStatistics(0, 0, 0);
        taskResult = super.doTaskJob();
        return taskResult;
    }

    @Override
    protected Long processTaskResult(int subTaskNo, Callable<Long> subTask, Object subTaskResult) {
        // Adds each subtask's count to the running total, and a null result counts as zero; for
        // subtask results 10, null and 5 the total becomes 15.
        return taskResult += (subTaskResult!=null?(long) subTaskResult:0);
    }

    @Override
    protected void doTaskFinallyCleanUp(boolean isCancelled, boolean withError) {
        // Cleanup runs only when the task log is a FAFWorkTaskMeta, because the delete conditions
        // need its DataExtractingDTO.
        if(!(taskMeta instanceof FAFWorkTaskMeta)) return;
        FAFWorkTaskMeta fafMeta = (FAFWorkTaskMeta) taskMeta;
        //取出删除条件
        ThreeValueTuple<QFilter[], Integer, Integer> qFiltersTuple = splitTaskIterator.getQFiltersTuple();
        //结算模型部门期间字段
        String[] orgAndPeriodTargetNumber = splitTaskIterator.getOrgAndPeriodTargetNumber();
        //外源取数条件
        DataExtractingDTO dataExtractingDTO = fafMeta.getDataExtractingDTO();
        // On cancel or error, the rows already written by this run are removed and the statistics
        // are reduced by the same number.
        if (isCancelled || withError) {
            if (qFiltersTuple != null) {
                logger.info("start deleting historical data when failed fetching data");
                QFilter[] qFilters = qFiltersTuple.getKey();
                // The "del" field is matched against this task's key, so only rows from this run
                // are deleted; the org condition takes its value from the first filter of the
                // iterator's tuple, and orgAndPeriodTargetNumber is read as [org field, period
                // field].
                QFilter deleteFilter = new QFilter("del", "=", Long.valueOf(taskKey.toString()));
                deleteFilter.and(new QFilter(orgAndPeriodTargetNumber[0], "=", qFilters[0].getValue()));
                deleteFilter.and(dataExtractingDTO.getPeriodQFilter(orgAndPeriodTargetNumber[1]));
                // When the output entity has an importbatch field, only rows whose importbatch is
                // a single space are deleted, so rows with any other importbatch value are kept.
                if(outputDynEntity.getProperty("importbatch")!=null){
                    logger.info("rollBack data, add filter which importbatch is empty");
                    deleteFilter.and(new QFilter("importbatch", "=", " "));
                }
                int deleteSize = DeleteServiceHelper.delete(outputDynEntity.getName(), deleteFilter.toArray());
                // Negative counts undo the deleted rows: if 120 rows are deleted, both the fetch
                // and processed totals go down by 120.
                updateTaskStatistics(-deleteSize, -deleteSize, 0);
            }
            if (this.exception != null) {
                String stackTrace = ExceptionUtils.getStackTrace(this.exception);
                logger.error("traceId :" + RequestContext.getOrCreate().getTraceId() + "StackTrace :" + stackTrace);
            }
            // Drops queued subtasks and closes the iterator so that no further segments are handed
            // out after a failure.
            this.waitingTaskQueue.clear();
            this.splitTaskIterator.close();
        } else {
            if (qFiltersTuple != null) {
                logger.info("start deleting historical data when successful fetching data");
                QFilter[] qFilters = qFiltersTuple.getKey();
                // On success the condition is reversed: rows for the same org and period whose
                // "del" differs from this task's key are deleted, so only this run's rows stay.
                QFilter deleteFilter = new QFilter("del", "!=", Long.valueOf(taskKey.toString()));
                deleteFilter.and(new QFilter(orgAndPeriodTargetNumber[0], "=", qFilters[0].getValue()));
                deleteFilter.and(dataExtractingDTO.getPeriodQFilter(orgAndPeriodTargetNumber[1]));
                if(outputDynEntity.getProperty("importbatch")!=null) {
                    logger.info("have importbatch field, add filter which importbatch is empty");
                    deleteFilter.and(new QFilter("importbatch", "=", " "));
                } else {
                    logger.info(String.format("%s does not have importbatch field",outputDynEntity.getName()));
                }
                DeleteServiceHelper.delete(outputDynEntity.getName(), new QFilter[]{deleteFilter});
            }
        }
    }

    /**
     * 创建查询子任务
     * @param taskTypeName 任务名
     * @param qFilter 过滤条件
     * @return 查询子任务
     */
    protected Callable<Long> createQuerySubTask(String taskTypeName, QFilter[] qFilter, RdbSQLSplitTaskIterator splitTaskIterator){
        logger.info(String.format("start createQuerySubTask, qFilter:%s", Arrays.toString(qFilter)));
        // Builds an anonymous FAFSplitDataSyncTask that uses the output entity's name as its table
        // number and shares this group's exception listener and taskGroupCondition.
        return new FAFSplitDataSyncTask(taskTypeName, exceptionListener,
                outputDynEntity.getName(), analysisModelId, taskGroupCondition) {
            @Override
            protected Long doTaskJob() {
                // The splitTaskIterator here is the method parameter, which hides the field; a
                // null iterator gives a count of zero without running any query.
                if (splitTaskIterator == null) {
                    return 0L;
                }
                // Each result set is passed back to the enclosing task's processQueryReader, and
                // the counts it returns make up this subtask's result.
                return QueryRDBHelper.queryRDataBaseToDataSet(splitTaskIterator, qFilter,
                        (queryFilter,dataSet)-> AbstractRdbDataQueryTask.this.processQueryReader(queryFilter, dataSet));
            }
        };
    }

    /**
     * 获取下一个子任务逻辑
     * @return 子任务[子任务，是否需要等待完成，子任务完成时间是否必须]
     */
    @Override
    public ThreeValueTuple<Callable<Long>, Boolean, Boolean> doGetNextSubTask() {
        // Returns null when the iterator has no tuple or the tuple has no filters, which tells the
        // parent group that no subtask comes from this call.
        ThreeValueTuple<QFilter[], Integer, Integer> nextTuple = splitTaskIterator.next();
        if (nextTuple == null) {
            return null;
        }
        QFilter[] nextQFilter = nextTuple.getKey();
        if (nextQFilter == null) {
            return null;
        }
        Callable<Long> task;
        // The segment's own filters are joined with the iterator's shared filters, so every
        // subtask query has the common conditions as well as its slice.
        QFilter[] qFilters = RdbSQLSplitTaskIterator.concat(nextQFilter, splitTaskIterator.getFilters());
        task = createQuerySubTask("InnerMultiQueryTask", qFilters, splitTaskIterator);
        // Following the method's doc, false means the group does not wait for this subtask to
        // finish and true means its completion time is required.
        return new ThreeValueTuple(task, false, true);

    }

    @Override
    public boolean hasSubTask() {
        // More subtasks are offered only while the iterator has segments left and the group has
        // not been cancelled.
        return multipleSQLQuery && splitTaskIterator.hasNext() && !isCancelled();
    }

    public RdbSQLSplitTaskIterator getSplitTaskIterator() {
        return splitTaskIterator;
    }
    public MainEntityType getOutputDynEntity() {
        return outputDynEntity;
    }
    public String getOutputTargetEntityName() {
        // Returns null when no output entity was given, instead of failing on getName.
        return outputDynEntity != null ? outputDynEntity.getName() : null;
    }
    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public IWorkTaskTransLog<Long> getTaskMeta() {
        return taskMeta;
    }

    public void setTaskMeta(IWorkTaskTransLog<Long> taskMeta) {
        this.taskMeta = taskMeta;
    }

	public List<MappingRelationShipDTO> getMappingRelationShipDTOList() {
		return mappingRelationShipDTOList;
	}

	public void setMappingRelationShipDTOList(List<MappingRelationShipDTO> mappingRelationShipDTOList) {
		this.mappingRelationShipDTOList = mappingRelationShipDTOList;
	}

}
