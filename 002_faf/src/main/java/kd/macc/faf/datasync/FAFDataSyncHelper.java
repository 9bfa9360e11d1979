/*
 * Runs one analysis-model data sync. It clears the model's earlier data, turns each enabled sync
 * data scheme into AlgoX job sessions and commits them asynchronously. Once every job has reported
 * back, it either releases the distributed lock (after any failure) or marks the task done in the
 * cache and starts the summary step. The pending counter tracks outstanding work, including one
 * extra unit held by syncData while it submits. The count counter and the suspend flag limit OLAP
 * submission to threadMax running jobs, and job callbacks wake the waiting submitter.
 */
package kd.macc.faf.datasync;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.macc.faf.algox.FAFExecuteDB;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.datasync.task.FAFOlapDataProcessTask;
import kd.macc.faf.datasync.task.FAFStandardEntityProcessTask;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFSyncDataSchemeHelper;
import kd.macc.faf.olap.OlapMultipleSplitSQLBuilder;
import kd.macc.faf.olap.OlapSQLBuilder;
import kd.macc.faf.summary.FAFSummaryDataHelper;

public class FAFDataSyncHelper {

    private static final Log logger = LogFactory.getLog(FAFDataSyncHelper.class);
    private Long taskId;
    private DistributeCache cache;
    /**
     * Number of committed jobs that have not yet finished or failed; it is compared with threadMax
     * to decide whether OLAP submission must pause.
     */
    private AtomicInteger count;
    /**
     * Outstanding work: one unit per committed session plus one held by syncData during its loop.
     * Whoever brings it to zero runs completeSync.
     */
    private AtomicInteger pending;
    /**
     * Set by any failed job and never cleared. Once it is true, completeSync only unlocks instead
     * of summarizing.
     */
    private AtomicBoolean failed;
    /**
     * Lock taken by the caller before the sync starts; it is released in completeSync on failure,
     * or passed to the summary helper.
     */
    protected DLock dLock;
    /**
     * True while count has reached threadMax. The OLAP submission loop waits on this object until
     * a callback clears it.
     */
    protected AtomicBoolean suspendGetNextTask;
    protected final int threadMax = 6;

    public FAFDataSyncHelper(Long taskId, DistributeCache cache, DLock dLock) {
        this.taskId = taskId;
        this.cache = cache;
        count = new AtomicInteger(0);
        pending = new AtomicInteger(0);
        failed = new AtomicBoolean(false);
        this.dLock = dLock;
        suspendGetNextTask = new AtomicBoolean(false);
    }

