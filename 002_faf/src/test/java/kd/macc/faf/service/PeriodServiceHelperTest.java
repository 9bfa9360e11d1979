/*
 * Checks how PeriodServiceHelper creates period-control records and checks them, on rows loaded
 * once for the class. One test opens January and closes March on one model. A check of January
 * alone passes; a check that also covers later periods fails and names March. The other test works
 * on a second model, so the two don't share records. It creates records by organisation/period
 * pairs: an adjustment period gets none, and a pair named twice or already recorded keeps its
 * single record.
 */
package kd.macc.faf.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.standin.form.ConsoleValues;
import kd.macc.faf.service.bean.PeriodCtrlResult;
import kd.macc.faf.service.bean.RecordItem;

/** The period control rules the fetch, the import and the period services rest on. */
class PeriodServiceHelperTest {

    private static final long SYSTEM = 95052L;
    private static final long MODEL_BD = 95093L;
    private static final long MODEL_PA = 95094L;
    private static final long ORG = 95021L;
    private static final long BD_JAN = 95072204101L;
    private static final long BD_ADJUST = 95072204113L;

    @BeforeAll
    static void rows() {
        ConsoleValues.load(PeriodServiceHelperTest.class, "period-rows.json");
    }

    /** January is open and March closed: January passes a check of itself, not one that also checks the periods after it. */
    @Test
    void aLaterClosedPeriodFailsOnlyTheCheckOfWhatFollows() {
        // Asks for open records over 204100 and 204101. Only one comes back, because 204100 is the
        // year and not a leaf period.
        Object[] open = PeriodServiceHelper.batchCreateCtrlRecord(SYSTEM, MODEL_PA, List.of(ORG), List.of(204100L, 204101L), "pa_analysisperiod");
        assertEquals(1, open.length, "the year is no leaf period");
        // The pair overload with status "0" records 204103, March, as closed.
        PeriodServiceHelper.batchCreateCtrlRecord(SYSTEM, MODEL_PA, List.of(Map.of(ORG, 204103L)), "pa_analysisperiod", "0");

        assertTrue(PeriodServiceHelper.checkPeriodOrgList(MODEL_PA, List.of(ORG), List.of(204101L), false));
        // Passing true also checks the periods after January, so March's closed record fails it.
        assertFalse(PeriodServiceHelper.checkPeriodOrgList(MODEL_PA, List.of(ORG), List.of(204101L), true));
        assertTrue(PeriodServiceHelper.checkPeriodOrgList(MODEL_PA, List.of(ORG), List.of(204102L), false));
        // February's check of itself passed above. With later periods included, the result fails
        // and lists exactly March in its close items.
        PeriodCtrlResult after = PeriodServiceHelper.checkPeriodOrgTuple(MODEL_PA, List.of(Map.of(ORG, 204102L)), true);
        assertFalse(after.isSuccess());
        assertEquals(List.of(204103L), after.getCloseItems().stream().map(RecordItem::getPeriodId).collect(Collectors.toList()));
    }

    /** Records by org/period pair: adjustment periods get none, a pair named twice or already recorded keeps its record. */
    @Test
    void pairRecordsAreMadeForPostingPeriodsOnce() {
        Object[] made = PeriodServiceHelper.batchCreateCtrlRecord(SYSTEM, MODEL_BD,
            List.of(Map.of(ORG, BD_JAN), Map.of(ORG, BD_ADJUST), Map.of(ORG, BD_JAN)), "bd_period");
        assertEquals(1, made.length);
        // Asking again for the recorded pair returns the same record ids instead of making new
        // ones.
        assertArrayEquals(made, PeriodServiceHelper.batchCreateCtrlRecord(SYSTEM, MODEL_BD, List.of(Map.of(ORG, BD_JAN)), "bd_period"));
        // For the adjustment period alone no record is made, and the result is null rather than an
        // empty array.
        assertNull(PeriodServiceHelper.batchCreateCtrlRecord(SYSTEM, MODEL_BD, List.of(ORG), List.of(BD_ADJUST), "bd_period"));
    }
}
