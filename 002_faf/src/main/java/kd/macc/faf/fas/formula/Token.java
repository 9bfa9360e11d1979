/*
 * Mutable lexical unit of a formula, made of an int kind, its source text and a 1-based start
 * column. The parser reuses NUMBER, VARIABLE and operator tokens directly in the postfix list and
 * adds NEGATE tokens for unary minus.
 */
package kd.macc.faf.fas.formula;

import java.io.Serializable;

/**
 * 指标公式的词法单元
 */
public class Token implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 公式结束 */
    public static final int EOF = 0;
    // 1 ~ 4 为空白（空格、制表符、回车、换行），跳过，不产生词法单元
    /** 数值常量 */
    public static final int NUMBER = 5;
    /** 变量（指标编码） */
    public static final int VARIABLE = 6;
    public static final int PLUS = 7;
    public static final int MINUS = 8;
    public static final int MULTIPLY = 9;
    public static final int DIVIDE = 10;
    public static final int LEFT_BRACKET = 11;
    public static final int RIGHT_BRACKET = 12;
    /** 取负（一元减号），仅出现在后缀表达式中 */
    public static final int NEGATE = 13;

    /** 词法单元类型 */
    public int kind;

    /** 词法单元原文 */
    public String image;

    /** 在公式中的起始列，从 1 开始 */
    public int beginColumn;

    public Token(int kind, String image, int beginColumn) {
        this.kind = kind;
        this.image = image;
        this.beginColumn = beginColumn;
    }

    @Override
    public String toString() {
        // The image is returned, so a postfix list prints as its source text; for example, "-A"
        // prints as [A, -].
        return image;
    }
}
