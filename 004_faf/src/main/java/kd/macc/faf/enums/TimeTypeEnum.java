/*
 * Maps period member type codes to DATE, PERIOD or OTHER.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 期间成员类型枚举
 */
public enum TimeTypeEnum {

    DATE("1"), PERIOD("2"), OTHER("0");

    private final String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null or empty input falls back to OTHER without scanning. Otherwise the match ignores case,
     * and a non-empty unknown code such as "5" throws KDBizException.
     */
    public static TimeTypeEnum getTimeTypeEnum(String code) {
        if(StringUtils.isEmpty(code)) {
            return OTHER;
        }

        for(TimeTypeEnum timeTypeEnum : TimeTypeEnum.values()){
            if(timeTypeEnum.getCode().equalsIgnoreCase(code)) {
                return timeTypeEnum;
            }
        }
        throw  new KDBizException("[FI-PA] TimeTypeEnum code is undefined");
    }
}
