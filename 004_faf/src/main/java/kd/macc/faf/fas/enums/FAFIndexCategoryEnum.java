/*
 * Distinguishes elementary indexes (code "0") from composite ones (code "1").
 */
package kd.macc.faf.fas.enums;

import kd.macc.faf.enums.FAFCodeEnum;

/**
 * <p>指标类别</p>
 */
public enum FAFIndexCategoryEnum implements FAFCodeEnum {

  ELEMENTARY("0"),//基础指标
  COMPOSITE("1"),//复合指标
  ;

  private final String code;

  FAFIndexCategoryEnum(String code) {
    this.code = code;
  }


  @Override
  public String getCode() {
    return code;
  }


  /**
   * Unknown or null codes return null instead of failing; matching is by exact string, so "00"
   * does not match.
   */
  public static FAFIndexCategoryEnum getEnum(String code) {
    for (FAFIndexCategoryEnum value : FAFIndexCategoryEnum.values()) {
      if (value.getCode().equals(code)) {
        return value;
      }
    }
    return null;
  }
}
