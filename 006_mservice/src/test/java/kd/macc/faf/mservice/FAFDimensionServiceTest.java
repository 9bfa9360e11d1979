package kd.macc.faf.mservice;

import static kd.macc.faf.mservice.PeriodRows.DIM_BD;
import static kd.macc.faf.mservice.PeriodRows.DIM_ORG;
import static kd.macc.faf.mservice.PeriodRows.DIM_PA;
import static kd.macc.faf.mservice.PeriodRows.bd;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.mservice.result.ServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * A date's period (by indicator or dimension), the previous period and last year's, through FAFDimensionService, for
 * bd_period and pa_analysisperiod dimensions.
 */
class FAFDimensionServiceTest {

    private static final String SERVICE = "FAFDimensionService";

    @BeforeAll
    static void rows() {
        PeriodRows.load();
    }

    @Test
    void looksUpPeriodsOfBothPeriodSources() {
        assertEquals(bd(2042, 2), (Long) call("queryPeriodValueId", 95081L, day("2042-02-15")));
        assertEquals(bd(2042, 2), (Long) call("queryPeriodValueIdByDimensionId", day("2042-02-15"), DIM_BD));
        // The year's last day also falls in the adjustment period; the lookup must still answer
        // period 12.
        assertEquals(bd(2042, 12), (Long) call("queryPeriodValueId", 95081L, day("2042-12-31")), "not the adjustment period");
        assertEquals(bd(2042, 12), (Long) call("queryPeriodValueIdByDimensionId", day("2042-12-31"), DIM_BD), "not the adjustment period");
        assertEquals(Map.of(day("2041-01-31"), bd(2041, 1), day("2042-02-01"), bd(2042, 2)),
            call("queryPeriodIdMapByDimensionId", DIM_BD, List.of(day("2041-01-31"), day("2042-02-01"))));
        assertEquals(bd(2042, 1), (Long) call("queryLastPeriod", DIM_BD, bd(2042, 2)));
        assertEquals(bd(2041, 2), (Long) call("queryLastYearPeriod", DIM_BD, bd(2042, 2)));
        // Across the year boundary the previous period is the one before in the year before, here
        // bd(2041, 4), not a month worked out by subtraction.
        assertEquals(Map.of(bd(2042, 1), bd(2041, 4), bd(2042, 2), bd(2042, 1)),
            call("queryLastPeriodMap", DIM_BD, List.of(bd(2042, 1), bd(2042, 2))));
        assertEquals(Map.of(bd(2042, 1), bd(2041, 1), bd(2042, 2), bd(2041, 2)),
            call("queryLastYearPeriodMap", DIM_BD, List.of(bd(2042, 1), bd(2042, 2))));

        assertEquals(204202L, (Long) call("queryPeriodValueId", 95082L, day("2042-02-15")));
        assertEquals(204202L, (Long) call("queryPeriodValueIdByDimensionId", day("2042-02-15"), DIM_PA));
        assertEquals(Map.of(day("2041-02-28"), 204102L, day("2042-01-01"), 204201L),
            call("queryPeriodIdMapByDimensionId", DIM_PA, List.of(day("2041-02-28"), day("2042-01-01"))));
        assertEquals(204201L, (Long) call("queryLastPeriod", DIM_PA, 204202L));
        assertEquals(204102L, (Long) call("queryLastYearPeriod", DIM_PA, 204202L));
        assertEquals(Map.of(204201L, 204102L, 204202L, 204201L), call("queryLastPeriodMap", DIM_PA, List.of(204201L, 204202L)));
        assertEquals(Map.of(204200L, 204100L, 204202L, 204102L), call("queryLastYearPeriodMap", DIM_PA, List.of(204200L, 204202L)));

        // Called directly, not through call(), so the failed result can be read instead of a
        // value.
        ServiceResult<Long> refused = DispatchServiceHelper.invokeBizService("macc", "faf", SERVICE, "queryLastPeriod", DIM_ORG, bd(2042, 2));
        assertFalse(refused.isSuccess());
        // An organization dimension has no periods, so the service refuses it and names the
        // dimension.
        assertEquals("invoke error: 不支持的期间维度:组织", refused.getMessage());
    }

    private static Date day(String date) {
        // Start of the day in the JVM's default zone; the returned map's Date keys must equal
        // these values exactly.
        return Date.from(LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static <T> T call(String method, Object... args) {
        return PeriodRows.call(SERVICE, method, args);
    }
}
