/*
 * Each expression kind carries an integer value from 0 to 2, read through getValue. DynamicText
 * makes the field tree wrap node ids in braces.
 */
package kd.macc.faf.util;

/**
 * 公式编辑器中的表达式类型
 */
public enum ExpressionType {
  /**
   * 取数公式
   */
  Formula(0),
  
  /**
   * 计算条件
   */
  Condition(1),
  
  /**
   * 动态文本
   */
  DynamicText(2);
  
  private int value;
  
  private ExpressionType(int value) {
    this.value = value;
  }
  /**
   * 值
   * 
   * @return 枚举的值
   */
  public int getValue() {
    return this.value;
  }
}
