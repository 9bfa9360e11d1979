/*
 * Turns one "matchs" entry into a query filter for a given dimension, choosing the filter kind
 * from the entry's comparetype. A matching comparison becomes an "in" filter over values resolved
 * from a system variable; a between comparison becomes a time-section filter from a two-element
 * start and end array. Any failure other than a business error is reported as an invalid matchs
 * error.
 */
package kd.macc.faf.fas.index;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.fas.dto.FAFDateRange;
import kd.macc.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.faf.fas.enums.FAFSystemVariableEnum;

public class FAFParseParamsUtil {

    public static QFilter createQFilter(DynamicObject dimension, Map<String, Object> match) {
        try {
            Object comparetype = match.get("comparetype");
            if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(comparetype)) {
                // Any comparetype other than these two raises an unsupported comparison error.
                return createMatchQFilter(dimension, match.get("variable"));
            }
            if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(comparetype)) {
                return createBetweenAndQFilter(dimension, match.get("variable"));
            }
            throw new KDBizException(ResManager.loadKDString("不支持的比较方式。", "FAFParseParamsUtil_0", "macc-faf-business",
                new Object[0]));
        } catch (KDBizException kex) {
            throw kex;
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("参数”matchs“不合法，解析错误。", "FAFParseParamsUtil_1",
                "macc-faf-business", new Object[0]));
        }
    }

    private static QFilter createMatchQFilter(DynamicObject dimension, Object variable) {
        Set<?> values = FAFSystemVariableEnum.getValues(variable);
        // A variable that resolves to no value set yields no filter, and callers skip a null
        // result.
        if (values == null) {
            return null;
        }
        return new QFilter(dimension.getString("number"), "in", values);
    }

    private static QFilter createBetweenAndQFilter(DynamicObject dimension, Object variable) {
        String startDate = null;
        String endDate = null;
        // A null variable fails here and is reported through the generic matchs error; the value
        // must be an object array.
        if (variable.getClass().isArray()) {
            Object[] objs = (Object[])((Object[])variable);
            // Missing or null elements leave that bound null. For example, ["2023-01-01"] gives a
            // start date and no end date, and an empty array gives neither.
            if (objs.length > 0 && objs[0] != null) {
                startDate = String.valueOf(objs[0]);
            }

            if (objs.length > 1 && objs[1] != null) {
                endDate = String.valueOf(objs[1]);
            }

            FAFDateRange dateRange = new FAFDateRange(startDate, endDate);
            return FAFUtils.timeSection(dimension.getString("number"), dateRange);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("维度“%1$s”参数设置错误:%2$s",
                "FAFParseParamsUtil_2", "macc-faf-business", new Object[0]), FAFUtils.safeGet(dimension, "name"), variable));
        }
    }
}
