/*
 * Converts loosely typed values from Object[] parameter arrays, JSON structures and DynamicObject
 * properties into concrete Java types. Most index-based getters go through getObject, which
 * returns null for a null array or an out-of-range index. The getJSONArray, getJSONObject,
 * getIntArray and getLongArray index overloads read the array directly instead. Most scalar
 * conversions defer to ObjectConverter after a null check. JSON arrays are resolved by
 * toJSONArray, and string dates are tried in order against the shared non-lenient dateFormats
 * list.
 */
package kd.macc.faf.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.DataValueTypeEnum;
import kd.macc.faf.enums.IByteCodeEnum;

import org.apache.commons.lang.IllegalClassException;

public class IDataValueUtil {

    /**
     * 将Integer集合转换成int数组，null元素取默认值
     */
    public static int[] convertIntListToArray(Collection<Integer> srcList, int defaultValue) {
        // Null or empty input gives a new empty array, never null. Null elements take
        // defaultValue, so [1, null, 3] with 0 gives [1, 0, 3].
        if (srcList == null || srcList.isEmpty()) return new int[0];
        int[] result = new int[srcList.size()];
        int i = 0;
        for (Integer v : srcList) {
            result[i++] = v != null ? v : defaultValue;
        }
        return result;
    }

   public static IDataEntityProperty getDataEntityProperty(DynamicObject sourceDyn, String propertyName) {
       return sourceDyn.getDataEntityType().getProperties().get(propertyName);
   }
    public static <T> T getDynPropValue(DynamicObject sourceDyn, String propertyName, Class<T> clazzType) {
        IDataEntityProperty prop = getDataEntityProperty(sourceDyn, propertyName);
        // An unknown property name yields null instead of an error.
        if (prop == null) return null;
        return (T) ObjectConverter.convert(prop.getValueFast(sourceDyn), clazzType, false);
    }

    public static Object getDynPropValue(DynamicObject sourceDyn, String propertyName) {
        IDataEntityProperty prop = getDataEntityProperty(sourceDyn, propertyName);
        return prop == null ? null : prop.getValueFast(sourceDyn);
    }

    public static Byte getByteCodeEnumCode(IByteCodeEnum<?> val) {
        return val == null ? null : val.getCode();
    }

    /**
     * A JSONArray is returned as is, and a JSONObject gives its "v" entry. A string that looks
     * like a JSON object is parsed and then resolved through the JSONObject route, so the text
     * {"v":[1,2]} gives [1,2]. Any other type, or a string not wrapped in braces such as "[1,2]",
     * reaches the IllegalClassException.
     */
    public static JSONArray toJSONArray(Object source) {
        if (source == null) return null;
        if (source instanceof String) {
            String jsonStr = source.toString();
            if (IDataJsonUtil.isJSonFormat(jsonStr)) {
                return toJSONArray(IDataJsonUtil.parseObject(jsonStr));
            }
        } else {
            if (source instanceof JSONArray) {
                return (JSONArray) source;
            } else if (source instanceof JSONObject) {
                return ((JSONObject) source).getJSONArray("v");
            }
        }
        throw new IllegalClassException(String.format("Expect JSONObject or JSONArray, but accutal[Class=%s]=%s", source.getClass().getName(), source));
    }

    public static JSONArray getJSONArray(Object[] objectArray, int index) {
        // Reads the array directly, so an out-of-range index throws instead of returning null as
        // getObject would.
        return toJSONArray(objectArray[index]);
    }

    public static JSONObject getJSONObject(Object[] objectArray, int index) {
        return toJSONObject(objectArray[index]);
    }

    /**
     * 转换成Float类型
     */
    public static Float getFloat(Object value) {
        return value == null ? null : (Float) ObjectConverter.convert(value, Float.class, false);
    }

    /**
     * 转换成short类型
     */
    public static Short getShort(Object value) {
        return value == null ? null : (Short) ObjectConverter.convert(value, Short.class, false);
    }

    /**
     * 转换成Double类型
     */
    public static Double getDouble(Object value) {
        return value == null ? null : (Double) ObjectConverter.convert(value, Double.class, false);
    }

    /**
     * 转换成Byte类型
     */
    public static Byte getByte(Object value) {
        return value == null ? null : (Byte) ObjectConverter.convert(value, Byte.class, false);
    }

    /**
     * Only an existing JSONObject is accepted; unlike toJSONArray, JSON text is not parsed and
     * throws.
     */
    public static JSONObject toJSONObject(Object source) {
        if (source == null) return null;
        if (source instanceof JSONObject) {
            return (JSONObject) source;
        }
        throw new IllegalClassException(String.format("Expect JSONObject, but accutal=%s", source.getClass().getName()));
    }

