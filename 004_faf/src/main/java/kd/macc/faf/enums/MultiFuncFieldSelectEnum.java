/*
 * Ties each multi-function field type code to a DefaultField class. Callers resolve a stored code
 * with getEnumByCode and then call getClazz to get the class behind it. An unknown code throws
 * rather than yielding null.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;
import kd.macc.faf.designer.field.DefaultCombo;
import kd.macc.faf.designer.field.DefaultDate;
import kd.macc.faf.designer.field.DefaultField;
import kd.macc.faf.designer.field.DefaultMulCombo;
import kd.macc.faf.designer.field.DefaultText;

/**
 * <p> 多功能字段类型 </p>
 */
public enum MultiFuncFieldSelectEnum {
    /**
     * 文本类型
     */
    TEXT("text", DefaultText.class),
    /***
     * 日期类型
     */
    DATE("date", DefaultDate.class),
    /***
     * 下拉列表
     */
    COMBO("combo", DefaultCombo.class),
    /***
     * 多选下拉列表
     */
    MULCOMBO("mulcombo", DefaultMulCombo.class);

    private final String code;
    private Class<? extends DefaultField> clazz;

    /**
     * The parameter is a raw Class, so the bound declared on clazz is not checked by the compiler
     * at this assignment.
     */
    MultiFuncFieldSelectEnum(String code, Class clazz) {
        this.code = code;
        this.clazz = clazz;
    }

    public String getCode() {
        return code;
    }

    public Class<? extends DefaultField> getClazz() {
        return clazz;
    }

    /**
     * The match is exact and case-sensitive. A null or unlisted code throws KDBizException.
     */
    public static MultiFuncFieldSelectEnum getEnumByCode(String code){
        for(MultiFuncFieldSelectEnum enums : values()) {
            if(enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit MultiFuncFieldSelectEnum by " + code);
    }

}
