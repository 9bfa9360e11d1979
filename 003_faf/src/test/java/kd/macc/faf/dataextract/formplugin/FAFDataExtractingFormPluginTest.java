package kd.macc.faf.dataextract.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.system.ModelRows;
import kd.macc.faf.util.FAFTableUtil;

/**
 * Fetching from the data-sync form, by the task engine, and by AlgoX when use_algox is on: J3M's vouchers, and J4BGT's
 * EPM data set, whose cube's cells of the chosen organisations and periods (mapped to EPM members) become detail rows,
 * one a combination of members, the accounts A01/A02 as rev/cost.
 */
class FAFDataExtractingFormPluginTest {

    /** March maps to the member M03, which has no cells yet: it brings no rows. */
    private static final List<String> CUBE_ROWS = List.of("J4O1 J4-01 E01 M01 CH01 1000 600", "J4O1 J4-01 E01 M01 CH02 400 0",
            "J4O1 J4-02 E01 M02 CH01 1200 0", "J4O2 J4-01 E02 M01 CH02 300 0", "J4O2 J4-02 E02 M02 CH02 0 150");

    @BeforeAll
    static void rows() {
        FetchRows.load();
        ConsoleValues.load(FAFDataExtractingFormPluginTest.class, "olap-fetch-rows.json");
        // Each model's tables must exist before a fetch writes into them; a table that isn't made
        // fails the whole class here.
        assertTrue(FAFTableUtil.createOrDropTable(9_404_101L, FAFWorkTaskTypeEnum.Create_Table_Task, "j4bgt", "预算分析", false));
        assertTrue(FAFTableUtil.createOrDropTable(93_042L, FAFWorkTaskTypeEnum.Create_Table_Task, "j3daily", "J3日收入", false));
    }

    /**
     * Detail rows from the vouchers (the amount by the scheme's condition: credits only; the channel by its default),
     * summed by dimensions, missing periods complemented, the year-to-date measure calculated; the form shows the run's total and counts.
     */
    @Test
    void fetchesDetailsSummariesComplementsAndTheYearToDateMeasure() {
        HostView form = FetchRows.fetch();
        FetchRows.await();
        form.afterCommand();

        assertEquals("取数已完成：", form.getModel().getValue("statusinfo"));
        // Four detail rows fetched, four written, none failed.
        assertEquals(" 数据量共 4 条， 成功 4 0", counts(form));
        // The four detail amounts, largest first; no "?" mark, so every row got the scheme's
        // default channel.
        assertEquals("100 70 40 0", FetchRows.details());
        // J3O1's year-to-date runs 100, 100 + 0 = 100, 100 + 40 = 140; the rows with amount 0
        // (J3O1 J3-02, J3O2 J3-03) are the complemented periods.
        assertEquals("J3O1 J3-01 100 100\nJ3O1 J3-02 0 100\nJ3O1 J3-03 40 140\n"
                + "J3O2 J3-02 70 70\nJ3O2 J3-03 0 70\n", FetchRows.summary());
        // 210 = 100 + 0 + 40 + 70 + 0, and 480 = 100 + 100 + 140 + 70 + 70.
        assertEquals("210 480", FetchRows.totals());
        form.close();
    }

    /** With the app parameter use_algox on, the fetch runs as AlgoX jobs (data sync, then summary) to the same totals. */
    @Test
    void fetchesThroughAlgoXToTheSameTotals() {
        useAlgoX(true);
        // The parameter is saved, so the finally block has to turn it off again or the later tests
        // would also run through AlgoX.
        try {
            HostView form = FetchRows.fetch();
            FetchRows.await();
            form.afterCommand();

            // AlgoX ends with its own status text, without the colon the task engine's run shows.
            assertEquals("取数已完成", form.getModel().getValue("statusinfo"));
            assertEquals("100 70 40 0", FetchRows.details());
            assertEquals("210 480", FetchRows.totals());
            form.close();
        } finally {
            useAlgoX(false);
        }
    }

    /** J3DM, whose period dimension is a date, fetched by a date range through AlgoX: each fetch ends done and frees the model for the next. */
    @Test
    @Timeout(30)
    void fetchesADateModelThroughAlgoXTwice() {
        useAlgoX(true);
        try {
            List<String> shown = new ArrayList<>();
            // The second run only ends done if the first freed the model; @Timeout bounds a run
            // that never finishes.
            for (int run = 0; run < 2; run++) {
                HostView form = ModelRows.open("pa_dataextracting", null);
                form.set("analysis_system", "J3SYS", -1);
                form.set("analysismodel", "J3DM", -1);
                form.set("org", "J3O1,J3O2", -1);
                // A date range in place of accountperiod, as J3DM's period dimension is a date.
                form.set("range_startdate", "2024-01-01", -1);
                form.set("range_enddate", "2024-03-31", -1);
                form.invokeOperation("fetchdata");
                FetchRows.await();
                form.afterCommand();
                shown.add((String) form.getModel().getValue("statusinfo"));
                form.close();
            }
            assertEquals(List.of("取数已完成", "取数已完成"), shown);
        } finally {
            useAlgoX(false);
        }
    }