    /**
     * 获取Object[]数组下标为index的值
     */
    public static Object getObject(Object[] v, int index) {
        return (v == null || index < 0 || index >= v.length) ? null : v[index];
    }

    public static <T> T[] parseArrayObject(Object sourceObject, Class<T> targetClassType) {
        JSONArray targetJsonArray = toJSONArray(sourceObject);
        // The zero-length typed array tells toArray the runtime element type, so the result is a
        // real T[]. An element that is not a T fails with ArrayStoreException.
        return targetJsonArray == null ? null : (T[]) targetJsonArray.toArray((T[]) Array.newInstance(targetClassType, 0));
    }

    /**
     * 转换成int数组
     */
    public static int[] getIntArray(Object[] objectArray, int index) {
        return getIntArray(objectArray[index]);
    }


    /**
     * 转换成int数组
     */
    public static int[] getIntArray(Object object) {
        // Elements are read as Number, so intValue truncates fractions (2.9 becomes 2), and a null
        // element stays 0.
        Number[] arrayBuf = parseArrayObject(object, Number.class);
        if (arrayBuf == null) {
            return null;
        } else {
            int[] result = new int[arrayBuf.length];
            if (result.length > 0) {
                for (int i = 0; i < arrayBuf.length; i++) {
                    if (arrayBuf[i] != null) result[i] = arrayBuf[i].intValue();
                }
            }
            return result;
        }
    }

    /**
     * 转换成long数组
     */
    public static long[] getLongArray(Object object) {
        // Same as getIntArray but with longValue; null elements stay 0.
        Number[] arrayBuf = parseArrayObject(object, Number.class);
        if (arrayBuf == null) {
            return null;
        } else {
            long[] result = new long[arrayBuf.length];
            if (result.length > 0) {
                for (int i = 0; i < arrayBuf.length; i++) {
                    if (arrayBuf[i] != null) result[i] = arrayBuf[i].longValue();
                }
            }
            return result;
        }
    }

    public static long[] getLongArray(Object[] v, int index) {
        return getLongArray(v[index]);
    }

    public static Boolean getBoolean(Object[] v, int index) {
        return getBoolean(getObject(v, index));
    }

    public static Byte getByte(Object[] v, int index) {
        Object value = getObject(v, index);
        if (value == null) return null;
        // Numbers are narrowed with byteValue, which wraps, so 300 becomes 44. Other values go
        // through Byte.valueOf on their text, which throws NumberFormatException when the text is
        // not a byte.
        if (value instanceof Number) return ((Number) value).byteValue();
        return Byte.valueOf(value.toString());
    }


    public static String getString(Object[] v, int index, boolean trim) {
        Object value = getObject(v, index);
        if (value == null) return null;
        return trim ? String.valueOf(value).trim() : String.valueOf(value);
    }

    /**
     * 获取Object[]数组下标为index的值
     */
    public static String getString(Object[] v, int index) {
        return getString(v, index, false);
    }


    public static String getString(Object value) {
        return getString(value, false);
    }

    public static String getString(Object value, boolean trim) {
        if (value == null) return null;
        return trim ? String.valueOf(value).trim() : String.valueOf(value);
    }

    /**
     * 获取Object[]数组下标为index的值
     */
    public static Date getDate(Object[] v, int index) {
        return getDate(getObject(v, index));
    }


    /**
     * A Long is read as epoch milliseconds, and a Date is passed through ObjectConverter. A string
     * with no '/', '-' or '.' is taken as a millisecond count, so a compact yyyyMMdd string is
     * read as milliseconds and non-numeric text gives null. Strings with a separator are tried
     * against dateFormats in order. Other types and unparseable text return null.
     */
    public static Date getDate(Object value) {
        if (value == null) return null;
        if (value instanceof Long) {
            return new Date((Long) value);
        } else if (value instanceof Date) {
            return (Date) ObjectConverter.convert(value, Date.class, false);
        } else if (value instanceof String) {
            String srcBuf = (String) value;
            if (!srcBuf.contains("/") && !srcBuf.contains("-") && !srcBuf.contains(".")) {
                try {
                    return new Date(Long.parseLong((String) value));
                } catch (Exception e) {
                    return null;
                }
            } else {
                // SimpleDateFormat keeps parsing state in the instance, so this lock lets only one
                // thread at a time use the shared formatters.
                synchronized (dateFormats) {
                    for (SimpleDateFormat formatter : dateFormats) {
                        try {
                            return formatter.parse(srcBuf);
                        } catch (Exception e) {
                            // try the next format
                        }
                    }
                }
            }
        }
        return null;
    }

    public static Long getLong(Object[] v, int index) {
        return getLong(getObject(v, index));
    }

