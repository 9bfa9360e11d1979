/*
 * Base for models serialized as one ordered value array. getV allocates getArraySize() slots and
 * lets the subclass fill them. setV passes any non-null array to updateValueArray. Subclasses must
 * keep the length, write order and read order consistent, or fields land in the wrong slots. The
 * static helpers read typed slot values through IDataValueUtil or copy a JSONObject into a map.
 */
package kd.macc.faf.olap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.macc.faf.model.IDataJsonArraySerialization;
import kd.macc.faf.util.IDataValueUtil;

/**
 * 微服务传输用的JSON模型基类
 * <br/>对象的属性按顺序写入值数组 v，JSON 中只出现 {"v":[...]}；反序列化时由值数组还原属性。
 * 子类给出数组大小、写入数组、从数组还原三个步骤。
 */
public abstract class BaseMServiceJsonModel implements IDataJsonArraySerialization {

    private static final long serialVersionUID = 5310735120479826431L;

    /**
     * 值数组的长度
     */
    protected abstract int getArraySize();

    /**
     * 将属性按顺序写入值数组
     */
    protected abstract Object[] appendSerializedArray(Object[] targetArray);

    /**
     * 由值数组还原属性
     */
    protected abstract void updateValueArray(Object[] v);

    @Override
    public Object[] getV() {
        // A fresh array is built on each call, sized before filling, so appendSerializedArray must
        // stay within getArraySize() slots.
        return appendSerializedArray(new Object[getArraySize()]);
    }

    @Override
    public void setV(Object[] v) {
        // A null array keeps the current state rather than clearing it.
        if (v != null) {
            updateValueArray(v);
        }
    }

    protected static String getString(Object[] v, int index) {
        return IDataValueUtil.getString(v, index);
    }

    protected static Long getLong(Object[] v, int index) {
        return IDataValueUtil.getLong(v, index);
    }

    /**
     * 整数值，空值取0
     */
    protected static int getInteger(Object[] v, int index) {
        Integer value = IDataValueUtil.getInteger(v, index);
        // A missing slot and a stored 0 both read as 0, so they cannot be told apart after
        // deserialization.
        return value == null ? 0 : value;
    }

    protected static boolean getBoolean(Object[] v, int index) {
        return IDataValueUtil.getBoolean(v, index);
    }

    protected static int[] getIntArray(Object[] v, int index) {
        return IDataValueUtil.getIntArray(v, index);
    }

    protected static long[] getLongArray(Object[] v, int index) {
        return IDataValueUtil.getLongArray(v, index);
    }

    protected static JSONArray toJSONArray(Object source) {
        return IDataValueUtil.toJSONArray(source);
    }

    /**
     * 将JSON对象的每个键值转换后放入目标Map
     *
     * @param source      JSON对象
     * @param target      目标Map
     * @param keyParser   键转换
     * @param valueParser 值转换(键, 原值)
     */
    protected static <K, V> void parseMapValue(JSONObject source, Map<K, V> target, Function<String, K> keyParser,
                                               BiFunction<String, Object, V> valueParser) {
        // A null or empty source leaves the target unchanged. For any other source the target must
        // be non-null.
        if (source == null || source.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> en : source.entrySet()) {
            // Entries are copied in the JSONObject's iteration order. Keys that convert to the
            // same K overwrite earlier entries. The valueParser also receives the raw string key,
            // so it can choose a conversion per key.
            target.put(keyParser.apply(en.getKey()), valueParser.apply(en.getKey(), en.getValue()));
        }
    }
}
