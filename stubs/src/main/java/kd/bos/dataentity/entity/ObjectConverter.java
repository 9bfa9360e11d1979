// Stand-in for the Kingdee Cosmic platform: converts a value to a wanted simple type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

public class ObjectConverter {

    /** Converts value to type; when it can't, throws if throwOnFail, otherwise gives null. */
    public static Object convert(Object value, Class<?> type, boolean throwOnFail) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        try {
            if (value instanceof DynamicObject) {
                return convert(((DynamicObject) value).getPkValue(), type, throwOnFail);
            }
            if (type == String.class) {
                return value.toString();
            }
            if (type == Date.class && value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            BigDecimal number;
            if (value instanceof Boolean) {
                number = (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
            } else if (value instanceof BigDecimal) {
                number = (BigDecimal) value;
            } else {
                number = new BigDecimal(value.toString().trim());
            }
            if (type == BigDecimal.class) {
                return number;
            }
            if (type == Long.class || type == long.class) {
                return number.longValue();
            }
            if (type == Integer.class || type == int.class) {
                return number.intValue();
            }
            if (type == Short.class || type == short.class) {
                return number.shortValue();
            }
            if (type == Byte.class || type == byte.class) {
                return number.byteValue();
            }
            if (type == Double.class || type == double.class) {
                return number.doubleValue();
            }
            if (type == Float.class || type == float.class) {
                return number.floatValue();
            }
            if (type == Boolean.class || type == boolean.class) {
                return number.signum() != 0;
            }
        } catch (RuntimeException e) {
            if (throwOnFail) {
                throw e;
            }
            return null;
        }
        if (throwOnFail) {
            throw new ClassCastException("cannot convert " + value.getClass().getName() + " to " + type.getName());
        }
        return null;
    }
}
