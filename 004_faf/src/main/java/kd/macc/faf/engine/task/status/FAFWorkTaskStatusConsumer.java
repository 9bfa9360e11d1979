/*
 * Provides the FAF-module status consumer, with one instance per account resolved from the current
 * request context, held in a static concurrent map. updateCachedWorkTaskStatusEvent changes the
 * message on the cached event for a task and sends it back through the pipe with merging turned
 * off.
 */
package kd.macc.faf.engine.task.status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.event.IWorkTaskStatusEvent;

public class FAFWorkTaskStatusConsumer extends AbstractIDataWorkTaskStatusConsumer {

    private static final Map<String, FAFWorkTaskStatusConsumer> instanceMap = new ConcurrentHashMap<>();

    @Override
    protected IDataCacheModule getCacheModel() {
        return IDataCacheModule.FAF;
    }

    public static FAFWorkTaskStatusConsumer getInstance() {
        // The map key is the account id resolved from the request's account and tenant ids.
        String centerId = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(), RequestContext.get().getTenantId()).getAccountId();
        FAFWorkTaskStatusConsumer consumer = instanceMap.get(centerId);
        if (consumer == null) {
            consumer = new FAFWorkTaskStatusConsumer();
            instanceMap.put(centerId, consumer);
        }
        if (consumer.processPipe == null) {
            throw new KDBizException("PAWorkTaskStatusConsumer PipeStream is null");
        }
        return consumer;
    }

    /**
     * Does nothing when no event is cached for the task. If the thread is interrupted while
     * enqueuing, the interruption is rethrown as KDBizException.
     */
    public void updateCachedWorkTaskStatusEvent(Object taskId, String message) {
        IWorkTaskStatusEvent statusEvent = this.getCachedWorkTaskStatusEvent(taskId);
        if (statusEvent != null) {
            // With merging off, accept stores this event as it is instead of merging it again with
            // the cached copy.
            statusEvent.setNeedMergeStatus(false);
            statusEvent.updateStatusMessage(message);
            try {
                this.updateTaskStatus(statusEvent);
            } catch (InterruptedException e) {
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
            }
        }
    }
}
