/*
 * Runs one OLAP extraction job while holding a distributed lock named after the output entity. The
 * job runs either one query sub-task or a series of sub-tasks, one for each builder that an
 * iterating SQL builder yields. Subclasses consume each query's rows in processOlapQueryReader.
 * Each sub-task's Long result is added into taskResult. setSqlBuilder chooses the mode, and the
 * constructor calls it, so the mode is fixed when the task is built. Cleanup closes the builder
 * and, for FAFWorkTaskMeta, deletes stored rows in the org and period scope: older versions after
 * success, or this run's rows after failure or cancel.
 */
package kd.macc.faf.engine.task.impl.olap;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.model.IWorkTaskTransLog;
import kd.macc.faf.engine.task.IDataAbstractParallelWorkTaskGroup;
import kd.macc.faf.engine.task.IDataAbstractWorkTask;
import kd.macc.faf.engine.task.status.FAFWorkTaskStatusConsumer;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.engine.task.status.IDataWorkTaskStatusMgr;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.model.impl.ThreeValueTuple;
import kd.macc.faf.olap.KdOlapServerHelper;
import kd.macc.faf.olap.OlapSQLBuilder;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 提供基于OLAP多维分析查询接口的业务数据采集方案，完成业务数据采集和清洗，
 * 采集的业务数据提供下游进一步转换和加工
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class AbstractOlapDataQueryTask extends IDataAbstractParallelWorkTaskGroup<Long, Callable<Long>, IDataSimpleWorkTaskStatisticStatus> {

    private static final Log logger = LogFactory.getLog(AbstractOlapDataQueryTask.class);

    // True only when the builder is an Iterator that still had an element when setSqlBuilder ran.
    protected boolean multipleSQLQuery;
    protected OlapSQLBuilder sqlBuilder;
    // Null in single-query mode. hasSubTask tests multipleSQLQuery first, so it does not
    // dereference this field in that mode.
    protected Iterator<OlapSQLBuilder> sqlBuilderIterator;
    protected Map<Integer, List<String>> selectDimensionMap;
    // This class never assigns it, yet doTaskJob and cleanup use its name for the lock and the
    // deletes, so it must be set before the task runs.
    protected MainEntityType outputDynEntity;
    protected Map<String, String> fieldMappings;
    protected Map<String, Object> manuallyAddFieldMap;

    // Historical-data cleanup runs only when this is a FAFWorkTaskMeta; any other value means
    // cleanup just closes the builder.
    protected IWorkTaskTransLog<Long> taskMeta;

    protected AbstractOlapDataQueryTask(Serializable taskKey, Serializable entityId, OlapSQLBuilder sqlBuilder, Map<String, String> fieldMappings, Map<String, Object> manuallyAddFieldMap) {
        super(taskKey, entityId);
        // setSqlBuilder does not store the builder, so it is assigned here first. setSqlBuilder
        // then throws KDBizException on null and derives the dimension map and query mode.
        this.sqlBuilder = sqlBuilder;
        this.setSqlBuilder(sqlBuilder);
        this.fieldMappings = fieldMappings;
        this.manuallyAddFieldMap = manuallyAddFieldMap;
    }


    @Override
    protected IDataWorkTaskStatusMgr getWorkTaskStatusMgr() {
        return FAFWorkTaskStatusConsumer.getInstance();
    }


    protected abstract long processOlapQueryReader(OlapSQLBuilder sqlBuilder, SelectCommandInfo selectCommandInfo, OlapDataReader olapDataReader);

    // Applies the counts to a copy of the current status event, marks the sub-task as started, and
    // publishes the copy. Cleanup passes negated delete counts here. An interrupt is rethrown as
    // KDBizException.
    protected void updateTaskStatistics(int fetchDataCnt, int processDataCnt, int skipErrorDataCnt) {
        IDataSimpleWorkTaskStatisticStatus newSts = getWorkTaskStatusEvent().copy();
        newSts.updateTaskStatistics(fetchDataCnt, processDataCnt, skipErrorDataCnt, totalStatisticsPoints);
        newSts.updateSubTaskStartStatus(true);
        try {
            getWorkTaskStatusMgr().updateTaskStatus(newSts);
        } catch (InterruptedException e) {
            throw new KDBizException(e, new ErrorCode("更新取数任务条数失败", e.getMessage()));
        }
    }

    @SuppressWarnings("squid:S3776")
    @Override
    protected Long doTaskJob() {
        // The lock is keyed by entity name, so jobs writing the same output entity exclude each
        // other. If the lock is not obtained within 1000 ms, onException is called and the current
        // taskResult is returned.
        DLock lock = DLockHelper.create(outputDynEntity.getName());
        try {
            if (lock.tryLock(1000L)) {
                try {
                    if (logger.isInfoEnabled()) {
                        logger.info(String.format("Start Do Task Job: multipleSQLQuery=%s, outputDynEntity=%s", multipleSQLQuery, outputDynEntity));
                    }

                    // Publishes zero counts so the status shows the job as started before any row
                    // is read.
                    updateTaskStatistics(0, 0, 0);

                    if (multipleSQLQuery) {
                        // Hands control to the inherited group job, for which hasSubTask,
                        // doGetNextSubTask and processTaskResult are overridden below.
                        taskResult = super.doTaskJob();
                    } else {
                        // In single-query mode this method calls initializeTaskJob itself, then
                        // runs one sub-task over the whole builder at index 0.
                        initializeTaskJob();
                        Callable<Long> mainWorkTask = createOlapQuerySubTask("OLAPInnerSingleQueryTask", sqlBuilder);
                        executeSubTask(0, new ThreeValueTuple<>(mainWorkTask, Boolean.FALSE, Boolean.FALSE));
                    }

                    if (logger.isInfoEnabled()) {
                        logger.info(String.format("Complete Do Task Job on [%sms]: multipleSQLQuery=%s, outputDynEntity=%s, taskResult=%s",
                                getTaskExecutionTime(), multipleSQLQuery, outputDynEntity, taskResult));
                    }

                } finally {
                    lock.unlock();
                }
            } else {
                onException(new KDBizException(new ErrorCode("fi.pa.common.engine.PADataExtractingTask", "BusinessTask TryLock error!")));
            }
        } finally {
            // The lock is closed even if tryLock or the job throws.
            if (lock != null) {
                lock.close();
            }
        }
        return taskResult;
    }

    @Override
    protected Long processTaskResult(int taskIndex, Callable<Long> subTask, Object subTaskResult) {
        // A null sub-task result counts as zero. For example, results 120, null and 30 give 150.
        taskResult += subTaskResult != null ? (Long) subTaskResult : 0L;
        return taskResult;
    }

    @Override
    protected void doTaskFinallyCleanUp(boolean taskCancelled, boolean taskFailed) {
        // Closed on every outcome, before any data cleanup.
        sqlBuilder.close();
        if (taskMeta instanceof FAFWorkTaskMeta) {
            FAFWorkTaskMeta faFWorkTaskMeta = (FAFWorkTaskMeta) taskMeta;
            DataExtractingDTO dataExtractingDTO = faFWorkTaskMeta.getDataExtractingDTO();
            Long analysisModelId = faFWorkTaskMeta.getAnalysisModelId();

            // 取数成功，需要对上一次的历史版本数据进行清除
            if (!taskCancelled && !taskFailed) {
                logger.info("start deleting historical data when successful fetching data");
                // After success, rows whose del value differs from this task key are deleted
                // within the same org and period filters. taskKey must parse as a Long.
                QFilter filter = new QFilter("del", "!=", Long.valueOf(taskKey.toString()));
                filter.and(dataExtractingDTO.getOrgQFilter(dataExtractingDTO.getOrgDimNumber()));
                filter.and(dataExtractingDTO.getPeriodQFilter(dataExtractingDTO.getPeriodDimNumber()));

                // 是否有importbatch字段，有则只删除importbatch为空的数据
                if (outputDynEntity.getProperty("importbatch") != null) {
                    logger.info("have importbatch field, add filter which importbatch is empty");
                    // The comparison is to a single space, so only rows whose importbatch equals a
                    // single space are deleted and rows carrying a batch value remain.
                    filter.and(new QFilter("importbatch", "=", " "));
                } else {
                    logger.info(String.format("%s does not have importbatch field", outputDynEntity.getName()));
                }

                DeleteServiceHelper.delete(outputDynEntity.getName(), new QFilter[]{filter});
            } else {
                logger.info("start deleting historical data when failed fetching data");
                // After failure or cancel, rows tagged with this task key in the same org and
                // period are removed. Fetched and processed counts are then reduced by the number
                // deleted; for example, 500 deleted gives updateTaskStatistics(-500, -500, 0).
                QFilter filter = new QFilter("del", "=", Long.valueOf(taskKey.toString()));
                filter.and(dataExtractingDTO.getOrgQFilter(dataExtractingDTO.getOrgDimNumber()));
                filter.and(dataExtractingDTO.getPeriodQFilter(dataExtractingDTO.getPeriodDimNumber()));

                // 是否有importbatch字段
                if (outputDynEntity.getProperty("importbatch") != null) {
                    logger.info("rollBack data, add filter which importbatch is empty");
                    filter.and(new QFilter("importbatch", "=", " "));
                }

                int deleted = DeleteServiceHelper.delete(outputDynEntity.getName(), filter.toArray());
                updateTaskStatistics(-deleted, -deleted, 0);
                if (exception != null) {
                    String stackTrace = ExceptionUtils.getStackTrace(exception);
                    logger.error("traceId :" + RequestContext.getOrCreate().getTraceId() + "StackTrace :" + stackTrace);
                }
                // Drops any sub-tasks still waiting in the queue.
                waitingTaskQueue.clear();
            }
        }
    }


    /**
     * 创建一个OLAP数据查询子任务，如果sqlBuilder 为null 则子任务直接返回0。
     *
     * @param innerTaskClassName 子任务类型名称
     * @param sqlBuilder 子任务使用的SQL构建器
     * @return 查询子任务
     */
    protected Callable<Long> createOlapQuerySubTask(String innerTaskClassName, OlapSQLBuilder sqlBuilder) {
        // The anonymous task shares the outer subTaskExceptionListener. Its callback passes each
        // command and reader to the outer processOlapQueryReader together with this sub-task's own
        // builder.
        return new IDataAbstractWorkTask<Long>(innerTaskClassName, subTaskExceptionListener) {

            OlapSQLBuilder _subTaskSqlBuilder = sqlBuilder;

            @Override
            protected Long doTaskJob() {
                return _subTaskSqlBuilder == null ? 0L :
                        KdOlapServerHelper.queryDataToReader(_subTaskSqlBuilder, AbstractOlapDataQueryTask.this.outputDynEntity, (selectCommand, reader) -> AbstractOlapDataQueryTask.this.processOlapQueryReader(_subTaskSqlBuilder, selectCommand, reader));
            }
        };
    }


    /**
     * 每次调用都从SQL查询迭代器中获取一个SQL构造器，并创建一个OLAP 数据库查询任务，
     * 给到任务执行器，如果取到的SQL构建器为空，则返回空，不再创建新的任务。
     *
     * @return 三值(查询子任务, FALSE, TRUE)
     */
    @SuppressWarnings("squid:S1166")
    @Override
    public ThreeValueTuple<Callable<Long>, Boolean, Boolean> doGetNextSubTask() {
        // next() is called without checking hasNext(), so callers must check hasSubTask first. A
        // null element ends the supply of sub-tasks.
        OlapSQLBuilder curSqlBuilder = sqlBuilderIterator.next();
        if (curSqlBuilder == null) {
            return null;
        }

        return new ThreeValueTuple<>(createOlapQuerySubTask("OLAPInnerMultiQueryTask", curSqlBuilder), Boolean.FALSE, Boolean.TRUE);
    }

    @Override
    public boolean hasSubTask() {
        // Returns false in single-query mode, when the iterator is exhausted, or once the task is
        // cancelled.
        return multipleSQLQuery && sqlBuilderIterator.hasNext() && !isCancelled();
    }


    public OlapSQLBuilder getSqlBuilder() {
        return sqlBuilder;
    }

    // Declared final because the constructor calls it.
    public final void setSqlBuilder(OlapSQLBuilder sqlBuilder) {

        if (sqlBuilder == null) {
            throw new KDBizException("OLAP数据查询构建器不能为空！");
        }

        this.selectDimensionMap = sqlBuilder.getSelectDimensionMap();
        // The assignment first stores the instanceof result, then replaces it with hasNext(). An
        // Iterator builder with no elements therefore falls back to single-query mode while
        // keeping a non-null iterator.
        if (multipleSQLQuery = sqlBuilder instanceof Iterator) {
            this.sqlBuilderIterator = (Iterator) sqlBuilder;
            multipleSQLQuery = sqlBuilderIterator.hasNext();
        } else {
            this.sqlBuilderIterator = null;
        }
    }

    public void setTaskMeta(IWorkTaskTransLog<Long> taskMeta) {
        this.taskMeta = taskMeta;
    }
}
