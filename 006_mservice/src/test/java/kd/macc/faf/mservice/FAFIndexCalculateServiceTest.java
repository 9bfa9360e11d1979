package kd.macc.faf.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.macc.faf.helper.FAFTableDataHelper;

/** FAF's indicator calculation service as other applications call it, with the Algo engine and then with AlgoX. */
class FAFIndexCalculateServiceTest {

    private static final long MARGIN = 98273L;
    private static final long DIM_ORG = 98241L;
    private static final long DIM_PERIOD = 98242L;

    @BeforeAll
    static void loadRows() {
        ConsoleValues.load(FAFIndexCalculateServiceTest.class, "index-base.json");
        // Rebuilt between the two loads so that index-rows.json has a table to go into.
        FAFTableDataHelper.checkAndRebuildEntity(98260L);
        ConsoleValues.load(FAFIndexCalculateServiceTest.class, "index-rows.json");
    }

    @Test
    void calculatesAnIndicatorWithBothEngines() {
        Map<String, Object> dimensions = call("querySelectableGroupDimensions", MARGIN);
        // Compared as a list, so the order of the dimensions counts.
        assertEquals(List.of(DIM_ORG, DIM_PERIOD, 98243L), ((List<?>) dimensions.get("alldimenisons")).stream()
                .map(dimension -> ((DynamicObject) dimension).getPkValue()).collect(Collectors.toList()));
        // Both engines must give exactly these strings, including the four-place scale and the
        // null.
        List<String> comparisons = List.of("[98223, 98201, 0.4000, 6.6667, 0.0250, 14.2857, 0.0500]",
                "[98223, 98202, 0.3333, null, 0.3333, 33.3333, 0.0833]");
        List<String> total = List.of("[0.3507]");
        withEachEngine(algox -> {
            Map<Long, Object[]> params = new LinkedHashMap<>();
            // The period is fixed because year-on-year and period-on-period comparisons require
            // it; the org gets an empty value array.
            params.put(DIM_PERIOD, new Object[] {98223L});
            params.put(DIM_ORG, new Object[0]);
            Map<String, Object> result = call("commitComparisonCalculate", MARGIN, params,
                    Map.of("comparisonType", "00,01,02,03,04"));
            // Each chosen period maps to its year-on-year and period-on-period periods.
            assertEquals(Map.of("yoy", Map.of(98223L, 98221L), "qoq", Map.of(98223L, 98222L)), result.get("comparisonMap"));
            assertEquals(comparisons, rows((String) result.get("cacheId")), "use_culcalgox " + algox);

            Map<String, Object> mix = new LinkedHashMap<>();
            mix.put("comparisonType", "00");
            mix.put("matchs", List.of(Map.of("dimensionid", DIM_ORG, "comparetype", "A", "variable", new Object[] {"02"})));
            Map<String, Object> mixed = call("commitMix", MARGIN, mix);
            assertEquals(total, rows((String) mixed.get("cacheId")), "use_culcalgox " + algox);
        });
    }

    /** Sum, count, average, maximum and minimum of the summarized rows of each org. */
    @Test
    void aggregatesTheSummarizedRows() {
        Map<Long, Object[]> params = Map.of(DIM_ORG, new Object[0]);
        // Averages follow from the sums and counts: 460 / 4 = 115 and 210 / 2 = 105.
        List<String> expected = List.of("98201 460|98202 210", "98201 4|98202 2", "98201 115|98202 105", "98201 160|98202 120",
                "98201 80|98202 90");
        withEachEngine(algox -> {
            List<String> actual = new ArrayList<>();
            // The indices are queried in the same order as expected: sum, count, average, maximum,
            // minimum.
            for (long index : new long[] {98271L, 98274L, 98275L, 98276L, 98277L}) {
                Map<String, Object> result = call("commitComparisonCalculate", index, params, Map.of("comparisonType", "00"));
                List<Row> rows = call("getCalculateResult", result.get("cacheId"), 0, 10);
                // BigDecimals print plain and without trailing zeros, so scale differences between
                // the engines do not count; null prints as "null".
                actual.add(rows.stream().map(row -> Arrays.stream(((AbstractRow) row).values())
                        .map(value -> value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                                : String.valueOf(value)).collect(Collectors.joining(" "))).sorted().collect(Collectors.joining("|")));
            }
            assertEquals(expected, actual, "use_culcalgox " + algox);
        });
    }

    /** A year-on-year comparison needs the values of the period dimension. */
    @Test
    void refusesAComparisonWithoutPeriods() {
        Map<Long, Object[]> params = Map.of(DIM_ORG, new Object[0]);
        KDBizException refused = assertThrows(KDBizException.class,
                () -> call("commitComparisonCalculate", MARGIN, params, Map.of("comparisonType", "01")));
        assertEquals("计算同比/环比,必须限定\"期间\"的值。", refused.getMessage());
    }

    /** Runs the calculation with the Algo engine, then with AlgoX (use_culcalgox false, true). */
    private static void withEachEngine(Consumer<String> calculation) {
        // The finally block resets use_culcalgox to false, so a failure under AlgoX does not leave
        // later tests using it.
        try {
            for (String algox : List.of("false", "true")) {
                // Reloading the parameter row switches the engine before each run.
                ConsoleValues.load("{bos_app_parameter: [{number: 'use_culcalgox', app: 'faf', value: '" + algox + "'}]}", null);
                calculation.accept(algox);
            }
        } finally {
            ConsoleValues.load("{bos_app_parameter: [{number: 'use_culcalgox', app: 'faf', value: 'false'}]}", null);
        }
    }

    private static List<String> rows(String cacheId) {
        List<Row> rows = call("getCalculateResult", cacheId, 0, 10);
        List<String> texts = new ArrayList<>();
        rows.forEach(row -> texts.add(Arrays.toString(((AbstractRow) row).values())));
        // Sorted in natural order, so the comparison does not depend on the order in which each
        // engine returns rows.
        texts.sort(null);
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(String method, Object... args) {
        // An unchecked cast: a wrong expected type shows up as a ClassCastException at the caller.
        return (T) DispatchServiceHelper.invokeBizService("macc", "faf", "FAFIndexCalculateService", method, args);
    }
}
