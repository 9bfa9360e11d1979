/*
 * Opens the data review report of model J6M with system, model and January passed as custom
 * parameters, then checks its rows, links and traces. Rows are read from the lines the host
 * printed after a mark, so each check takes HOST.printed().size() before acting. Clicking a row's
 * datastatus cell opens a voucher, an adjustment or a trace form, which the test finds as the
 * host's current view and closes. One test inserts more than 10000 summary rows for February to
 * see the query refused, and deletes them afterwards.
 */
package kd.macc.faf.datareview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.report.ReportShowParameter;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;

/** Querying the model J6M's data in pa_data_review2, the rows' hyperlinks, and tracing an allocated or written-off row. */
class DataReviewJobsTest {

    /**
     * One host is shared by all tests; the checks read its printed lines and its current view.
     */
    private static final Host HOST = Host.get();

    @BeforeAll
    static void rows() {
        DataReviewRows.load();
    }

    /**
     * Opened from another form with the system, model and period, the report searches: each summary with its details;
     * a source row links to its voucher, an adjusted one to its adjustment; organizations passed along narrow the rows.
     */
    @Test
    void queriesTheSummariesWithTheirDetailsAndOpensTheirSources() {
        // Marks where this opening's printed rows begin.
        int from = HOST.printed().size();
        HostView review = openReview();
        List<String> rows = DataReviewRows.reportRows("pa_data_review2", from);
        // 6 rows: the summaries with their details, summary first.
        assertEquals(6, rows.size(), rows.toString());
        assertRow(rows.get(0), "汇总/明细=汇总", "主键=98001", "组织=华东公司", "金额=1,200.0000");
        assertRow(rows.get(1), "汇总/明细=明细", "主键=98101", "数据状态=源单", "金额=1,500.0000");
        assertRow(rows.get(5), "主键=98106", "数据状态=调整", "金额=50.0000");

        // The second argument is the row: row 1 is the source detail, which opens its voucher; row
        // 5 is the adjusted one, which opens its adjustment.
        review.click("datastatus", "1");
        assertOpened("gl_voucher", 96801L);
        review.click("datastatus", "5");
        assertOpened("pa_dataadjust", 96901L);

        review.close();

        from = HOST.printed().size();
        // Passing org 96001 narrows the report to 3 rows, the third being the allocated detail
        // 98103 at -300.
        openReview(List.of(96001L)).close();
        rows = DataReviewRows.reportRows("pa_data_review2", from);
        assertEquals(3, rows.size(), rows.toString());
        assertRow(rows.get(2), "主键=98103", "数据状态=分配", "金额=-300.0000");
    }

    /** More than 10000 summary rows under the filter refuse the query; a narrower filter runs it. */
    @Test
    void refusesAQueryOverTheSummaryRowLimit() {
        DBRoute route = DBRoute.of("fias");
        // system_range(1, 10001) inserts ids 990001 to 1000001 for org 96002 in February, one row
        // over the 10000 limit.
        DB.execute(route, "insert into t_pa_j6t (fid, fcollectstatus, forg, fperiod, faccount, famount)"
                + " select 990000 + x, 1, 96002, 96202, 96301, 1 from system_range(1, 10001)");
        // Summary 990000 for org 96001 and its detail 99000 are what the narrower org filter
        // should find.
        DB.execute(route, "insert into t_pa_j6t (fid, fcollectstatus, forg, fperiod, faccount, famount)"
                + " values (990000, 1, 96001, 96202, 96301, 7)");
        DB.execute(route, "insert into t_pa_j6t_d (fid, fsummaryid, forg, fperiod, faccount, famount, fdatastatus)"
                + " values (99000, 990000, 96001, 96202, 96301, 7, 0)");
        HostView review = openReview();
        try {
            review.set("period", "J6-2402", -1);
            // February alone leaves more than 10000 summary rows under the filter, so the query
            // throws.
            KDBizException refused = assertThrows(KDBizException.class, () -> review.invokeOperation("query"));
            assertEquals("查询数据量过大，请添加过滤条件缩小查询范围", refused.getMessage());

            int from = HOST.printed().size();
            // The org filter leaves 2 rows: summary 990000, amount 7, and its detail.
            review.set("org", "J6-E", -1);
            review.invokeOperation("query");
            List<String> rows = DataReviewRows.reportRows("pa_data_review2", from);
            assertEquals(2, rows.size(), rows.toString());
            assertRow(rows.get(0), "主键=990000", "金额=7.0000");
        } finally {
            review.close();
            // Removes the inserted rows so the other tests see the rows as loaded.
            DB.execute(route, "delete from t_pa_j6t where fid >= 990000");
            DB.execute(route, "delete from t_pa_j6t_d where fid = 99000");
        }
    }

