/*
 * Turns an index formula into tokens, parses them by recursive descent into a postfix list, and
 * evaluates that list with BigDecimal arithmetic. Call compile once and then call calculate once
 * per data row, supplying variable values through a lookup function. tryCalculate runs the same
 * compile step but only for validation. Lexical and syntax errors are raised as ParseException
 * with localized messages that give 1-based column positions. During evaluation, a null operand or
 * a zero divisor yields null rather than an exception.
 */
package kd.macc.faf.fas.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * 指标公式解析与计算
 * <pre>
 *     公式由指标编码（变量）、数值常量、四则运算符 + - * / 与括号组成，如：(A001 + A002) / 2；
 *     支持一元正负号；变量之间以空格或运算符分隔。
 * </pre>
 */
public class FormulaCalculatorHelper {

    /**
     * Resource application name that every localized error message in this class is loaded under.
     */
    private static final String RES_APP = "macc-faf-business";

    /** 数值常量：123、123.45、.5 */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+(\\.\\d*)?|\\.\\d+");

    private FormulaCalculatorHelper() {
    }

    /**
     * 将公式拆分为词法单元（不含结束符），只做词法检查
     *
     * @param formula 公式
     * @return 词法单元队列
     * @throws ParseException 公式含非法字符时抛出
     */
    public static List<Token> resolveFormulaAsTokenList(String formula) throws ParseException {
        // A null formula gives an empty list; compile then appends only EOF, and the parser
        // reports a missing operand at column 1.
        List<Token> tokens = new ArrayList<>();
        if (formula == null) {
            return tokens;
        }
        int length = formula.length();
        int pos = 0;
        while (pos < length) {
            char c = formula.charAt(pos);
            // Columns are 1-based so that error messages match what a user counts; for example, in
            // "A001 % 2" the '%' sits at column 6.
            int column = pos + 1;
            if (Character.isWhitespace(c)) {
                pos++;
                continue;
            }
            // Each operator or bracket is a single character and becomes its own token, so
            // "A001+2" needs no spaces to split.
            int kind = operatorKind(c);
            if (kind != -1) {
                tokens.add(new Token(kind, String.valueOf(c), column));
                pos++;
                continue;
            }
            // Any character that is not whitespace, an operator, a bracket or a word character
            // stops tokenizing with an error at its column.
            if (!isWordChar(c)) {
                throw new ParseException(String.format(ResManager.loadKDString("第 %1$s 列存在非法字符“%2$s”。",
                        "FormulaCalculatorHelper_0", RES_APP, new Object[0]), column, c));
            }
            // 连续的字母、数字、下划线、小数点：数值常量或变量
            int end = pos;
            // The scan is greedy over letters, digits, '_' and '.'; letters include non-ASCII
            // letters because Character.isLetterOrDigit is used.
            while (end < length && isWordChar(formula.charAt(end))) {
                end++;
            }
            String image = formula.substring(pos, end);
            // The whole word must match NUMBER_PATTERN to count as a number, so "12.5" is a number
            // while "2A" or "1.2.3" become variables.
            kind = NUMBER_PATTERN.matcher(image).matches() ? Token.NUMBER : Token.VARIABLE;
            tokens.add(new Token(kind, image, column));
            pos = end;
        }
        return tokens;
    }

    /**
     * 试算：完整解析公式，检查其词法与语法
     *
     * @param formula 公式
     * @throws ParseException 公式不合法时抛出
     */
    public static void tryCalculate(String formula) throws ParseException {
        // The postfix result is discarded; only the ParseException matters here.
        compile(formula);
    }

    /**
     * 将公式解析为后缀表达式（逆波兰式），供 {@link #calculate(List, Function)} 反复计算
     *
     * @param formula 公式
     * @return 后缀表达式
     * @throws ParseException 公式不合法时抛出
     */
    public static List<Token> compile(String formula) throws ParseException {
        List<Token> tokens = resolveFormulaAsTokenList(formula);
        // EOF sits one column past the end, so errors at the end point just after the last
        // character; for example, "A001 +" has length 6, so EOF is at column 7.
        int endColumn = formula == null ? 1 : formula.length() + 1;
        tokens.add(new Token(Token.EOF, "", endColumn));
        Parser parser = new Parser(tokens);
        parser.expression();
        Token rest = parser.current();
        // If parsing stops before EOF, two operands stand next to each other, as in "A001 A002",
        // which reports a missing operator before "A002" at column 6.
        if (rest.kind != Token.EOF) {
            throw new ParseException(String.format(ResManager.loadKDString("第 %1$s 列“%2$s”之前缺少运算符。",
                    "FormulaCalculatorHelper_1", RES_APP, new Object[0]), rest.beginColumn, rest.image));
        }
        // For example, "(A001 + A002) / 2" compiles to A001 A002 + 2 /; brackets never appear in
        // the postfix list.
        return parser.postfix;
    }

    /**
     * 计算后缀表达式
     * <pre>
     *     任一运算数为 null 时结果为 null；除数为 0 时结果为 null。
     * </pre>
     *
     * @param postfix 后缀表达式
     * @param variables 变量取值
     * @return 计算结果
     */
    public static BigDecimal calculate(List<Token> postfix, Function<String, BigDecimal> variables) {
        // Each postfix token pushes at most one value, so a stack as long as the list can never
        // overflow.
        BigDecimal[] stack = new BigDecimal[postfix.size()];
        int top = -1;
        for (Token token : postfix) {
            switch (token.kind) {
                case Token.NUMBER:
                    stack[++top] = new BigDecimal(token.image);
                    break;
                case Token.VARIABLE:
                    // The lookup function may return null, and that null then spreads through
                    // operate to the final result.
                    stack[++top] = variables.apply(token.image);
                    break;
                case Token.NEGATE:
                    // Unary minus replaces the top value in place and keeps null as null.
                    stack[top] = stack[top] == null ? null : stack[top].negate();
                    break;
                default:
                    // The right operand is popped first, so for A B - the result is A minus B, not
                    // B minus A.
                    BigDecimal right = stack[top--];
                    BigDecimal left = stack[top];
                    stack[top] = operate(token.kind, left, right);
                    break;
            }
        }
        // A list produced by compile always reduces to exactly one value, which is left in slot 0.
        return stack[0];
    }

