/*
 * Import system sources coded "0" to "3". getEnumByCode resolves a code, and
 * transImportEnumToOlapEnum carries BCM and EPM over to OlapFromServiceEnum.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

public enum ImportSystemSourceTypeEnum {

    /**
     * 新增
     */
    NEW("0"),
    /**
     * 辅助资料
     */
    ASSTACT("1"),
    /**
     * BCM集成
     */
    BCM("2"),
    /**
     * EPM集成
     */
    EPM("3");



    private final String code;

    ImportSystemSourceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact match only; null or "4" throws a KDBizException naming the code.
     */
    public static ImportSystemSourceTypeEnum getEnumByCode(String code) {
        for (ImportSystemSourceTypeEnum enums : ImportSystemSourceTypeEnum.values()) {
            if (enums.getCode().equals(code))
                return enums;
        }
        throw new KDBizException("not exit ImportDimensionSystemSourceTypeEnum by " + code);
    }

    /**
     * A null argument throws NullPointerException from the enum switch; NEW and ASSTACT return
     * null.
     */
    public static OlapFromServiceEnum transImportEnumToOlapEnum(ImportSystemSourceTypeEnum importSystemSourceTypeEnum){
        switch (importSystemSourceTypeEnum){
            case BCM:
                return OlapFromServiceEnum.BCM;
            case EPM:
                return OlapFromServiceEnum.EPM;
            default:
                return null;
        }
    }
}
