package kd.macc.faf.datareview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.macc.faf.dataquery.dto.TraceInfo;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.util.FAFTableUtil;

/** How a detail row of the model J6T-M is traced back to what made it. */
class AnalysisModelDataQueryTest {

    /**
     * A derived row traces to its source summary (merged, as of its rule's execution) and to the rows of that same
     * execution; a write-off row to the row it wrote off, as of its execution; a row with no execution can't be traced.
     */
    @Test
    void tracesARowToTheExecutionThatMadeIt() {
        ConsoleValues.load(AnalysisModelDataQueryTest.class, "trace-base.json");
        if (!FAFTableUtil.createOrDropTable(96105L, FAFWorkTaskTypeEnum.Create_Table_Task, "j6trace", "追溯表", false)) {
            throw new IllegalStateException("the tables of J6T-M weren't made");
        }
        ConsoleValues.load(AnalysisModelDataQueryTest.class, "trace-rows.json");
        AnalysisModelDataQuery query = new AnalysisModelDataQuery(96105L);

        TraceInfo derived = query.traceThrow(96133L);
        assertEquals("pa_j6trace", derived.getSourceEntityname());
        assertTrue(derived.isMergeData());
        assertEquals(96121L, derived.getSourceId());
        assertEquals(1706688000000L, derived.getExecTime());
        assertEquals("pa_j6trace_d", derived.getTargetEntityname());
        assertEquals(Set.of(96132L, 96133L), ids(derived));

        TraceInfo writeOff = query.traceThrow(96135L);
        assertEquals("pa_j6trace_d", writeOff.getSourceEntityname());
        assertFalse(writeOff.isMergeData());
        assertEquals(96132L, writeOff.getSourceId());
        assertEquals(1706774400000L, writeOff.getExecTime());
        assertEquals(Set.of(96135L), ids(writeOff));

        KDBizException untraced = assertThrows(KDBizException.class, () -> query.traceThrow(96131L));
        assertEquals("追溯不到相关的记录", untraced.getMessage());
    }

    private static Set<Long> ids(TraceInfo trace) {
        return QueryServiceHelper.query(trace.getTargetEntityname(), "id", trace.getTargetQfilters().toArray(new QFilter[0]))
                .stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
    }
}