    private static BigDecimal operate(int kind, BigDecimal left, BigDecimal right) {
        // Any null operand makes the whole sub-result null, for example A001 + null gives null.
        if (left == null || right == null) {
            return null;
        }
        switch (kind) {
            case Token.PLUS:
                return left.add(right);
            case Token.MINUS:
                return left.subtract(right);
            case Token.MULTIPLY:
                return left.multiply(right);
            case Token.DIVIDE:
                // A zero divisor gives null instead of letting BigDecimal throw
                // ArithmeticException.
                if (right.signum() == 0) {
                    return null;
                }
                // DECIMAL128 limits the quotient to 34 significant digits, so 1 / 3 gives 0.333…
                // instead of throwing for a non-terminating expansion.
                return left.divide(right, MathContext.DECIMAL128);
            default:
                // The kinds that reach this switch are the four binary operators, because brackets
                // and EOF never enter the postfix list.
                throw new IllegalStateException("unknown operator kind: " + kind);
        }
    }

    /**
     * Returns -1 for any character that is not one of the six single-character operator or bracket
     * tokens.
     */
    private static int operatorKind(char c) {
        switch (c) {
            case '+':
                return Token.PLUS;
            case '-':
                return Token.MINUS;
            case '*':
                return Token.MULTIPLY;
            case '/':
                return Token.DIVIDE;
            case '(':
                return Token.LEFT_BRACKET;
            case ')':
                return Token.RIGHT_BRACKET;
            default:
                return -1;
        }
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    /**
     * 递归下降语法分析，同时生成后缀表达式
     * <pre>
     *     expression := term (("+" | "-") term)*
     *     term       := unary (("*" | "/") unary)*
     *     unary      := ("+" | "-") unary | primary
     *     primary    := NUMBER | VARIABLE | "(" expression ")"
     * </pre>
     */
    private static class Parser {

        /**
         * The token list must end with EOF, so that current() never reads past the end while the
         * parser looks ahead.
         */
        private final List<Token> tokens;
        private final List<Token> postfix = new ArrayList<>();
        private int pos = 0;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        Token current() {
            return tokens.get(pos);
        }

        /**
         * Operators at the same level are applied left to right; for example, "A - B - C" produces
         * A B - C -.
         */
        void expression() throws ParseException {
            term();
            while (current().kind == Token.PLUS || current().kind == Token.MINUS) {
                Token operator = tokens.get(pos++);
                term();
                // The operator is appended only after its right operand's postfix, which is what
                // gives the postfix order.
                postfix.add(operator);
            }
        }

        /**
         * Multiplication and division sit one level deeper than + and -, so "A + B * C" produces A
         * B C * +.
         */
        void term() throws ParseException {
            unary();
            while (current().kind == Token.MULTIPLY || current().kind == Token.DIVIDE) {
                Token operator = tokens.get(pos++);
                unary();
                postfix.add(operator);
            }
        }

        void unary() throws ParseException {
            Token token = current();
            // Unary plus is consumed and emits nothing, so "+A" compiles exactly like "A".
            if (token.kind == Token.PLUS) {
                pos++;
                unary();
            } else if (token.kind == Token.MINUS) {
                pos++;
                unary();
                // NEGATE follows its operand and binds tighter than * and /, so "-A * B" produces
                // A NEGATE B *.
                postfix.add(new Token(Token.NEGATE, token.image, token.beginColumn));
            } else {
                primary();
            }
        }

        void primary() throws ParseException {
            Token token = current();
            if (token.kind == Token.NUMBER || token.kind == Token.VARIABLE) {
                pos++;
                postfix.add(token);
            } else if (token.kind == Token.LEFT_BRACKET) {
                pos++;
                expression();
                Token close = current();
                // The error names both columns; for example, "(A + B" reports a missing ")" at
                // column 7 for the "(" at column 1.
                if (close.kind != Token.RIGHT_BRACKET) {
                    throw new ParseException(String.format(ResManager.loadKDString("第 %1$s 列缺少右括号“)”，与第 %2$s 列的左括号“(”对应。",
                            "FormulaCalculatorHelper_2", RES_APP, new Object[0]), close.beginColumn, token.beginColumn));
                }
                pos++;
            } else if (token.kind == Token.EOF) {
                // Reached when the formula ends where an operand is expected, for example "A +" or
                // an empty formula.
                throw new ParseException(String.format(ResManager.loadKDString("第 %s 列公式不完整，缺少运算数。",
                        "FormulaCalculatorHelper_3", RES_APP, new Object[0]), token.beginColumn));
            } else {
                // Reached when an operator or ")" stands where an operand is expected, for example
                // the second '*' in "A * * B".
                throw new ParseException(String.format(ResManager.loadKDString("第 %1$s 列“%2$s”处缺少运算数。",
                        "FormulaCalculatorHelper_4", RES_APP, new Object[0]), token.beginColumn, token.image));
            }
        }
    }
}
