/*
 * Maps the stored upgrade-status codes "0" to "4" onto enum constants. Looking up an unknown code
 * fails instead of returning null.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

/**
 * 模型升级状态枚举
 */
public enum ModelUpgradeStatusEnum {

    TO_UPGRADE("0"), UPGRADING("1"), SUCCESS("2"), FAIL("3"), CANCEL_UPGRADE("4");

    private final String code;

    ModelUpgradeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Linear scan over values(). A null code equals no constant, so it also ends in
     * KDBizException.
     */
    public static ModelUpgradeStatusEnum getEnumByCode(String code) {
        for(ModelUpgradeStatusEnum enums : values()) {
            if(enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit ModelUpgradeStatusEnum by " + code);
    }
}
