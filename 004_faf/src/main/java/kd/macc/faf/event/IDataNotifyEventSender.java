package kd.macc.faf.event;

/**
 * <p> 消息通知发送者接口 </p>
 */
public interface IDataNotifyEventSender {
    /**
     * 发送通知事件
     * @param notifyEvent - 通知事件
     */
    void sendNotifyEvent(NotifyEvent notifyEvent);

    /**
     * 发送异常事件
     * @param errorEvent - 异常事件
     * @param error - 异常事件中包含的异常信息
     */
    void sendErrorEvent(NotifyEvent errorEvent, Throwable error);

    /**
     * 注册通知事件的消费者
     * @param actionName - 事件名称
     * @param eventConsumer - 通知事件消费者
     * @return - 注册成功返回true
     */
    boolean registerNotifyEventConsumer(String actionName, IDataNotifyEventConsumer eventConsumer);

    /**
     * 注册异常事件的消费者
     * @param actionName - 事件名称
     * @param errorConsumer - 异常事件消费者
     * @return - 注册成功返回true
     */
    boolean registerErrorEventConsumer(String actionName, IDataNotifyEventConsumer errorConsumer);
}
