/*
 * Deprecated classification of a dimension's data source by codes "1" to "5". It adds a scene
 * comparison that treats base-data and period dimensions as one group.
 */
package kd.macc.faf.fas.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.enums.FAFCodeEnum;

@Deprecated
public enum FAFPADimensionTypeEnum implements FAFCodeEnum {

    DATABASE("1"),//基础资料
    ASSISTANTDATA("2"),//辅助资料
    OTHER("3"),//其他资料
    PERIOD("4"),//期间
    DATE("5"),//日期
    ;
    /**
     * Field key that eqScene(DynamicObject) reads from a dimension object.
     */
    public static final String fieldname = "dimensiontype";

    private final String code;

    FAFPADimensionTypeEnum(String code) {
        this.code = code;
    }


    @Override
    public String getCode() {
        return code;
    }


    public static FAFPADimensionTypeEnum getEnum(String code) {
        for (FAFPADimensionTypeEnum value : FAFPADimensionTypeEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * If this constant is DATABASE or PERIOD, either of those two matches, so PERIOD.eqScene("1")
     * is true; every other constant falls back to the plain inherited eq.
     */
    public boolean eqScene(Object code) {
        if (DATABASE.eq(this) || PERIOD.eq(this))
            return DATABASE.eq(code) || PERIOD.eq(code);
        return FAFCodeEnum.super.eq(code);
    }

    /**
     * Reads the type code from the dimension as a string and applies the grouped comparison above.
     */
    public boolean eqScene(DynamicObject dimension) {
        String dimensionType = dimension.getString(fieldname);
        return eqScene(dimensionType);
    }

}
