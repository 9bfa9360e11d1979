/*
 * Defines system variables whose value sets depend on the current user: the user's department and
 * its subordinates, and the business units the user has permission on. Each constant gives a
 * localized caption and a Set<Long> loaded through FAFCommonServiceHelper. The static
 * getValues(Object) accepts one code or a collection of codes and merges their sets. Unknown codes
 * throw KDBizException.
 */
package kd.macc.faf.fas.enums;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.common.FAFCommonServiceHelper;
import kd.macc.faf.enums.FAFCodeEnum;

public enum FAFSystemVariableEnum implements FAFCodeEnum {

    MATCH_SYSTEM_01("01"),//用户所属部门及下级
    MATCH_SYSTEM_02("02"),//当前用户有权限的业务单元
    ;

    private final String code;

    FAFSystemVariableEnum(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    public static FAFSystemVariableEnum getEnum(String code) {
        for (FAFSystemVariableEnum value : FAFSystemVariableEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("不存在的系统变量", "FAFSystemVariableEnum_0", "macc-faf-common"));
    }

    public String getCaption() {
        if (this == FAFSystemVariableEnum.MATCH_SYSTEM_01) {
            return ResManager.loadKDString("用户所属部门及下级", "FAFSystemVariableEnum_1", "macc-faf-common");
        } else if (this == FAFSystemVariableEnum.MATCH_SYSTEM_02) {
            return ResManager.loadKDString("用户业务单元范围", "FAFSystemVariableEnum_2", "macc-faf-common");
        } else {
            return "-";
        }
    }

    /**
     * @see #getValues(Object)
     */
    @Deprecated
    public Set<Long> getValues() {
        // Each call goes to the helper again; nothing is cached in the enum.
        if (this == FAFSystemVariableEnum.MATCH_SYSTEM_01) {
            return FAFCommonServiceHelper.loadSelfOrgAndSubordinate();
        } else if (this == FAFSystemVariableEnum.MATCH_SYSTEM_02) {
            return FAFCommonServiceHelper.loadUserHasPermOrgs();
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * 按系统变量编码获取取值集合
     * @param variable 系统变量编码,可以为String、数组或List
     * @return 可能为null
     */
    public static Set<?> getValues(Object variable) {
        // A single String is resolved directly, and its set is returned as is.
        if (variable instanceof String) {
            return getEnum((String) variable).getValues();
        }
        Object[] tempCodes;
        // Casting to Object[] means reference arrays such as String[] work, while a primitive
        // array such as int[] fails with ClassCastException. A null argument fails before this, at
        // getClass, with NullPointerException.
        if (variable.getClass().isArray()) {
            tempCodes = (Object[]) variable;
        } else if (variable instanceof List) {
            tempCodes = ((List) variable).toArray();
        } else {
            // Any other type, including a Set, yields null.
            return null;
        }
        Set<Object> objs = null;
        // Each element goes through String.valueOf, so ["01","02"] unions both sets. The number 1
        // becomes "1" and a null element becomes "null", and both of those throw KDBizException
        // from getEnum.
        for (Object code : tempCodes) {
            Set<?> values = getValues(String.valueOf(code));
            if (values != null) {
                if (objs == null)
                    objs = new HashSet<>(10);
                objs.addAll(values);
            }
        }
        // Null when the input array or list was empty, so callers must handle null as well as a
        // set. The HashSet keeps only one copy of any id returned by both variables.
        return objs;
    }

}
