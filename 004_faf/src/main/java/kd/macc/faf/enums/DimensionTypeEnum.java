/*
 * Dimension field kinds, each carrying a code and a separate type number. Lookups turn an Integer
 * or a numeric string into a constant, and readData renders a field value as a string. getEnum and
 * getCode differ: getCode follows the code numbers 1 to 6, while getEnum sends both 1 and 4 to
 * DATABASE, never returns PERIOD, and falls back to NOTHING.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 适用于描述业务数据，挑选字段的类型
 * 维度类型
 * 0  未定义
 * 1 基础资料(bizobj)
 * 2 辅助资料(strobj)
 * 3 其他(non)
 * 4 时间 (period)
 * 5 日期 (date)
 * 6 枚举
 */
public enum DimensionTypeEnum {

    /**
     * 数据库字段：基础资料
     */
    DATABASE(1,1),
    /**
     * 辅助资料
     */
    ASSISTANTDATA(2,2),
    /**
     * 其他:文本类型
     */
    OTHER(3,3),
    /**
     * 枚举类型
     */
    DENUMS(6,6),
    /**
     * 期间
     */
    PERIOD(4,1),
    /**
     * 日期
     */
    DATE(5,4),

    NOTHING(0,0);


    private final int code;
    private final int type;

    DimensionTypeEnum(int code, int type) {
        this.code = code;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getCodeString() {
        return String.valueOf(code);
    }
    public static DimensionTypeEnum getEnum(Integer type) {
        if(type == null){
            return null;
        }
        switch (type) {
            case 1:
            case 4:
                return DATABASE;
            case 2:
                return ASSISTANTDATA;
            case 3:
                return OTHER;
            case 5:
                return DATE;
            case 6:
                return DENUMS;
            default:
                return NOTHING;
        }
    }

    /**
     * Private lookup by code; any number outside 1 to 6 gives NOTHING, and only a null Integer
     * gives null.
     */
    private static DimensionTypeEnum getCode(Integer code) {
        if(code == null){
            return null;
        }
        switch (code) {
            case 1:
                return DATABASE;
            case 2:
                return ASSISTANTDATA;
            case 3:
                return OTHER;
            case 4:
                return PERIOD;
            case 5:
                return DATE;
            case 6:
                return DENUMS;
            default:
                return NOTHING;
        }
    }

    /**
     * isNumeric rejects null, "" and "-1", which give NOTHING; a digit string too long for an int,
     * such as "99999999999", passes the check and makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static DimensionTypeEnum getEnum(String code){
        if(!StringUtils.isNumeric(code)){
            return NOTHING;
        }
        return getEnum(Integer.valueOf(code));
    }

    public static DimensionTypeEnum getCode(String code){
        if(!StringUtils.isNumeric(code)){
            return NOTHING;
        }
        return getCode(Integer.valueOf(code));
    }


    /**
     * A DynamicObject is reduced to its primary key before conversion; anything else, including
     * null, goes through String.valueOf, so null becomes the text "null".
     */
    public String readData(Object data) {
        Object value = data;
        if(data instanceof DynamicObject){
            value = ((DynamicObject) data).getPkValue();
        }
        return String.valueOf(value);
    }



}
