package kd.macc.faf.engine.task;

import java.util.Map;

public interface IBuilder<T> {

    /**
     * Creates a T from a configuration map and any extra parameters.
     */
    T build(Map<String, Object> configInfoMap, Object... params);

}
