/*
 * Wraps a real data-sync work task so its run is surrounded by bookkeeping. doTaskJob delegates to
 * the wrapped task, and the base class reports stage changes through updateTaskStageCode. Stage 1
 * creates a sync log record and stage 2 marks it processing. Stages -9, 9 and 10 derive terminate,
 * failure or success from the wrapped task's group condition, then update the log, the
 * pa_taskpreview row and, optionally, the cached status event. The log record is kept in a field
 * that later stages need, so stage 1 must come first or updateTaskTransLog throws. Lock helpers
 * build a key from a fixed prefix and the meta's lock key.
 */
package kd.macc.faf.engine.task.impl;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.model.IWorkTaskTransLog;
import kd.macc.faf.engine.task.FAFAbstractWorkTask;
import kd.macc.faf.engine.task.IDataAbstractWorkTask;
import kd.macc.faf.enums.FAFStatusEnum;
import kd.macc.faf.event.IWorkTaskStatusEvent;
import kd.macc.faf.helper.FAFSyncTaskLogHelper;
import kd.macc.faf.util.IDataDateUtil;
import kd.macc.faf.util.IDataJsonUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * PA数据同步任务的包装执行器
 *   由本类负责任务的装饰
 *   如：
 *      任务加锁
 *      任务状态的更新
 *      任务日志记录
 *
 *  包装实际的任务执行体，并对相关信息进行记录
 */
public class FAFDataSyncWorkTaskWrapper < T > extends FAFAbstractWorkTask< T >{

    private static final Log logger = LogFactory.getLog(FAFDataSyncWorkTaskWrapper.class);

    // 实际的任务体，用于真正执行业务逻辑
    protected IDataAbstractWorkTask<T> actualTaskJob;

    //任务相关的元数据
    protected IWorkTaskTransLog<Long> taskMeta;

    //是否需要分布式锁
    protected boolean needRequestDLock;
    //任务日志
    private DynamicObject taskTransLogDync;

    /**
     * When false, the end stages update only the log and the task row, and leave the cached status
     * event untouched.
     */
    protected boolean needUpdateTaskStatusEvent;
    public FAFDataSyncWorkTaskWrapper(IDataAbstractWorkTask<T> actualTaskJob,
                                      IWorkTaskTransLog<Long> taskMeta) {
        // The two-argument form always updates the status event at the end.
        this(actualTaskJob,taskMeta, true);
    }

    public FAFDataSyncWorkTaskWrapper(IDataAbstractWorkTask<T> actualTaskJob,
                                      IWorkTaskTransLog<Long> taskMeta,
                                      boolean needUpdateTaskStatusEvent) {
        // The base task key comes from the wrapped task; the end stages use it to find the cached
        // status event.
        super(actualTaskJob.getTaskKey());
        this.actualTaskJob = actualTaskJob;
        this.taskMeta = taskMeta;
        //缓存执行前是否需要申请分布式锁
        needRequestDLock = taskMeta.isNeedRequestLock();
        this.needUpdateTaskStatusEvent = needUpdateTaskStatusEvent;
    }

    @Override
    public String toString() {
        return "FSADataSyncWorkTaskWrapper [actualTaskJob=" + actualTaskJob
                + ", taskMeta=" + taskMeta + ", needRequestDLock="
                + needRequestDLock + "]";
    }

