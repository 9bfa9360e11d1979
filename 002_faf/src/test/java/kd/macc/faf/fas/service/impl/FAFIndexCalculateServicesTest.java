package kd.macc.faf.fas.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.macc.faf.fas.IndexRows;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.ICalculateService;

/** The Algo and the AlgoX calculation of indicators give the same values: comparisons of a composite indicator, every aggregate. */
class FAFIndexCalculateServicesTest {

    @BeforeAll
    static void loadRows() {
        IndexRows.load();
    }

    /** Growth amounts and rates (in %) against last year's and last month's period; no previous value: no rate. */
    @Test
    void comparesACompositeIndicatorWithPreviousPeriods() {
        Map<Long, Object[]> params = new LinkedHashMap<>();
        params.put(IndexRows.DIM_ORG, new Object[0]);
        params.put(IndexRows.DIM_PERIOD, new Object[] {IndexRows.PERIOD_5203});
        List<String> expected = List.of(
                "98201 98223 0.4 6.6667 0.025 14.2857 0.05",
                "98202 98223 0.3333 null 0.3333 33.3333 0.0833");
        assertEquals(expected, rows(new FAFIndexAlgoCalculateServiceImpl(), IndexRows.MARGIN, params, "00,01,02,03,04"));
        assertEquals(expected, rows(new FAFIndexAlgoxCalculateServiceImpl(), IndexRows.MARGIN, params, "00,01,02,03,04"));
    }

    /** Sum, count, average, maximum and minimum of the summarized rows of each org. */
    @Test
    void aggregatesTheSummarizedRows() {
        Map<Long, Object[]> params = new LinkedHashMap<>();
        params.put(IndexRows.DIM_ORG, new Object[0]);
        long[] indexes = {98271L, 98274L, 98275L, 98276L, 98277L};
        List<String> expected = List.of("98201 460|98202 210", "98201 4|98202 2", "98201 115|98202 105", "98201 160|98202 120",
                "98201 80|98202 90");
        for (ICalculateService service : List.of(new FAFIndexAlgoCalculateServiceImpl(), new FAFIndexAlgoxCalculateServiceImpl())) {
            List<String> actual = new ArrayList<>();
            for (long index : indexes) {
                actual.add(String.join("|", rows(service, index, params, "00")));
            }
            assertEquals(expected, actual, service.getClass().getSimpleName());
        }
    }

    /** The service's result rows, each its values separated by spaces (decimals without trailing zeros), in key order. */
    private static List<String> rows(ICalculateService service, long index, Map<Long, Object[]> params, String comparisonType) {
        FAFIndex fasIndex = FAFIndexDynamicObject.create(index).calculate(new LinkedHashMap<>(params), comparisonType);
        fasIndex.setRequestSource("service");
        String cacheId = (String) service.commit(fasIndex).get("cacheId");
        List<String> rows = new ArrayList<>();
        for (Row row : Algo.getCacheDataSet(cacheId).getList(0, 100)) {
            List<String> values = new ArrayList<>();
            Arrays.stream(((AbstractRow) row).values()).forEach(value -> values.add(value instanceof BigDecimal
                    ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value)));
            rows.add(String.join(" ", values));
        }
        rows.sort(null);
        return rows;
    }
}