    public static Long getLong(Object value) {
        return value == null ? null : (Long) ObjectConverter.convert(value, Long.class, false);
    }

    /**
     * The value's text is matched without regard to case against 1, true, t, y and yes. Anything
     * else, including null, gives FALSE, so the result is never null. For example, "YES" gives
     * TRUE and "2" gives FALSE.
     */
    public static Boolean getBoolean(Object value) {
        if (value != null) {
            switch (String.valueOf(value).toLowerCase(Locale.ENGLISH)) {
                case "1":
                case "true":
                case "t":
                case "y":
                case "yes": {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 转换成BigDecimal类型
     */
    public static BigDecimal getBigDecimal(Object value) {
        return value == null ? null : (BigDecimal) ObjectConverter.convert(value, BigDecimal.class, false);
    }

    /**
     * Order settles ambiguous input. When both leading fields are 12 or less, the month-first
     * pattern wins over the day-first one. Only text whose first field is above 12 is rejected by
     * MM/dd/yyyy and reaches dd/MM/yyyy. Year-first patterns are tried before both.
     */
    final static SimpleDateFormat[] dateFormats = new SimpleDateFormat[]{
            new SimpleDateFormat("yyyy/MM/dd"),
            new SimpleDateFormat("yyyy-MM-dd"),
            new SimpleDateFormat("yyyy.MM.dd"),

            new SimpleDateFormat("MM/dd/yyyy"),
            new SimpleDateFormat("MM-dd-yyyy"),
            new SimpleDateFormat("MM.dd.yyyy"),

            new SimpleDateFormat("dd/MM/yyyy"),
            new SimpleDateFormat("dd-MM-yyyy"),
            new SimpleDateFormat("dd.MM.yyyy"),
    };

    static {
        for (SimpleDateFormat formatter : dateFormats) {
            // Non-lenient parsing rejects out-of-range fields, such as a month of 13, instead of
            // rolling them over, and that is what lets a failed pattern fall through to the next
            // one.
            formatter.setLenient(false);
        }
    }

    /**
     * Reports whether the value is any recognised boolean token, true or false alike. So "n" and
     * "0" give TRUE here, while getBoolean gives FALSE for them. Null and unknown text give FALSE.
     */
    public static Boolean isBooleanValue(Object value) {
        if (value != null) {
            switch (String.valueOf(value).toLowerCase(Locale.ENGLISH)) {
                case "1":
                case "true":
                case "t":
                case "y":
                case "yes":
                case "0":
                case "false":
                case "f":
                case "n":
                case "no": {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    public static Integer getInteger(Object[] v, int index) {
        return getInteger(getObject(v, index));
    }

    public static Integer getInteger(Object value) {
        if (value == null) return null;
        return (Integer) ObjectConverter.convert(value, Integer.class, false);
    }

    /**
     * This overload is chosen over getDate(Object) when the argument's static type is String. It
     * has no millisecond branch, so a digits-only string fails every pattern and returns null, and
     * an empty string returns null at once.
     */
    public static Date getDate(String value) {
        if (StringUtils.isEmpty(value)) return null;
        synchronized (dateFormats) {
            for (SimpleDateFormat formatter : dateFormats) {
                try {
                    return formatter.parse(value);
                } catch (Exception e) {
                    // try the next format
                }
            }
        }
        return null;
    }

    /**
     * Maps a property's declared type to a value category. Integer, Long, Short and Byte become
     * Int, any other Number subclass such as BigDecimal becomes Double, and a null property or an
     * unmatched type falls back to String.
     */
    public static DataValueTypeEnum getDataType(IDataEntityProperty fieldProp) {
        if (fieldProp != null) {
            Class<?> propType = fieldProp.getPropertyType();
            if (Number.class.isAssignableFrom(propType)) {
                if (Integer.class.isAssignableFrom(propType) ||
                        Long.class.isAssignableFrom(propType) ||
                        Short.class.isAssignableFrom(propType) ||
                        Byte.class.isAssignableFrom(propType)) {
                    return DataValueTypeEnum.Int;
                } else {
                    return DataValueTypeEnum.Double;
                }
            } else if (Date.class.isAssignableFrom(propType)) {
                return DataValueTypeEnum.Date;
            } else if (Boolean.class.isAssignableFrom(propType)
                    || boolean.class.isAssignableFrom(propType)) {
                return DataValueTypeEnum.Bool;
            } else if (DynamicObject.class.isAssignableFrom(propType)) {
                return DataValueTypeEnum.BaseProp;
            } else if (String.class.isAssignableFrom(propType)) {
                return DataValueTypeEnum.String;
            }
        }
        return DataValueTypeEnum.String;
    }


}
