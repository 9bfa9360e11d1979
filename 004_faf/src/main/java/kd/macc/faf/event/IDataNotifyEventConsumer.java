package kd.macc.faf.event;

import java.io.Serializable;

/**
 * <p> 消息通知消费者接口 </p>
 */
public interface IDataNotifyEventConsumer {
    /**
     * 消费者标识
     * @return - 消费者标识
     */
    Serializable getId();

    /**
     * 消费异常事件
     * @param notifyEvent - 异常事件
     * @param error - 异常事件中包含的异常信息
     */
    void acceptErrorEvent(NotifyEvent notifyEvent, Throwable error);

    /**
     * 消费通知事件
     * @param notifyEvent - 通知事件
     */
    void acceptNotifyEvent(NotifyEvent notifyEvent);
}
