/*
 * Wraps fastjson parsing and serialization, and adds Java object serialization with Base64
 * transport. Typed parsing goes through parseObject(String, Class, Feature...), which uses a
 * builder registered for the exact target class and otherwise the subclass's getDefaultInstance.
 * The default parseJsonString passes straight to JSON.parseObject. A builder affects only the
 * instance it was registered on and only later calls, and registering a class again replaces the
 * earlier builder.
 */
package kd.macc.faf.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.builder.IJsonObjectBuilder;

public abstract class IDataJsonUtil implements IJsonObjectBuilder {

    /**
     * Lookups use the exact class key, so a builder registered for an interface or superclass does
     * not match its subclasses.
     */
    protected final Map<Class, IJsonObjectBuilder> jsonClassBuilderMap = new HashMap<Class, IJsonObjectBuilder>();

    public abstract <T extends IDataJsonUtil> T getDefaultInstance();

    protected IDataJsonUtil() {
    }

    /**
     * 注册自定义对象序列化创建器
     */
    public void registerJSonClassFactory(Class<?> targetClass, IJsonObjectBuilder jsonObjBuilder) {
        jsonClassBuilderMap.put(targetClass, jsonObjBuilder);
    }

    /**
     * 将对象转换成JSON格式字符串
     */
    public static String toJSONString(Object source) {
        if (source == null) return null;
        // Circular reference detection is off, so an object reached twice is written out in full
        // each time instead of as a fastjson $ref path.
        return JSON.toJSONString(source, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * JSON文本格式解析
     *
     * @param jsonText JSON文本
     * @param clazz    指定转换类型
     * @param features 解析控制标志
     * @return 转换结果
     */
    @Override
    public <T> T parseJsonString(String jsonText, Class<T> clazz, Feature... features) {
        return JSON.parseObject(jsonText, clazz, features);
    }

    /**
     * 是否包含指定类型的转换器实例
     */
    public boolean hasIJsonObjectBuilder(Class<?> targetClass) {
        return jsonClassBuilderMap.containsKey(targetClass);
    }

    /**
     * JSON文本格式解析
     *
     * @param text     JSON文本
     * @param clazz    指定转换类型
     * @param features 解析控制标志
     * @return 转换结果
     */
    public <T> T parseObject(String text, Class<T> clazz, Feature... features) {
        // getOrDefault evaluates its default eagerly, so getDefaultInstance() runs on every call,
        // even when a registered builder is found.
        return jsonClassBuilderMap.getOrDefault(clazz, getDefaultInstance()).parseJsonString(text, clazz, features);
    }


    /**
     * JSON文本格式解析
     *
     * @param text     JSON文本
     * @param features 解析控制标志
     * @return 转换结果
     */
    public static JSONObject parseObject(String text, Feature... features) {
        return JSON.parseObject(text, features);
    }

    /**
     * JSON文本格式解析
     *
     * @param text JSON文本
     * @return 转换结果
     */
    public static JSONArray parseArray(String text) {
        return JSON.parseArray(text);
    }

    /**
     * After trimming, this checks only the surrounding braces and plain substring presence, not
     * full JSON validity. A top-level array such as "[1]" returns false.
     */
    public static boolean isJSonFormat(String srcString, String... checkContainString) {
        if (srcString == null) return false;
        String strBuf = srcString.trim();
        if (strBuf.startsWith("{") && strBuf.endsWith("}")) {
            if (checkContainString != null && checkContainString.length > 0) {
                for (String s : checkContainString) {
                    if (!strBuf.contains(s)) return false;
                }
            }
            return true;
        }
        return false;
    }

    public static byte[] toByte(Object o) {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            return baos.toByteArray();
        } catch (Exception ex) {
            // Any failure, including an object that is not Serializable, becomes a KDBizException
            // with an empty error code and the original message.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
    }

    public static Object fromByte(byte[] bytes) {
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            return ois.readObject();
        } catch (Exception ex) {
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
    }

    public static String serializeToBase64(Object o) {
        return Base64.getEncoder().encodeToString(toByte(o));
    }

    public static <T> T deSerializeFromBase64(String base64String) {
        // The cast is unchecked, so a type mismatch shows up as a ClassCastException where the
        // caller assigns the result.
        return (T) fromByte(Base64.getDecoder().decode(base64String));
    }
}
