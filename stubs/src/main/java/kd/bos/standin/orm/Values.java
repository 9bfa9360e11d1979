// Stand-in for the Kingdee Cosmic platform: converts field values between DynamicObjects and H2 columns.
package kd.bos.standin.orm;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.standin.db.Sql;

final class Values {

    private Values() {
    }

    /** No reference: null, 0, or a blank text. */
    static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L && !(id instanceof BigDecimal && ((BigDecimal) id).signum() != 0);
        }
        return id.toString().trim().isEmpty();
    }

    /** The value to write to (or compare with) a column holding values of that Java type. */
    static Object toDb(Object value, Class<?> type) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (type == null || type == Object.class) {
            return Sql.toJdbc(value);
        }
        if (type == String.class || LocaleString.class.isAssignableFrom(type)) {
            return value instanceof Date ? Sql.toJdbc(value) : value.toString();
        }
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String text = value.toString().trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (type == Long.class || type == Integer.class || type == BigDecimal.class || type == long.class || type == int.class) {
            if (value instanceof Boolean) {
                return (Boolean) value ? 1 : 0;
            }
            if (value instanceof Number) {
                return value;
            }
            String text = value.toString().trim();
            if (text.isEmpty()) {
                return null;
            }
            try {
                BigDecimal number = new BigDecimal(text);
                return type == BigDecimal.class ? number : (Object) number.longValue();
            } catch (NumberFormatException e) {
                return text;
            }
        }
        return Sql.toJdbc(value);
    }

    /** A column value as a property of that Java type holds it. */
    static Object fromDb(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (value instanceof Clob) {
            try {
                Clob clob = (Clob) value;
                value = clob.getSubString(1, (int) clob.length());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (value instanceof java.sql.Timestamp || value instanceof java.sql.Date) {
            return new Date(((Date) value).getTime());
        }
        if (type == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class || type == OrmLocaleValue.class || type == LocaleString.class) {
            return value.toString();
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Long.class || type == long.class) {
                return number.longValue();
            }
            if (type == Integer.class || type == int.class) {
                return number.intValue();
            }
            if (type == BigDecimal.class) {
                return new BigDecimal(number.toString());
            }
            if (type == Boolean.class) {
                return number.intValue() != 0;
            }
        }
        if (type == Boolean.class && value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return value;
    }

    /** The items of a collection, an array (also of primitives) or a single value. */
    static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else if (value != null) {
            items.add(value);
        }
        return items;
    }
}
