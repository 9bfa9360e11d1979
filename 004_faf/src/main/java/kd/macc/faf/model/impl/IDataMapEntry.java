/*
 * A mutable, serializable key/value pair that can be used wherever a Map.Entry is expected. It
 * belongs to no map, so setKey and setValue change only this object.
 */
package kd.macc.faf.model.impl;

import java.io.Serializable;
import java.util.Map;

/**
 * 键值对：可序列化的 Map.Entry，用于任务结果、维度信息等成对数据的传递
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class IDataMapEntry<K, V> implements Map.Entry<K, V>, Serializable {

    private static final long serialVersionUID = 4317482650325183106L;

    protected K key;
    protected V value;

    public IDataMapEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V value) {
        // Returns the previous value, as the Map.Entry contract requires.
        V oldValue = this.value;
        this.value = value;
        return oldValue;
    }
}
