/*
 * Runs an entity-to-entity data extraction while holding a distributed lock named after the output
 * entity, and splits the work into sub-tasks chosen by the source entity number. doTaskJob takes
 * the lock and hands off to the parent's lock-free job body. doGetNextSubTask builds one sync task
 * for the next query-filter slice of the split iterator. It gives that task this task's meta,
 * lookup service, mappings, defaults and conditions, then wraps it. Every sub-task shares this
 * task's exception listener.
 */
package kd.macc.faf.engine.task.impl;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.model.impl.ThreeValueTuple;
import kd.macc.faf.rdb.RdbSQLSplitTaskIterator;
import kd.macc.faf.stream.pipe.IExceptionListener;
import kd.macc.faf.util.CalculateCondition;

/**
 * @description 从一个实体同步到另外一个实体数据，内部采用简单实体同步任务进行处理
 */
public class FAFDataExtractingTask extends FAFSimpleDataSyncTask {

    private static final Log logger = LogFactory.getLog(FAFDataExtractingTask.class);

    /**
     * Passes every argument unchanged to the simple sync task and adds no state of its own.
     */
    protected FAFDataExtractingTask(Serializable taskKey, Serializable version, IExceptionListener exceptionListener, MainEntityType outputDynEntity, RdbSQLSplitTaskIterator splitTaskIterator, Map<String, String> fieldMappings, Map<String, Object> defaultValueMap, int totalStatisticsPoints, Long analysisModelId, Map<String, CalculateCondition> conditionMap) {
        super(taskKey, version, exceptionListener, outputDynEntity, splitTaskIterator, fieldMappings, defaultValueMap, totalStatisticsPoints, analysisModelId, conditionMap);

    }

    /**
     * 锁住
     **/
    @Override
    protected Long doTaskJob() {

        //tryLock
        try (DLock lock = DLockHelper.create(outputDynEntity.getName())) {
            // Waits up to 1000 for the lock on the output entity's name, so two tasks writing the
            // same output entity cannot run this body at the same time.
            if (lock.tryLock(1000)) {
                try {
                    // The lock is already held here, so the parent's lock-free body runs; the
                    // finally block releases the lock even when that body throws.
                    return super.doTaskJobNoLock();
                } finally {
                    lock.unlock();
                }
            } else {
                // 无法获取任务锁
                logger.info("BusinessTask TryLock error!");
                // A failed lock is reported through onException instead of being thrown, and
                // control falls through to return taskResult as it stands.
                onException(new KDBizException(new ErrorCode("fi.pa.common.engine.PADataExtractingTask", "BusinessTask TryLock error!")));
            }
        }
        // Only reached when the lock was not acquired, because the success path returns from
        // inside the try.
        return taskResult;
    }


    @Override
    public ThreeValueTuple<Callable<Long>, Boolean, Boolean> doGetNextSubTask() {
        // Each call moves the split iterator on to its next filter slice, so each sub-task covers
        // a different part of the source rows.
        RdbSQLSplitTaskIterator nextQFilterIterator = splitTaskIterator.createNextQFilterIterator();

        // The entity number comes from this task's own iterator, not the new slice.
        String entityNumber = splitTaskIterator.getEntityNumber();
        //根据实体使用不同的子任务类获取实例， 后面新增的实体子任务也要在这里添加
        ThreeValueTuple<Callable<Long>, Boolean, Boolean> result = null;
        // For example, "gl_voucher" gets a FAFGLVoucherDataSyncTask, and any number not listed
        // gets a plain FAFSimpleDataSyncTask. All three branches turn reference updating off and
        // wrap the task with false and the flags TRUE, FALSE.
        switch (entityNumber) {
            case "ai_bizvoucher":
                FAFAiBizVoucherDataSyncTask aiBizVoucherDataSyncTask = new FAFAiBizVoucherDataSyncTask(taskKey, version, this.exceptionListener, outputDynEntity, nextQFilterIterator, fieldMappings, defaultValueMap, totalStatisticsPoints, analysisModelId, conditionMap);
                aiBizVoucherDataSyncTask.setTaskMeta(taskMeta);
                aiBizVoucherDataSyncTask.setUpdateReference(false);
                aiBizVoucherDataSyncTask.setRelationShipWritePosLookupService(this.getRelationShipWritePosLookupService());
                result = new ThreeValueTuple<>(new FAFDataSyncWorkTaskWrapper(aiBizVoucherDataSyncTask, this.taskMeta, false), Boolean.TRUE, Boolean.FALSE);
                break;
            case "gl_voucher":
                FAFGLVoucherDataSyncTask glVoucherDataSyncTask = new FAFGLVoucherDataSyncTask(taskKey, version, this.exceptionListener, outputDynEntity, nextQFilterIterator, fieldMappings, defaultValueMap, totalStatisticsPoints, analysisModelId, conditionMap);
                glVoucherDataSyncTask.setTaskMeta(taskMeta);
                glVoucherDataSyncTask.setUpdateReference(false);
                glVoucherDataSyncTask.setRelationShipWritePosLookupService(this.getRelationShipWritePosLookupService());
                result = new ThreeValueTuple<>(new FAFDataSyncWorkTaskWrapper(glVoucherDataSyncTask, this.getTaskMeta(), false), Boolean.TRUE, Boolean.FALSE);
                break;
            default:
                FAFSimpleDataSyncTask simpleDataSyncTask = new FAFSimpleDataSyncTask(taskKey, version, this.exceptionListener, outputDynEntity, nextQFilterIterator, fieldMappings, defaultValueMap, totalStatisticsPoints, analysisModelId, conditionMap);
                simpleDataSyncTask.setTaskMeta(taskMeta);
                simpleDataSyncTask.setUpdateReference(false);
                simpleDataSyncTask.setRelationShipWritePosLookupService(this.getRelationShipWritePosLookupService());
                result = new ThreeValueTuple<>(new FAFDataSyncWorkTaskWrapper(simpleDataSyncTask, this.taskMeta, false), Boolean.TRUE, Boolean.FALSE);
                break;
        }
        return result;
    }

    /**
     * Left empty, so nothing is cleaned up when this task ends, whether it was cancelled or
     * failed.
     */
    @Override
    protected void doTaskFinallyCleanUp(boolean isCancelled, boolean withError) {

    }
}
