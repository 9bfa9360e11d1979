package kd.macc.faf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.util.Tuple2;

/** Report item formulas: items refer to values and to other items; an undefined value counts as zero; a cycle is dropped. */
class CalculateUtilsTest {

    @Test
    void resolvesFormulasThroughOtherFormulasAndDropsCycles() {
        Map<String, BigDecimal> values = new HashMap<>();
        values.put("1001", new BigDecimal("100"));
        values.put("1002", new BigDecimal("40"));
        CalculateUtils<BigDecimal> utils = new CalculateUtils<>(values);
        // With this function the undefined item [9999] counts as zero: twice = 140 * 2 - 0 = 280.
        utils.setIfNullFunction(number -> BigDecimal.ZERO);
        Map<String, String> formulas = new HashMap<>();
        formulas.put("sum", "[1001] + [1002]");
        formulas.put("twice", "[sum] * 2 - [9999]");
        formulas.put("loop1", "[loop2] + 1");
        // loop1 and loop2 refer to each other, so neither can be resolved and both are left out,
        // which is why only two results remain.
        formulas.put("loop2", "[loop1] + 1");

        Map<String, BigDecimal> results = new HashMap<>();
        for (Tuple2<String, List<BigDecimal>> result : utils.calculate(formulas)) {
            results.put(result.t1, result.t2.get(0));
        }

        assertEquals(2, results.size(), results::toString);
        // compareTo ignores scale, so 140 and 140.00 are equal here.
        assertEquals(0, new BigDecimal("140").compareTo(results.get("sum")));
        assertEquals(0, new BigDecimal("280").compareTo(results.get("twice")));
    }
}
