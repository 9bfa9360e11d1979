/*
 * Runs the summary calculation of the parent task group under a distributed lock keyed by the
 * iterator's entity number, so that summary tasks on the same entity never run realTask at the
 * same time.
 */
package kd.macc.faf.engine.task.impl;

import java.io.Serializable;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.handle.IFAFDataHandler;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.rdb.RdbSQLAbstractCalculateIterator;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 * 汇总类任务组。
 */
public class FAFSummaryWorkTaskGroup extends FAFCalculateWorkTaskGroup {
    private final static Log logger = LogFactory.getLog(FAFSummaryWorkTaskGroup.class);

    protected FAFSummaryWorkTaskGroup(Serializable taskKey, Serializable version, IExceptionListener exceptionListener, RdbSQLAbstractCalculateIterator calculateIterator, IFAFDataHandler<Long> calculateHandler) {
        super(taskKey, version, exceptionListener, calculateIterator, calculateHandler);
    }

    /**
     * 汇总类任务组
     */
    protected FAFSummaryWorkTaskGroup(Serializable taskKey, Serializable version, RdbSQLAbstractCalculateIterator calculateIterator, IFAFDataHandler<Long> calculateHandler) {
        super(taskKey, version, calculateIterator, calculateHandler);
    }

    /**
     * If tryLock(1000) fails, the task throws IllegalStateException instead of running without the
     * lock; unlock runs only after a successful lock, while close always runs.
     */
    @Override
    protected Long doTaskJob() {
        final DLock dLock = DLockHelper.create(calculateIterator.getEntityNumber());
        try {
            if (dLock.tryLock(1000)) {
                try {
                    realTask();
                } finally {
                    dLock.unlock();
                }
            } else {
                logger.error("汇总任务获取锁超时：" + calculateIterator.getEntityNumber());
                throw new IllegalStateException("汇总任务获取锁超时：" + calculateIterator.getEntityNumber());
            }
        } finally {
            dLock.close();
        }
        return this.taskResult;
    }
}