    /**
     * Returns false when the model is not a new version or no scheme reached job creation. In that
     * case completeSync is not called here and the lock stays with the caller.
     */
    public boolean syncData(DynamicObject model, DataExtractingDTO dataExtDTO) {
        boolean executeJob = false;
        if (!FAFAnalysisModelHelper.isModelNewVersion(model.getLong("id"))) {
            logger.info("this analysisModel not Update");
            return executeJob;
        }
        // Only enabled schemes of this model are processed; an empty result skips the loop, so the
        // method returns false.
        QFilter qFilter = new QFilter("analysismodel", "=", model.getLong("id"));
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection dataSchemeDynColl = QueryServiceHelper.query("pa_syncdataschema", "id", new QFilter[] {qFilter});

        // This DTO has no scheme and is used only for the deletion that follows.
        FAFDataSyncDTO dto = new FAFDataSyncDTO(model, null, dataExtDTO.getOrgIds(), dataExtDTO.getPeriodIds(), dataExtDTO.getTimeType(),
                dataExtDTO.getStartDate(), dataExtDTO.getEndDate());
        // 模型数据删除
        deleteModelData(dto);
        // 遍历执行数据方案
        this.pending.addAndGet(1);
        // The pending unit added just above keeps early-finishing jobs from bringing pending to
        // zero and running completeSync before every scheme is submitted; it is removed after the
        // loop.
        for (DynamicObject schemeObj : dataSchemeDynColl) {
            JobSession session = null;
            // Loads the full scheme by id, because the query above fetched only ids.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("pa_syncdataschema",
                    new QFilter[] {new QFilter("id", "=", Long.valueOf(schemeObj.getLong("id")))});
            dto = new FAFDataSyncDTO(model, scheme, dataExtDTO.getOrgIds(), dataExtDTO.getPeriodIds(), dataExtDTO.getTimeType(),
                    dataExtDTO.getStartDate(), dataExtDTO.getEndDate());
            DataSourceTypeEnum entityType = dto.getEntityType();

            // Standard entity sources give one session per scheme. BCM and EPM sources are split
            // into several SQL batches, each committed as its own session. Other source types
            // submit nothing.
            if ((DataSourceTypeEnum.TEMPPORARY == entityType) || (DataSourceTypeEnum.VOUCHER == entityType)
                    || (DataSourceTypeEnum.GLBALANCE == entityType) || (DataSourceTypeEnum.BIZVOUCHER == entityType)) {
                session = FAFStandardEntityProcessTask.createSession(entityType, dto);
                executeJob = true;
                commitJobSession(session, model, dataExtDTO, dto);
            } else if ((DataSourceTypeEnum.BCM == entityType) || (DataSourceTypeEnum.EPM == entityType)) {
                OlapDataExtractingDTO extractingDTO =
                        FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(scheme.getLong("id"), dto.getOrgIdSet(), dto.getPeriodIdSet());
                // A null extracting DTO means this scheme submits no OLAP batches.
                if (null != extractingDTO) {
                    extractingDTO.buildExtractingValues();
                    FAFOlapDataProcessTask olapDataProcessTask = FAFOlapDataProcessTask.getInstance();
                    OlapMultipleSplitSQLBuilder multipleSplitSQLBuilder =
                            FAFOlapDataProcessTask.getInstance().validateDimMembersAndGetSQlBuilder(extractingDTO);
                    Map<String, Map<String, Long>> entityNumberTransIdMap =
                            olapDataProcessTask.getEntityNumberTransIdMap(extractingDTO, multipleSplitSQLBuilder);

                    while (multipleSplitSQLBuilder.hasNext()) {
                        // Blocks before each batch while threadMax jobs are running; the flag is
                        // rechecked under the monitor before waiting and again after every
                        // wake-up. Example: with 6 jobs running, the 7th batch waits until a
                        // callback lowers count to 5.
                        while (this.suspendGetNextTask.get()) {
                            synchronized (this.suspendGetNextTask) {
                                try {
                                    if (this.suspendGetNextTask.get()) {
                                        this.suspendGetNextTask.wait();
                                    }
                                } catch (InterruptedException e) {
                                    // An interrupt aborts the rest of the sync with an unchecked
                                    // exception; sessions already committed keep running.
                                    logger.warn("Interrupted!", e);
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                        OlapSQLBuilder sqlBuilder = multipleSplitSQLBuilder.next();
                        session = FAFOlapDataProcessTask.getInstance().execute(extractingDTO, model.getLong("id"), sqlBuilder,
                                entityNumberTransIdMap);
                        executeJob = true;
                        commitJobSession(session, model, dataExtDTO, dto);
                    }
                }
            }
        }
        // Drops the loop's own pending unit. If every job has already called back, completion runs
        // here; otherwise the last callback runs it.
        if ((this.pending.addAndGet(-1) == 0) && executeJob) {
            completeSync(model, dataExtDTO);
        }
        return executeJob;
    }

    /**
     * Runs once pending reaches zero. After a failure it only unlocks. Otherwise, when a cache
     * exists, it marks the task done and passes the lock to the summary step. With no cache and no
     * failure it does nothing.
     */
    private void completeSync(DynamicObject model, DataExtractingDTO dataExtDTO) {
        if (this.failed.get()) {
            this.dLock.unlock();
        } else if (this.cache != null) {
            this.cache.put("FAF|" + this.taskId, "true");
            FAFSummaryDataHelper summaryDataHelper = new FAFSummaryDataHelper(this.taskId.toString());
            summaryDataHelper.summary(model, dataExtDTO, this.dLock);
        }
    }

    /**
     * Both counters are raised before the commit so a fast callback cannot bring them below zero.
     * A null session adds no work.
     */
    public void commitJobSession(JobSession session, DynamicObject model, DataExtractingDTO dataExtDTO, FAFDataSyncDTO dto) {
        if (session != null) {
            this.count.addAndGet(1);
            this.pending.addAndGet(1);
            changeGetNextTaskSuspendStatus(threadMax);
            // Each job gets a two-hour limit. The callbacks run apart from the submitting thread,
            // hence the atomic counters and flags.
            session.asyncCommit(2L, TimeUnit.HOURS, new AlgoXCallBack() {

                public void onFinished() {
                    FAFDataSyncHelper.this.count.addAndGet(-1);
                    FAFDataSyncHelper.this.changeGetNextTaskSuspendStatus(threadMax);
                    if (FAFDataSyncHelper.this.pending.addAndGet(-1) == 0) {
                        FAFDataSyncHelper.this.completeSync(model, dataExtDTO);
                    }
                }

                public void onFailed(Exception e) {
                    FAFDataSyncHelper.this.failed.set(true);
                    FAFDataSyncHelper.this.count.addAndGet(-1);
                    FAFDataSyncHelper.this.changeGetNextTaskSuspendStatus(threadMax);
                    FAFDataSyncHelper.logger.error("pa.algox.dataSync.onFailed", ExceptionUtils.getExceptionStackTraceMessage(e));
                    String errorString = e.getMessage();
                    // Uses the message two causes deep when one exists, otherwise the exception's
                    // own message.
                    if ((e.getCause() != null) && (e.getCause().getCause() != null)) {
                        errorString = e.getCause().getCause().getMessage();
                    }
                    FAFDataSyncHelper.this.cache.put("FAF|" + FAFDataSyncHelper.this.taskId, "error:" + errorString);
                    // Runs this scheme's rollback statements so data written by the failed job is
                    // removed.
                    FAFDataSyncHelper.this.deleteModelData(dto);
                    if (FAFDataSyncHelper.this.pending.addAndGet(-1) == 0) {
                        FAFDataSyncHelper.this.completeSync(model, dataExtDTO);
                    }
                }
            });
        }
    }

    /**
     * Suspends when the running count is at least threadMax: count 6 suspends, count 5 resumes.
     */
    protected void changeGetNextTaskSuspendStatus(int threadMax) {
        changeGetNextTaskSuspendStatus(this.count.get() >= threadMax);
    }

    /**
     * Acts only on a change of state. Clearing the flag wakes every waiter; setting it needs no
     * notification.
     */
    protected void changeGetNextTaskSuspendStatus(boolean suspend) {
        if (suspend != this.suspendGetNextTask.get()) {
            this.suspendGetNextTask.set(suspend);
            if (!suspend) {
                synchronized (this.suspendGetNextTask) {
                    this.suspendGetNextTask.notifyAll();
                }
            }
        }
    }

    /**
     * Executes the DTO's two rollback statements, each only when present.
     */
    public void deleteModelData(FAFDataSyncDTO dto) {
        FAFExecuteDB executeDB = dto.getRollbackExcuteDBs();
        FAFExecuteDB collectExecuteDBs = dto.getRollbackCollectExecuteDBs();
        if (executeDB != null) {
            DB.execute(executeDB.getDbRoute(), executeDB.getSql(), executeDB.getParams());
        }
        if (collectExecuteDBs != null) {
            DB.execute(collectExecuteDBs.getDbRoute(), collectExecuteDBs.getSql(), collectExecuteDBs.getParams());
        }

    }
}
