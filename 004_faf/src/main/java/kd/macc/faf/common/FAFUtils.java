/*
 * Holds small helpers for queries and entity data. They cover an unchecked generic cast, a
 * date-range query filter, a suffixed field name, null-aware property reads on DynamicObject, and
 * key/value inversion of nested id maps. The safeGet overloads and convert return their results
 * through cast, so the caller's target type decides the result type.
 */
package kd.macc.faf.common;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.fas.dto.FAFDateRange;

public class FAFUtils {


    /**
     * Unchecked, so a wrong target type is not caught here but shows up as a ClassCastException
     * where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        return (T) object;
    }

    /**
     * 时间段，包含起始点时间，不包含结束点时间
     *
     */
    public static QFilter timeSection(String property, FAFDateRange dateRange) {
        LocalDate startDate = dateRange.getStartLocalDate();
        LocalDate endDate = dateRange.getEndLocalDate();

        // There are four cases: with no bounds the result is null, which callers must handle; with
        // only a start it is >= start; with only an end it is < end plus one day; with both it is
        // the half-open range. Shifting the end by one day lets a value holding a time on the end
        // day D still match, since it is below D+1.
        if (endDate == null) {
            if (startDate == null) {
                return null;
            }
            return QFilter.of(property + " >= ?", startDate);
        }

        if (startDate == null) {
            return QFilter.of(property + " < ?", endDate.plusDays(1));
        }

        return QFilter.of(property + " >= ? and " + property + " < ?", startDate, endDate.plusDays(1));
    }

    public static String bigTextField(String fieldName) {
        // Appends "_tag", so "remark" becomes "remark_tag".
        return fieldName + "_tag";
    }

    public static <T> T safeGet(DynamicObject dynamicObject, String propertyName) {
        if (dynamicObject == null) {
            return null;
        }
        Object o = dynamicObject.get(propertyName);

        // A null value or an empty string counts as missing. The error names the property's
        // display name, or the raw name when the type has no such property.
        if (o == null || o instanceof String && StringUtils.isEmpty((CharSequence) o)) {
            DynamicProperty property = dynamicObject.getDynamicObjectType().getProperty(propertyName);
            String name = property == null ? propertyName : property.getDisplayName().toString();
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不能为空.", "FAFUtils_0", "macc-faf-common"), name));
        }

        return cast(o);
    }

    /**
     * Unlike the two-argument form, this returns the default only when the object is null; a null
     * or empty property value is returned as it is.
     */
    public static <T> T safeGet(DynamicObject dynamicObject, String propertyName, T defaultV) {
        if (dynamicObject == null) {
            return defaultV;
        }

        return cast(dynamicObject.get(propertyName));
    }

    /**
     * 翻转map，如果一级单位的父组织有重复，此时将产生不可预知的结果
     */
    public static Map<String, Map<Long, Long>> convert(Map<String, Map<Long, Long>> linkMap) {

        if (linkMap == null) {
            return null;
        }

        // Outer keys are kept, and only each inner map is inverted.
        Map<String, Map<Long, Long>> map = new HashMap<>(linkMap.size());

        Set<Map.Entry<String, Map<Long, Long>>> entries = linkMap.entrySet();
        for (Map.Entry<String, Map<Long, Long>> entry : entries) {
            map.put(entry.getKey(), rotate(entry.getValue()));
        }

        return map;
    }

    /**
     * Swaps keys and values. When two keys share a value only one survives, decided by iteration
     * order, so {1→9, 2→9} gives {9→1} or {9→2}. A null map throws NullPointerException at
     * map.size().
     */
    public static Map<Long, Long> rotate(Map<Long, Long> map) {
        Map<Long, Long> rotate = new HashMap<>(map.size());
        Set<Map.Entry<Long, Long>> entries = map.entrySet();
        for (Map.Entry<Long, Long> entry : entries) {
            rotate.put(entry.getValue(), entry.getKey());
        }

        return rotate;
    }
}
