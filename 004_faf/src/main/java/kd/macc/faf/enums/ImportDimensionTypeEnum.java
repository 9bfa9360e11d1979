/*
 * Import dimension kinds coded "1" to "4", looked up by exact code through getEnumByCode.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/**
 * @Description 导入维度类型
 */
public enum ImportDimensionTypeEnum {
    /**
     * 基础资料
     */
    BASE_DATA("1"),
    /**
     * 辅助资料
     */
    ASSISTANT_DATA("2"),
    /**
     * 文本
     */
    TEXT("3"),
    /**
     * 布尔值
     */
    BOOL("4");

    private final String code;

    ImportDimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null or an unlisted code, such as "5", throws a KDBizException whose message carries the
     * code, so callers never receive null.
     */
    public static ImportDimensionTypeEnum getEnumByCode(String code) {
        for (ImportDimensionTypeEnum enums : ImportDimensionTypeEnum.values()) {
            if (enums.getCode().equals(code)) return enums;
        }
        throw new KDBizException("not exit ImportDimensionTypeEnum by " + code);
    }
}
