/*
 * Lists the states a result record can carry, each with a string code; the negated codes mark the
 * write-off counterparts of allocation, derivation and adjustment. getEnum turns a stored code
 * back into a constant, and getSubExecEntityname picks the execution log entity for a constant.
 * offstatusSet gives the codes of the negated states.
 */
package kd.macc.faf.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.exception.KDBizException;

/**
 * 数据状态
 *
 */
public enum DataStatusEnum implements FAFCodeEnum {
    /**
     * 源单
     */
    SOURCE("0"),
    /**
     * 分配
     */
    ALLOCATE("1"),
    /**
     * 衍生
     */
    DERIVE("2"),
    /**
     * 调整
     */
    ADJUST("3"),
    /**
     *
     * 冲销
     */
    WRITE_OFF("4"),
    /**
     * 分配冲销取相反数
     */
    OFF_ALLOCATE("-1"),
    /**
     * 衍生冲销取相反数
     */
    OFF_DERIVE("-2"),
    /**
     * 调整冲销
     */
    OFF_ADJUST("-3");


    public static final String fieldname = "datastatus";

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    /**
     * Matching is exact string equality, so null, " 1" or an unlisted code such as "5" ends in a
     * KDBizException instead of null.
     */
    public static DataStatusEnum getEnum(String code) {
        for (DataStatusEnum value : DataStatusEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException("数据状态类型未定义。");
    }


    /**
     * 获取结果单数据状态所关联的执行记录实体
     * 调整及调整冲销为pa_adexeclog，冲销为pa_executionlog，其余为pa_ruleexeclog
     */
    public String getSubExecEntityname() {
        switch (this) {
            case ADJUST:
            case OFF_ADJUST:
                return "pa_adexeclog";
            case WRITE_OFF:
                return "pa_executionlog";
            default:
                return "pa_ruleexeclog";
        }
    }

    /**
     * Builds a new HashSet on each call, holding "-1", "-2" and "-3" but not WRITE_OFF's "4".
     */
    public static Set<String> offstatusSet() {
        return new HashSet<>(Arrays.asList(OFF_ALLOCATE.getCode(), OFF_DERIVE.getCode(), OFF_ADJUST.getCode()));
    }

}
