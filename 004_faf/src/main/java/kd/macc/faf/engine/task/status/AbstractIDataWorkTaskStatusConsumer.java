/*
 * Keeps task status events and cancel flags in a distributed cache. The constructor attaches the
 * instance to its own async pipe, so updateTaskStatus only enqueues an event and accept later
 * stores it. Statuses are saved as JSON under "<module>|<taskId>" and cancel flags under
 * "<module>||<taskId>", both with the timeout from getCacheTimeOut. When an event asks to merge,
 * it is combined with the cached copy before it overwrites that copy.
 */
package kd.macc.faf.engine.task.status;

import com.alibaba.fastjson.JSONArray;

import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.event.IWorkTaskStatusEvent;
import kd.macc.faf.stream.IAsyncStreamDataBlock;
import kd.macc.faf.stream.pipe.AsyncStreamPipe;
import kd.macc.faf.util.IDataBeanUtil;
import kd.macc.faf.util.IDataJsonUtil;
import kd.macc.faf.util.IDataValueUtil;

/**
 * 任务状态监控控制器，监控任务的执行状态
 **/
public abstract class AbstractIDataWorkTaskStatusConsumer
        implements Consumer<IAsyncStreamDataBlock<IWorkTaskStatusEvent>>, IDataWorkTaskStatusMgr {

    private static final Log logger = LogFactory.getLog(AbstractIDataWorkTaskStatusConsumer.class);

    protected AsyncStreamPipe<IWorkTaskStatusEvent> processPipe = new AsyncStreamPipe<>();

    /**
     * Default timeout passed to each cache put, overridable through getCacheTimeOut.
     */
    private static final int cacheTimeOut = 1800;

    //获取缓存类型
    protected abstract IDataCacheModule getCacheModel();

    //获取缓存有效期
    protected int getCacheTimeOut() {
        return cacheTimeOut;
    }

    protected DistributeCache cache;

    /**
     * Creates the cache lazily, on first use, for the module the subclass returns.
     */
    public DistributeCache getDistributeCache() {
        if (cache == null) {
            cache = DistributeCache.getCache(getCacheModel());
        }
        return cache;
    }

    protected AbstractIDataWorkTaskStatusConsumer() {
        this.processPipe.attach(this);
        logger.info(String.format("IDataWorkTaskStatusConsumer Started! [%s]", this.getClass().getName()));
    }

    public void updateTaskStatus(IWorkTaskStatusEvent taskStatus) throws InterruptedException {
        this.processPipe.putToQueue(taskStatus);
    }

    /**
     * Reads the cancel flag and can delete it in the same call, so a cancel request is consumed by
     * the check that removes it.
     */
    public boolean checkTaskCancelStatus(Object taskId, boolean removeFromCache) {
        String cacheKey = getTaskCacheKey(taskId, true);
        boolean result = IDataValueUtil.getBoolean(getDistributeCache().get(cacheKey));
        if (removeFromCache) {
            this.getDistributeCache().remove(cacheKey);
        }
        return result;
    }

    public void markTaskCancel(Object taskId) {
        this.getDistributeCache().put(getTaskCacheKey(taskId, true), "y", getCacheTimeOut());
    }

    protected void putCacheValue(Object taskId, Object value) {
        this.getDistributeCache().put(getTaskCacheKey(taskId, false), IDataJsonUtil.toJSONString(value), getCacheTimeOut());
    }

    /**
     * The cached JSON is an array whose first element is a class name; an instance of that class
     * is built from the whole array. Returns null when nothing is cached or the array is empty.
     */
    public final IWorkTaskStatusEvent getCachedWorkTaskStatusEvent(Object taskId) {
        Object strJson = getDistributeCache().get(getTaskCacheKey(taskId, false));
        JSONArray jsonArray = IDataValueUtil.toJSONArray(strJson);
        if (jsonArray != null && !jsonArray.isEmpty()) {
            Class<?> clazz = IDataBeanUtil.getClassByName(String.valueOf(jsonArray.get(0)));
            return (IWorkTaskStatusEvent) IDataBeanUtil.getClassNewInstance(clazz, jsonArray);
        }
        return null;
    }

    /**
     * The separator tells the two kinds of entry apart: for task 42, the status key ends in "|42"
     * and the cancel key ends in "||42".
     */
    protected String getTaskCacheKey(Object taskId, boolean controlMode) {
        if (controlMode) {
            return getCacheModel() + "||" + taskId;
        }
        return getCacheModel() + "|" + taskId;
    }

    /**
     * Null blocks and blocks with no data are ignored.
     */
    public void accept(IAsyncStreamDataBlock<IWorkTaskStatusEvent> dataBlock) {
        if (dataBlock == null) {
            return;
        }
        IWorkTaskStatusEvent taskStatus = dataBlock.getData();
        if (taskStatus == null) {
            return;
        }
        Object taskId = taskStatus.getTaskId();
        if (taskStatus.needMergeStatus()) {
            IWorkTaskStatusEvent oldStatus = getCachedWorkTaskStatusEvent(taskId);
            taskStatus.mergeTaskStatus(oldStatus);
        }
        putCacheValue(taskId, taskStatus);
    }

}
