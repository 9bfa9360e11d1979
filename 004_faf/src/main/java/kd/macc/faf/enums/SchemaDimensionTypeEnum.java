/*
 * Maps the stored dimension-kind codes "1", "2" and "3" to constants. getEnumByCode compares
 * exactly and throws KDBizException on null or any unlisted code, so callers never receive null.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/**
 *  维度值类型枚举
 */
public enum SchemaDimensionTypeEnum {
//    维度种类（1-普通维度，2-独立辅助核算项，3-基础资料辅助核算项
    COMMON("1"), AI_ASSTACTTYPE("2"),BD_ASSTACTTYPE("3");

    private final String code;

    SchemaDimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static SchemaDimensionTypeEnum getEnumByCode(String code) {
        for (SchemaDimensionTypeEnum enums : values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit SchemaDimensionTypeEnum by " + code);
    }

}
