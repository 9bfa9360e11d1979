/*
 * Lists the ways a parameter value is compared: inclusion in a set ("0"), date-range matching
 * ("1") and direct matching ("A").
 */
package kd.macc.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.FAFCodeEnum;

public enum FAFParamsCompareEnum implements FAFCodeEnum {


    COMPARE_IN_0("0"),//包含于
    COMPARE_DATE_BETWEEN_AND_1("1"),//时间区间匹配
    COMPARE_MATCHING_A("A"),//匹配
    ;

    private final String code;

    FAFParamsCompareEnum(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    /**
     * Unlike the index enums, an unknown code throws KDBizException. Codes are case-sensitive
     * strings, so "a" is rejected.
     */
    public static FAFParamsCompareEnum getEnum(String code) {
        for (FAFParamsCompareEnum value : FAFParamsCompareEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("不支持的参数比较方式", "FAFParamsCompareEnum_0", "macc-faf-common"));
    }
}