    /**
     * The allocated row's processing: the rule's source summary (its amount when the rule ran) and the rule's results
     * (not those another execution made from the same summary); that summary's details then; the execution log's view of
     * the same results, the summary recalculated from them.
     */
    @Test
    void tracesAnAllocatedRowToTheDetailsItCameFrom() {
        HostView review = openReview();
        int from = HOST.printed().size();
        // Row 2 is the allocated detail. Its trace lists the rule's source summary at 1,500, then
        // its two results, -300 and 300.
        review.click("datastatus", "2");
        List<String> rows = DataReviewRows.reportRows("pa_reviewsource", from);
        assertEquals(3, rows.size(), rows.toString());
        assertRow(rows.get(0), "主键=98001", "汇总状态=汇总", "操作=查看", "金额=1,500.0000");
        assertRow(rows.get(1), "主键=98103", "组织=华东公司", "金额=-300.0000");
        assertRow(rows.get(2), "主键=98104", "组织=华西公司", "金额=300.0000");

        // The trace form stays the host's current view until it is closed, so it is kept to close
        // after the form it opens.
        HostView process = HOST.current();
        from = HOST.printed().size();
        // Row 0's operation opens the source summary's details: the summary and the source detail
        // 98101.
        process.click("report_operation", "0");
        rows = DataReviewRows.reportRows("pa_reviewsource2", from);
        assertEquals(2, rows.size(), rows.toString());
        assertRow(rows.get(0), "主键=98001", "金额=1,500.0000");
        assertRow(rows.get(1), "主键=98101", "数据状态=源单");
        HOST.current().close();
        process.close();
        review.close();

        // Opens the execution log's view directly with the log and sub-log ids. The summary
        // recalculated from the results shows 0, because -300 + 300 = 0.
        ReportShowParameter log = new ReportShowParameter();
        log.setFormId("pa_reviewsource3");
        log.setCustomParam("execlogid", 97001L);
        log.setCustomParam("subexeclogid", 97101L);
        log.setCustomParam("report_analysis", "费用分析体系");
        log.setCustomParam("report_analysis_model", "费用分析模型");
        log.setCustomParam("id", 0L);
        log.setCustomParam("isNeedColor", false);
        from = HOST.printed().size();
        HOST.open(log, null).close();
        rows = DataReviewRows.reportRows("pa_reviewsource3", from);
        assertEquals(3, rows.size(), rows.toString());
        assertRow(rows.get(0), "主键=98001", "汇总状态=汇总", "金额=0.0000");
        assertRow(rows.get(2), "主键=98104", "数据状态=分配", "金额=300.0000");
    }

    /**
     * A written-off row traces to the detail row it wrote off, shown with its own amount, and to itself; a row taken from
     * the balance has no execution and can't be traced.
     */
    @Test
    void tracesAWrittenOffRowAndRefusesARowWithNoExecution() {
        HostView review = openReview();
        // February and org J6-N give 4 rows, the last being the written-off row 98109.
        review.set("period", "J6-2402", -1);
        review.set("org", "J6-N", -1);
        int from = HOST.printed().size();
        review.invokeOperation("query");
        List<String> rows = DataReviewRows.reportRows("pa_data_review2", from);
        assertEquals(4, rows.size(), rows.toString());
        assertRow(rows.get(3), "主键=98109", "数据状态=冲销");

        from = HOST.printed().size();
        // Row 3 traces to the allocated row 98107 it wrote off (300) and to itself (-300).
        review.click("datastatus", "3");
        rows = DataReviewRows.reportRows("pa_reviewsource", from);
        assertEquals(2, rows.size(), rows.toString());
        assertRow(rows.get(0), "主键=98107", "数据状态=分配", "金额=300.0000");
        assertRow(rows.get(1), "主键=98109", "数据状态=冲销", "金额=-300.0000");
        HOST.current().close();

        // Row 2 here was taken from the balance. The trace form still opens, but the last printed
        // line is the error.
        review.click("datastatus", "2");
        assertEquals("pa_reviewsource", HOST.current().getEntityId());
        assertEquals("[error] 追溯不到相关的记录", HOST.printed().get(HOST.printed().size() - 1));
        HOST.current().close();
        review.close();
    }

    private static HostView openReview() {
        return openReview(null);
    }

    private static HostView openReview(List<Long> orgs) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("pa_data_review2");
        parameter.setCustomParam("analysis_system", DataReviewRows.SYSTEM);
        parameter.setCustomParam("analysis_model", DataReviewRows.MODEL);
        parameter.setCustomParam("period", DataReviewRows.JAN);
        parameter.setCustomParam("FROM_F7", 1);
        parameter.setCustomParam("showNumber", false);
        // A null org list leaves the rows unnarrowed by organisation.
        parameter.setCustomParam("org", orgs);
        HostView review = HOST.open(parameter, null);
        // Lets the report finish its opening commands, so its rows are printed before callers read
        // them.
        review.afterCommand();
        return review;
    }

    private static void assertOpened(String form, long pk) {
        HostView opened = HOST.current();
        assertEquals(form, opened.getEntityId());
        // The opened form must have loaded the expected record, compared by primary key.
        assertEquals(pk, opened.getModel().getDataEntity().getPkValue());
        opened.close();
    }

    private static void assertRow(String row, String... cells) {
        for (String cell : cells) {
            // Cells are matched as substrings of the printed row, so their order and any other
            // cells don't matter.
            assertTrue(row.contains(cell), "no " + cell + " in " + row);
        }
    }
}
