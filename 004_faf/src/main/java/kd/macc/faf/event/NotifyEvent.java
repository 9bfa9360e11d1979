/*
 * Carries a named action and an optional typed parameter between the event senders and consumers
 * declared above. It also has a flag telling whether the action runs forward or in reverse.
 * Constructors without a source supply a fresh Object, since EventObject rejects a null source.
 */
package kd.macc.faf.event;

import java.util.EventObject;

/**
 * <p> 消息通知事件构建模版 </p>
 */
public class NotifyEvent<T> extends EventObject {
    private static final long serialVersionUID = -9201489410134590095L;
    /**
     * 事件名称
     */
    protected String actionName;

    /**
     * 事件携带参数
     */
    protected T eventParam;

    /**
     * 发送action消息是正向还是反向
     * false - 正向
     * true - 反向
     */
    protected boolean reverseAction;

    /**
     * sourceObject must be non-null or the EventObject constructor throws
     * IllegalArgumentException. reverseAction starts false, meaning forward.
     */
    public NotifyEvent(String actionName, T eventParam, Object sourceObject) {
        super(sourceObject);
        this.actionName = actionName;
        this.eventParam = eventParam;
    }

    public NotifyEvent(String actionName, T eventParam) {
        this(actionName, eventParam, new Object());
    }

    public NotifyEvent(String actionName) {
        this(actionName, null, new Object());
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public T getEventParam() {
        return eventParam;
    }

    public void setEventParam(T eventParam) {
        this.eventParam = eventParam;
    }

    public boolean isReverseAction() {
        return reverseAction;
    }

    public void setReverseAction(boolean reverseAction) {
        this.reverseAction = reverseAction;
    }
}