    @Override
    protected void updateTaskStageCode(int newStageCode) {
        super.updateTaskStageCode(newStageCode);
        // Only FAFWorkTaskMeta supplies a task id. Any other meta gives 0, which makes
        // updateTaskTransLog and saveIWorkTaskStatusEvent skip the pa_taskpreview row.
        Long taskId = taskMeta instanceof FAFWorkTaskMeta ? ((FAFWorkTaskMeta)taskMeta).getTaskId() : 0L;
        // 取实际任务的执行结果
        taskGroupCondition = actualTaskJob.getTaskGroupCondition();
        // Without a group condition every stage is ignored, including stage 1, so no log record is
        // ever created.
        if(taskGroupCondition == null) {
            return;
        }
        FAFStatusEnum taskStatus;
        switch(newStageCode) {
            // -9:完成异常 9: 正常完成  10: 已被中止
            case -9:
            case 9:
            case 10:
                if(actualTaskJob.getException() != null && logger.isInfoEnabled()) {
                    logger.info("执行任务异常PADataSyncWorkTaskWrapper：%s"+ ExceptionUtils.getStackTrace(actualTaskJob.getException()));
                }
                String logMessage = null;
                String errorMsg = null;
                // Cancellation is checked before errors, so a cancelled run that also failed is
                // recorded as TERMINATE.
                if(taskGroupCondition.isCancelMode()) {
                    logMessage = ResManager.loadKDString("任务已被手动终止。","FAFDataSyncWorkTaskWrapper_0", "macc-faf-common");
                    taskStatus = FAFStatusEnum.TERMINATE;
                } else if(taskGroupCondition.isWithError()) {
                    // On failure the stored text has the form
                    // "traceId:<id>,detailMessage:<message>StackTrace: <trace>". It is built only
                    // when an exception exists, so a failure without one stores a null message.
                    // Success and termination also store null in the log.
                    StringBuilder errorMessage= new StringBuilder("traceId:").append(RequestContext.getOrCreate().getTraceId()).append(",detailMessage:");
                    if(actualTaskJob.getException() != null) {
                        if(StringUtils.isNotEmpty(actualTaskJob.getException().getMessage())) {
                            logMessage = actualTaskJob.getException().getMessage();
                            errorMessage.append(logMessage);
                        }
                        errorMessage.append("StackTrace: ").append(ExceptionUtils.getStackTrace(actualTaskJob.getException()));
                        errorMsg = errorMessage.toString();
                    }
                    taskStatus = FAFStatusEnum.FAILURE;
                } else {
                    taskStatus = FAFStatusEnum.SUCCESS;
                    logMessage = ResManager.loadKDString("任务成功执行。","FAFDataSyncWorkTaskWrapper_1", "macc-faf-common");
                }
                // 更新任务日志
                updateTaskTransLog((Long) taskTransLogDync.get("id"), taskId, taskStatus, errorMsg);
                // 更新taskStatusEvent
                if (needUpdateTaskStatusEvent) {
                    IWorkTaskStatusEvent workTaskStatusEvent = getWorkTaskStatusMgr().getCachedWorkTaskStatusEvent(
                            taskKey);

                    if(workTaskStatusEvent != null) {
                        // 更新前设置不需要merge状态
                        workTaskStatusEvent.setNeedMergeStatus(false);
                    }
                    updateWorkTaskStatusEvent(workTaskStatusEvent, logMessage,taskGroupCondition.isWithError(),taskGroupCondition.isCancelMode());
                    try {
                        // The event is first written as JSON to the task row and then handed to
                        // the status manager. An interruption during either step is rethrown as a
                        // business exception.
                        saveIWorkTaskStatusEvent(taskId, workTaskStatusEvent);
                        getWorkTaskStatusMgr().updateTaskStatus(workTaskStatusEvent);
                    } catch (InterruptedException e) {
                        throw new KDBizException(e, new ErrorCode("",String.format(ResManager.loadKDString("%s更新工作任务的状态信息时出现异常",
                                "FAFDataSyncWorkTaskWrapper_2", "macc-faf-common"), e.getMessage())));
                    }
                }
                break;
            case 1:
                // Stage 1 creates the log record that stage 2 and the end stages update.
                taskTransLogDync = addTaskTransLog(taskMeta);
                break;
            case 2:
                if(logger.isInfoEnabled()) {
                    logger.info(String.format("PADataSyncWorkTaskWrapper-taskId: %s", taskId));
                }
                // Stage 2 marks both the log and a positive task id as processing.
                updateTaskTransLog((Long) taskTransLogDync.get("id"),taskId,FAFStatusEnum.PROCESSING,null);
                break;
            default:
                break;
        }

    }
    /**
     * 更新任务状态事件的执行结果
     */
    protected void updateWorkTaskStatusEvent(IWorkTaskStatusEvent workTaskStatusEvent,
                                                String message,
                                                boolean isError,
                                                boolean interrupt) {
        // Interruption wins over error; only the success path marks the task end status as true. A
        // null event is ignored.
        if(workTaskStatusEvent != null) {
            if(interrupt) {
                workTaskStatusEvent.interruptUpdateStatus(message);
            } else if(isError) {
                workTaskStatusEvent.errorUpdateStatus(message);
            }else{
                workTaskStatusEvent.updateStatusMessage(message);
                workTaskStatusEvent.updateTaskEndStatus(true);
            }
        }
    }

