/*
 * Distinguishes the source and target side of a dimension mapping relationship by the codes
 * "sourcedim" and "targetdim". getEnumByCode matches exactly and throws KDBizException for null or
 * any other code.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

public enum  RelationShipMappingDimensionEnum{

    /**源维度 */
    SOURCE("sourcedim"),
    /** 目标维度*/
    TARGET("targetdim");

    private final String code;

    RelationShipMappingDimensionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static RelationShipMappingDimensionEnum getEnumByCode(String code) {
        for (RelationShipMappingDimensionEnum enums : values()) {
            if (enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit RelationShipMappingDimensionEnum by " + code);
    }
}
