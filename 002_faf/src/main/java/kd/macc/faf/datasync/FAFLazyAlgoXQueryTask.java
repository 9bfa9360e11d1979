/*
 * Runs a data sync for one analysis model as a background task. It takes a distributed lock named
 * after the model's detail entity, hands the lock to FAFDataSyncHelper and writes the outcome to
 * the cache under the sync task id. When jobs were committed, the helper keeps the lock. This task
 * releases it only when nothing was submitted or an exception escaped.
 */
package kd.macc.faf.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.util.AnalysisModelUtil;

public class FAFLazyAlgoXQueryTask implements Runnable {

    private static final Log logger = LogFactory.getLog(FAFLazyAlgoXQueryTask.class);

    private final Long syncTaskId;
    private final DistributeCache cache;
    private final DynamicObject analysisModel;
    private final DataExtractingDTO dataExtractingDTO;

    public FAFLazyAlgoXQueryTask(Long syncTaskId, DistributeCache cache, DynamicObject analysisModel,
                                 DataExtractingDTO dataExtractingDTO) {
        this.syncTaskId = syncTaskId;
        this.cache = cache;
        this.analysisModel = analysisModel;
        this.dataExtractingDTO = dataExtractingDTO;
    }

    @Override
    public void run() {
        // The lock name is built from the model's table number, so syncs of the same model exclude
        // each other.
        DLock dLock = DLockHelper.create(AnalysisModelUtil.buildDetailEntityNumber(analysisModel.getString("tablenumber")));
        // If the lock cannot be taken within the 1000 timeout, an error is cached and a business
        // exception is thrown.
        if (dLock.tryLock(1000L)) {
            try {
                FAFDataSyncHelper syncHelper = new FAFDataSyncHelper(this.syncTaskId, this.cache, dLock);
                boolean executeJob = syncHelper.syncData(analysisModel, dataExtractingDTO);
                // With no job committed, completeSync never runs, so this thread releases the lock
                // and caches a success message saying no data met the conditions.
                if (!executeJob) {
                    dLock.unlock();
                    FAFDataSyncUtil.updateCacheSuccessMessage(
                            this.cache, this.syncTaskId, ResManager.loadKDString("没有满足条件的数据。", "FAFLazyAlgoXQueryTask_1", "macc-faf-business"));
                }
            } catch (Exception e) {
                // Any exception from the sync releases the lock here and stores its message as the
                // task's error.
                dLock.unlock();
                logger.error("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask", e);
                FAFDataSyncUtil.updateCacheErrorMessage(this.cache, this.syncTaskId, e.getMessage());
            }
        } else {
            FAFDataSyncUtil.updateCacheErrorMessage(
                    this.cache, this.syncTaskId, ResManager.loadKDString("获取分析模型的分布式锁失败。", "FAFLazyAlgoXQueryTask_0", "macc-faf-business"));
            throw new KDBizException(new ErrorCode("kd.fi.pa.datasync.FAFLazyAlgoXQueryTask", "FAFLazyAlgoXQueryTask TryLock error!"));
        }
    }
}
