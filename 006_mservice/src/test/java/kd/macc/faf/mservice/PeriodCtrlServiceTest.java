/*
 * Drives the period control service through PeriodRows.call, which dispatches each call to the
 * macc/faf service and unwraps a ServiceResult's data. The first test creates control records for
 * ORG_N and checks that periods close and reopen only in period order. The second test closes
 * 2041-04 for ORG_S while only 2041-01 and 2041-04 have records, waits for the pool threads, and
 * reads back the lock rows and the recalculated amounts. The two tests use different
 * organizations, so neither test's lock rows show up in the other's queries.
 */
package kd.macc.faf.mservice;

import static kd.macc.faf.mservice.PeriodRows.MODEL_BD;
import static kd.macc.faf.mservice.PeriodRows.ORG_N;
import static kd.macc.faf.mservice.PeriodRows.ORG_S;
import static kd.macc.faf.mservice.PeriodRows.SYSTEM;
import static kd.macc.faf.mservice.PeriodRows.bd;
import static kd.macc.faf.mservice.PeriodRows.call;
import static kd.macc.faf.mservice.PeriodRows.lock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.schedule.PoolThreads;
import kd.macc.faf.service.bean.PeriodCtrlResult;
import kd.macc.faf.service.bean.RecordItem;

/** Opening and closing periods through PeriodCtrlService, as the platform dispatches its calls. */
class PeriodCtrlServiceTest {

    /**
     * Service name used by every dispatched call in this class.
     */
    private static final String SERVICE = "PeriodCtrlService";

    @BeforeAll
    static void rows() {
        // Loads the shared rows only on the first call in the JVM, so other period test classes
        // can call it too.
        PeriodRows.load();
    }

    @Test
    void closesAndOpensPeriodsOnlyInTheirOrder() {
        Object[] made = call(SERVICE, "batchCreateCtrlRecord", SYSTEM, MODEL_BD, List.of(ORG_N),
            List.of(bd(2041, 1), bd(2041, 2), bd(2041, 3), bd(2041, 13)), "bd_period");
        // Four periods are passed but three ids come back, because period 13 gets no record.
        assertEquals(3, made.length, "the adjustment period gets no record");
        long jan = lock(MODEL_BD, ORG_N, bd(2041, 1));
        long feb = lock(MODEL_BD, ORG_N, bd(2041, 2));
        long mar = lock(MODEL_BD, ORG_N, bd(2041, 3));
        // Creating a record that already exists returns the existing id rather than a new one.
        assertEquals(feb, ((Number) call(SERVICE, "createCtrlRecord", SYSTEM, MODEL_BD, ORG_N, bd(2041, 2), "bd_period")).longValue());

        // Closing must go in period order, so closing March fails while February is open.
        assertFalse(this.<Boolean>ctrl("closePeriod", mar), "February is still open");
        assertTrue(this.<Boolean>ctrl("closePeriod", jan));
        assertTrue(this.<Boolean>ctrl("closePeriod", feb));
        assertTrue(this.<Boolean>ctrl("closePeriod", mar));
        // Reopening goes the other way: February can only reopen after March does.
        assertFalse(this.<Boolean>ctrl("openPeriod", feb), "March is closed");
        assertTrue(this.<Boolean>ctrl("openPeriod", mar));

        // February stays closed and March was reopened, so checkSingle answers false for February
        // and true for March.
        assertFalse(this.<Boolean>ctrl("checkSingle", MODEL_BD, ORG_N, bd(2041, 2)));
        assertTrue(this.<Boolean>ctrl("checkSingle", MODEL_BD, ORG_N, bd(2041, 3)));
        // The batch check returns JSON, which is parsed into a PeriodCtrlResult on the next line.
        String checked = ctrl("batchCheckPeriod", MODEL_BD, List.of(ORG_N), List.of(bd(2041, 1), bd(2041, 2), bd(2041, 3)));
        PeriodCtrlResult result = SerializationUtils.fromJsonString(checked, PeriodCtrlResult.class);
        assertFalse(result.isSuccess());
        // The ids are sorted so the assertion does not depend on the order of closeItems.
        assertEquals(List.of(bd(2041, 1), bd(2041, 2)),
            result.getCloseItems().stream().map(RecordItem::getPeriodId).sorted().collect(Collectors.toList()));
    }

    /**
     * Closing 2041-04 after 2041-01 closes the periods between, and the background recalculation carries 2041-01's
     * rows up to the closed period (the filled periods and the latest one) and computes their year-to-date amount.
     */
    @Test
    void closingFillsTheMissingPeriodsAndRecalculates() {
        // The fetch-data task for MODEL_BD must report success; its rows are read back from
        // pa_j5tbd below.
        assertTrue(PeriodRows.<Boolean>call("FAFFetchDataScheduleService", "createTableTask", MODEL_BD, "j5tbd", "会计期间模型", Boolean.FALSE));
        ConsoleValues.load(PeriodCtrlServiceTest.class, "period-sums.json");
        // Only January and April get records here; the lock assertion below expects February and
        // March as well.
        call(SERVICE, "batchCreateCtrlRecord", SYSTEM, MODEL_BD, List.of(ORG_S), List.of(bd(2041, 1), bd(2041, 4)), "bd_period");
        assertTrue(this.<Boolean>ctrl("closePeriod", lock(MODEL_BD, ORG_S, bd(2041, 1))));

        // Unlike closing March with February open in the first test, this call succeeds even
        // though February and March have no record.
        assertTrue(this.<Boolean>ctrl("closePeriod", lock(MODEL_BD, ORG_S, bd(2041, 4))));
        // The recalculation runs on pool threads, so the queries below must wait until those
        // threads are idle.
        PoolThreads.awaitQuiet();

        Map<Long, Boolean> locks = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pa_accperiodlock", "period, isopen",
                new QFilter[] {new QFilter("analysismodel", "=", MODEL_BD), new QFilter("choseorg", "=", ORG_S)})) {
            locks.put(row.getLong("period"), row.getBoolean("isopen"));
        }
        // Map.of equality requires exactly these four periods, all closed.
        assertEquals(Map.of(bd(2041, 1), false, bd(2041, 2), false, bd(2041, 3), false, bd(2041, 4), false), locks);
        Map<Long, String> sums = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pa_j5tbd", "period, amount, amountsum",
                new QFilter[] {new QFilter("org", "=", ORG_S)})) {
            sums.put(row.getLong("period"), amount(row, "amount") + "/" + amount(row, "amountsum"));
        }
        // For example, 2041-02 has amount 0, and its year-to-date sum is January's 100 plus 0,
        // which gives "0/100".
        assertEquals(Map.of(bd(2041, 1), "100/100", bd(2041, 2), "0/100", bd(2041, 3), "0/100", bd(2041, 4), "0/100"), sums);
    }

    private static String amount(DynamicObject row, String field) {
        // stripTrailingZeros makes 100.00 into 1E+2, and toPlainString turns that into "100", so
        // the text does not depend on the column's scale.
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /**
     * T is only cast, not checked. The callers write this.<Boolean> so that assertTrue and
     * assertFalse receive a Boolean.
     */
    private <T> T ctrl(String method, Object... args) {
        return PeriodRows.call(SERVICE, method, args);
    }
}
