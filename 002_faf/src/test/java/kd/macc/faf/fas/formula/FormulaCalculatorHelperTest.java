package kd.macc.faf.fas.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The indicator formula's grammar: precedence, brackets, signs, and the parser's messages. */
class FormulaCalculatorHelperTest {

    private static final Map<String, BigDecimal> VALUES = Map.of("A001", new BigDecimal("6"), "A002", new BigDecimal("2"),
            "ZERO", BigDecimal.ZERO);

    @Test
    void calculatesWithPrecedenceBracketsAndSigns() throws ParseException {
        assertEquals(0, new BigDecimal("10").compareTo(calculate("A001 + A002 * 2")));
        assertEquals(0, new BigDecimal("16").compareTo(calculate("(A001 + A002) * 2")));
        assertEquals(0, new BigDecimal("2.5").compareTo(calculate("-A001 / -A002 - .5")));
        assertEquals(0, new BigDecimal("1").compareTo(calculate("A001 - A002 - 3")));
        assertNull(calculate("A001 / ZERO"));
        assertNull(calculate("A001 + A001 / (A002 - 2)"));
    }

    @Test
    void refusesMalformedFormulasWithTheirPlace() {
        assertEquals("第 13 列缺少右括号“)”，与第 1 列的左括号“(”对应。", message("(A001 + A002"));
        assertEquals("第 7 列公式不完整，缺少运算数。", message("A001 +"));
        assertEquals("第 6 列“A002”之前缺少运算符。", message("A001 A002"));
        assertEquals("第 6 列存在非法字符“#”。", message("A001 # A002"));
        assertEquals("第 8 列“/”处缺少运算数。", message("A001 * / A002"));
        assertEquals("第 6 列“)”之前缺少运算符。", message("A001 ) + A002"));
        assertEquals(List.of("A001", "A002"), variables("(A001 + 2.5) / A002"));
    }

    private static BigDecimal calculate(String formula) throws ParseException {
        return FormulaCalculatorHelper.calculate(FormulaCalculatorHelper.compile(formula), VALUES::get);
    }

    private static String message(String formula) {
        return assertThrows(ParseException.class, () -> FormulaCalculatorHelper.tryCalculate(formula)).getMessage();
    }

    private static List<String> variables(String formula) {
        try {
            return FormulaCalculatorHelper.resolveFormulaAsTokenList(formula).stream()
                    .filter(token -> token.kind == Token.VARIABLE).map(token -> token.image).collect(Collectors.toList());
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }
}
