package kd.macc.faf.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.algo.AlgoXJobs;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.schedule.BackgroundThreads;
import kd.bos.standin.schedule.PoolThreads;

/** FAFFetchDataScheduleService on the model J3VM: its tables, summary, calculation, complement and scheduled fetch. */
class FAFFetchDataScheduleServiceTest {

    private static final long MODEL = 93241L;
    private static final long ORG = 93211L;

    @BeforeAll
    static void rows() {
        ConsoleValues.load(FAFFetchDataScheduleServiceTest.class, "fetch-service-rows.json");
    }

    /**
     * Imported detail rows of January and March are summed, then their year-to-date measure runs, then February is
     * complemented from January; the scheduled fetch takes the vouchers of the period holding today.
     */
    @Test
    void summarisesCalculatesComplementsAndFetchesTheCurrentPeriod() {
        // The tables must exist before the detail rows are loaded into pa_j3svc_d.
        assertEquals(Boolean.TRUE, call("createTableTask", MODEL, "j3svc", "J3服务模型", false));
        ConsoleValues.load("{\"pa_j3svc_d\": [{\"j3vorg\": 93211, \"j3vperiod\": \"J3S-01\", \"j3vaccount\": \"J3SA1\", \"j3vamount\": 100},"
                + " {\"j3vorg\": 93211, \"j3vperiod\": \"J3S-03\", \"j3vaccount\": \"J3SA1\", \"j3vamount\": 50}]}", null);

        call("summaryModelTask", MODEL);
        // Summary copies the amounts; the year-to-date column stays 0 until the calculation runs.
        assertEquals("J3S-01 100 0, J3S-03 50 0", summary());
        call("calculateModelLazyTask", MODEL);
        // Year to date in March is 100 + 50 = 150, even though February has no row yet.
        assertEquals("J3S-01 100 100, J3S-03 50 150", summary());
        call("createComplementTask", MODEL, Set.of(ORG), "bd_period", Set.of(94202401L, 94202402L, 94202403L));
        // February gets a row with amount 0, and its year to date is carried from January as 100.
        assertEquals("J3S-01 100 100, J3S-02 0 100, J3S-03 50 150", summary());

        // The scheduled fetch takes only the period holding today, so a period is built for the
        // current month at run time, with id 94000000 + year * 100 + month and running from the
        // first day to the last.
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        ConsoleValues.load("{\"bd_period\": [{\"id\": " + (94_000_000L + month.getYear() * 100L + month.getMonthValue())
                + ", \"number\": \"J3S-NOW\", \"periodtype\": 94, \"periodyear\": " + month.getYear() + ", \"periodnumber\": "
                + month.getMonthValue() + ", \"begindate\": \"" + month + "\", \"enddate\": \"" + month.plusMonths(1).minusDays(1)
                + "\", \"isadjustperiod\": false}], \"gl_voucher\": [{\"billno\": \"J3SV1\", \"org\": 93211, \"period\": \"J3S-NOW\","
                + " \"entries\": [{\"account\": \"J3SA1\", \"creditlocal\": 70}]}]}", null);
        DynamicObject param = BusinessDataServiceHelper.loadSingle(ConsoleValues.reference("pa_syncdataparam", "J3SVP"), "pa_syncdataparam");
        call("createManageDataTask", Map.of(param.getPkValue(), param));
        // Only the current period's voucher is fetched, and its credit of 70 becomes both its
        // amount and its year to date.
        assertEquals("J3S-01 100 100, J3S-02 0 100, J3S-03 50 150, J3S-NOW 70 70", summary());
    }

    private static Object call(String method, Object... args) {
        Object result = DispatchServiceHelper.invokeBizService("macc", "faf", "FAFFetchDataScheduleService", method, args);
        // The tasks run on AlgoX jobs, background threads and pool threads; waiting for all three
        // makes the next assertion see their writes.
        AlgoXJobs.awaitIdle();
        BackgroundThreads.awaitIdle();
        PoolThreads.awaitQuiet();
        return result;
    }

    /** The summary rows of the org: "period amount ytd", by period number. */
    private static String summary() {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : QueryServiceHelper.query("pa_j3svc", "j3vperiod.number period, j3vamount, j3vytd",
                new QFilter[] {new QFilter("j3vorg", "=", ORG)}, "period")) {
            text.append(text.length() == 0 ? "" : ", ").append(row.getString("period")).append(' ')
                    .append(plain(row.getBigDecimal("j3vamount"))).append(' ').append(plain(row.getBigDecimal("j3vytd")));
        }
        return text.toString();
    }

    private static String plain(BigDecimal value) {
        // stripTrailingZeros turns 100.0000 into 100, and toPlainString keeps it from printing as
        // 1E+2.
        return value.stripTrailingZeros().toPlainString();
    }
}
