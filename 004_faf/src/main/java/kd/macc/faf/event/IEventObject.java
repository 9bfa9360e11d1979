package kd.macc.faf.event;

import java.io.Serializable;

/**
 * <p> 事件构建模版接口 </p>
 */
public interface IEventObject<T> extends Serializable {

    /**
     * 事件唯一标识
     * @return - 事件唯一标识
     */
    T getEventId();
}