    @Override
    protected T doTaskJob() {
        return actualTaskJob.call();
    }



    /**
     *  分布式任务锁名称前缀
     */
    protected String getDLockKeyPrefix() {
        // The prefix is joined to the lock key with no separator, so lock key "123" gives
        // "fi/pa123".
        return "fi/pa";
    }
    /**
     * 构建锁名称
     */
    protected String buildDLockKey(IWorkTaskTransLog<Long> taskMeta) {
        StringBuilder buf = new StringBuilder();
        buf.append(getDLockKeyPrefix());
        buf.append(taskMeta.getLockKey());
        return buf.toString();
    }
    /**
     * 请求任务锁
     * @param taskMeta
     *   任务执行日志的元数据
     * @return DLock
     *   返回锁对象。为null时表示没有获得锁
     */
    protected DLock requestTransLogLock(IWorkTaskTransLog<Long> taskMeta) {
        // When no lock is needed this returns the same null as a failed attempt, so callers cannot
        // tell the two apart.
        if (!needRequestDLock) {
            return null;
        }
        String dlockKeyBuf = buildDLockKey(taskMeta);
        DLock dlock = null;
        boolean lockSuccess = false;
        try {
            dlock = DLock.createReentrant(dlockKeyBuf);

            lockSuccess = dlock.tryLock();
        } catch (Exception ex) {
            // A creation or tryLock exception goes to onException, and lockSuccess stays false so
            // the method returns null.
            onException(ex);
        } finally {
            if (logger.isInfoEnabled()) {
                logger.info(String.format("requestTransLogLock Get Lock Result=%s, LockInfo=%s, FSAWorkTaskMeta=%s",
                        lockSuccess, dlock, taskMeta));
            }
            if(dlock != null && !lockSuccess) {
                // 如果没有拿到锁，先关闭已经获得的锁,避免无效锁
                dlock.close();
            }
        }
        return lockSuccess ? dlock : null;
    }