    /**
     * J4BGT's cube fetched by the task engine, which writes 0 for a measure without cells; the form counts the cube's
     * data points (each a combination of the members of every dimension) as fetched and written.
     */
    @Test
    void fetchesTheCellsOfTheChosenMembersIntoTheModel() {
        // The counts are data points, not rows, so six need not match the five rows read back.
        assertEquals(List.of("取数已完成：", " 数据量共 6 条， 成功 6 0"), fetchCube());
        assertEquals(CUBE_ROWS, cubeRows());
    }

    /** Through AlgoX (which ends with its own status) the cube is read by a CubeInput, to the same rows. */
    @Test
    void fetchesTheCubeThroughAlgoXToTheSameRows() {
        useAlgoX(true);
        try {
            List<String> shown = fetchCube();
            // Drops the counts entry, leaving the status and any tips to compare.
            shown.remove(1);
            assertEquals(List.of("取数已完成"), shown);
            // AlgoX leaves a measure without cells empty, where the task engine writes 0
            assertEquals(CUBE_ROWS, cubeRows().stream().map(row -> row.replace("null", "0")).toList());
        } finally {
            useAlgoX(false);
        }
    }

    /** A filter of the data source whose members the cube's model doesn't have (Channel CH09) is refused: nothing is fetched. */
    @Test
    void refusesWhenNoChosenMemberIsTheModels() {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(ConsoleValues.reference("pa_datasourceconfig", "J4DS"), "pa_datasourceconfig");
        DynamicObject filter = source.getDynamicObjectCollection("entryentity").addNew();
        filter.set("dimensionnum", "Channel");
        // CH09 is no member of the cube's model, so every chosen Channel member is invalid.
        filter.set("dimensiontext_tag", "[{\"number\": \"CH09\"}]");
        SaveServiceHelper.save(new DynamicObject[] {source});
        try {
            List<String> shown = fetchCube();
            shown.remove(1);
            assertEquals(List.of("取数时发生错误。", "[tip] Channel 维度所选择的成员均无效，请重新选择"), shown);
            // Nothing is written; fetchCube emptied the detail table before fetching.
            assertEquals(List.of(), cubeRows());
        } finally {
            // clear() drops every filter entry of the source, not only the one this test added, so
            // the later fetches run without a filter.
            source.getDynamicObjectCollection("entryentity").clear();
            SaveServiceHelper.save(new DynamicObject[] {source});
        }
    }

    private static void useAlgoX(boolean on) {
        // Saved for the app faf under use_algox, with "true" or "false" as text.
        DynamicObject parameter = BusinessDataServiceHelper.newDynamicObject("bos_app_parameter");
        parameter.set("number", "use_algox");
        parameter.set("app", "faf");
        parameter.set("value", String.valueOf(on));
        SaveServiceHelper.save(new DynamicObject[] {parameter});
    }

    /** J4BGT's detail rows emptied, then fetched from the form for both organisations and the three periods: the status, the counts, then the tips shown. */
    private static List<String> fetchCube() {
        // Emptied first so cubeRows shows only this fetch's rows.
        DeleteServiceHelper.delete("pa_j4bgt_d", new QFilter[0]);
        // Marks where this run's printed lines begin, so tips from earlier tests aren't collected.
        int from = Host.get().printed().size();
        HostView form = FetchRows.fetch("J4F1", "J4BGT", "J4O1,J4O2", "J4-01,J4-02,J4-03");
        FetchRows.await();
        form.afterCommand();
        List<String> shown = new ArrayList<>(List.of((String) form.getModel().getValue("statusinfo"), counts(form)));
        Host.get().printed().subList(from, Host.get().printed().size()).stream().filter(line -> line.startsWith("[tip]")).forEach(shown::add);
        form.close();
        return shown;
    }

    /** What the form shows of the run's counts: "executioninfo successcout failcount". */
    private static String counts(HostView form) {
        // Plain string joining: a field without a value shows as "null"; executioninfo brings its
        // own leading space.
        return form.getModel().getValue("executioninfo") + " " + form.getModel().getValue("successcout") + " " + form.getModel().getValue("failcount");
    }

    /** The detail rows: "org period entity budgetperiod channel rev cost", ordered. */
    private static List<String> cubeRows() {
        List<String> rows = new ArrayList<>();
        // Ordered by org, period and channel, the order CUBE_ROWS is written in.
        for (DynamicObject row : QueryServiceHelper.query("pa_j4bgt_d", "j4org.number,j4period.number,j4ent.number,j4bp.number,j4chl.number,j4rev,j4cost",
                null, "j4org.number,j4period.number,j4chl.number")) {
            // A measure without a value prints as "null" through plain.
            rows.add(String.join(" ", row.getString("j4org.number"), row.getString("j4period.number"), row.getString("j4ent.number"),
                    row.getString("j4bp.number"), row.getString("j4chl.number"), FetchRows.plain(row.getBigDecimal("j4rev")),
                    FetchRows.plain(row.getBigDecimal("j4cost"))));
        }
        return rows;
    }
}
