/*
 * Date range kinds with string codes "0" to "6", where OTHER ("0") is also the result for an empty
 * code; getDateRangeEnum is the only lookup.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

public enum DateRangeEnum {

    /**
     * 其他日期期间：上一年,今年,下一年
     */
    OTHER_DAYS("1"),
    /**
     * 前、前前期间
     */
    FEW_DAYS_AGO("2"),
    /**
     * 近(推移)
     */
    SOME_DAYS("3"),
    /**
     * 等于日期
     */
    EQUAL_DAY("4"),
    /**
     * 大于日期
     */
    LARGE_DAY("5"),
    /**
     * 小于日期
     */
    LESS_DAY("6"),

    OTHER("0");

    private final String code;

    DateRangeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * A code that StringUtils.isEmpty reports empty gives OTHER, a listed code gives its constant,
     * and anything else, such as "7", throws a KDBizException, so an unknown code is never
     * silently read as OTHER.
     */
    public static DateRangeEnum getDateRangeEnum(String code) {
        if (StringUtils.isEmpty(code)) {
            return DateRangeEnum.OTHER;
        }
        DateRangeEnum[] values = DateRangeEnum.values();
        for (DateRangeEnum dateRangeEnum : values) {
            if (dateRangeEnum.getCode().equalsIgnoreCase(code)) {
                return dateRangeEnum;
            }
        }
        throw new KDBizException("[FI-PA] DateRangeEnum code is undefined");
    }

}