    /**
     * 释放锁
     */
    protected void releaseLock(DLock dlock) {
        // A null lock is a no-op, so a null result from requestTransLogLock can be passed straight
        // in. Close failures are logged and not rethrown.
        if(dlock == null) {
            return;
        }
        try {
            dlock.close();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 添加任务执行事务日志
     * @return
     *   返回创建的任务日志动态对象
     */
    protected DynamicObject addTaskTransLog(IWorkTaskTransLog<Long> taskMeta) {
        return FAFSyncTaskLogHelper.createSyncLog(taskMeta);
    }

    /**
     * 更新任务事务日志的执行结果
     * @param taskTransLogId
     *  任务事务日志的ID
     * @param taskId
     *  任务ID, 用于更新实体式的任务
     * @param stepExecuteStatus  任务步骤的执行状态
     * @param message
     *  任务执行的提示消息
     * @return DynamicObject
     *   返回最后更新得到的动态对象
     */
    protected DynamicObject updateTaskTransLog(Long taskTransLogId,
                                               Long taskId,
                                               FAFStatusEnum stepExecuteStatus,
                                               String message
                                               ) {
        // The guard and the update use the field set at stage 1; taskTransLogId appears only in
        // the error text.
        if(taskTransLogDync == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到对应的任务事务日志记录：taskTransLogId=%s", "FAFDataSyncWorkTaskWrapper_3", "macc-faf-common"), taskTransLogId));
        }
        // Each call overwrites the status and message and records the current trace id, so the log
        // keeps only the latest stage.
        taskTransLogDync.set("status", String.valueOf(stepExecuteStatus.getCode()));
        taskTransLogDync.set("msg_tag", message);
        taskTransLogDync.set("instance", RequestContext.getOrCreate().getTraceId());
        //更新任务的操作令牌
        taskTransLogDync.set("taskoperatetoken", System.currentTimeMillis());
        taskTransLogDync.set("updatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {taskTransLogDync});
        // The task row is touched only for a positive task id; 0 from non-FAFWorkTaskMeta metas
        // skips it.
        if(taskId > 0) {
            updateTaskStatus(taskId, stepExecuteStatus.getCodeString());
        }
        return taskTransLogDync;
    }

    private void saveIWorkTaskStatusEvent(Long taskId,IWorkTaskStatusEvent workTaskStatusEvent){
         // Writes the event's JSON to staticstatus_info_tag through a partial update. It does
         // nothing when the task id is not positive or no pa_taskpreview row exists.
         if(taskId > 0) {
             DynamicObject dynObj = QueryServiceHelper.queryOne("pa_taskpreview", "id", new QFilter[] {new QFilter("id", "=", taskId)});
             if(dynObj != null){
                 DynamicObject taskDbj = new DynamicObject(EntityMetadataCache.getDataEntityType("pa_taskpreview"));
                 taskDbj.set("id",dynObj.get("id"));
                 taskDbj.set("staticstatus_info_tag", IDataJsonUtil.toJSONString(workTaskStatusEvent));
                 SaveServiceHelper.update(taskDbj);
             }
         }
    }

    private void updateTaskStatus(Long taskId,String status) {
        if(logger.isInfoEnabled()) {
            logger.info(String.format("同步任务Id: %s", taskId));
        }
        // Reads the current status so that an unchanged status causes no write, not even to
        // updatetime.
        DynamicObject taskDbj = QueryServiceHelper.queryOne("pa_taskpreview", "id, status", new QFilter[] {new QFilter("id", "=", taskId)});
        if(taskDbj != null) {
            DynamicObject dynObj = new DynamicObject(EntityMetadataCache.getDataEntityType("pa_taskpreview"));
            dynObj.set("id",taskDbj.get("id"));
            String originStatus = taskDbj.getString("status");
            //状态不相等更新状态
            if(!status.equals(originStatus)) {
                dynObj.set("status", status);
                dynObj.set("updatetime",new Date());
                //成功失败才更新任务执行时间
                if (FAFStatusEnum.FAILURE.getCodeString().equals(status) || FAFStatusEnum.SUCCESS.getCodeString().equals(status)) {
                    QFilter idFilter = new QFilter("datasynctask", "=", taskId);
                    // Execution time runs from the earliest createtime to the latest updatetime
                    // among this task's pa_tasklog rows. It is set only when both queries return
                    // rows.
                    DynamicObjectCollection beginTimeCols = QueryServiceHelper.query("pa_tasklog", "createtime", idFilter.toArray(), "createtime");
                    DynamicObjectCollection endTimeCol = QueryServiceHelper.query("pa_tasklog", "updatetime", idFilter.toArray(), "updatetime desc");
                    if (!CollectionUtils.isEmpty(beginTimeCols) && !CollectionUtils.isEmpty(endTimeCol)) {
                        Date beginCreateTime = beginTimeCols.get(0).getDate("createtime");
                        Date endUpdateTime = endTimeCol.get(0).getDate("updatetime");
                        String executionTime = IDataDateUtil.getTimeDiff(endUpdateTime,beginCreateTime);
                        dynObj.set("executiontime", executionTime);
                    }
                }
                // A new object carrying only the id and the changed columns is used, so other
                // columns of the task row are left as they are.
                SaveServiceHelper.update(dynObj);
            }
        }
    }

    public IDataAbstractWorkTask<T> getActualTaskJob() {
        return actualTaskJob;
    }

    public void setActualTaskJob(IDataAbstractWorkTask<T> actualTaskJob) {
        // Replacing the wrapped task does not change the task key taken from the first task in the
        // constructor.
        this.actualTaskJob = actualTaskJob;
    }


    public boolean isNeedRequestDLock() {
        return needRequestDLock;
    }

    public void setNeedRequestDLock(boolean needRequestDLock) {
        // This overrides the value that the constructor cached from the task meta;
        // requestTransLogLock reads the field on each call.
        this.needRequestDLock = needRequestDLock;
    }
}
