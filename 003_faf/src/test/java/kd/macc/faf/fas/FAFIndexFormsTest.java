/*
 * Tests the indicator form's formula editor and its trial calculation report, over rows loaded
 * once for the class. The editor is driven both by button clicks and by setting its text directly,
 * and confirm closes it only for a valid formula; the saved indicator is then read back. The trial
 * calculation removes one parameter row, changes a value and the comparison types, refreshes, and
 * compares the printed report and Qing lines. Both tests read the host's printed lines, so each
 * assertion takes the last lines right after the step that printed them.
 */
package kd.macc.faf.fas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.system.ModelRows;

/** The indicator's forms: the formula editor, the trial calculation report and its Qing page, on index-base.json and index-rows.json. */
class FAFIndexFormsTest {

    /**
     * One host for the whole class; its current view and printed lines are what every test reads.
     */
    private static final Host HOST = Host.get();

    @BeforeAll
    static void loadRows() {
        ConsoleValues.load(FAFIndexFormsTest.class, "index-base.json");
        // Rebuilds the entity for 98260 between the two loads, so the rows in index-rows.json go
        // into a table that exists.
        FAFTableDataHelper.checkAndRebuildEntity(98260L);
        ConsoleValues.load(FAFIndexFormsTest.class, "index-rows.json");
    }

    /** Indicators and operators clicked into the editor make the formula; a formula with a syntax error can't be confirmed. */
    @Test
    void composesAFormulaInTheEditor() {
        HostView index = ModelRows.open("pa_fasindex", null);
        index.set("number", "J8I9", -1);
        index.set("name", "成本率", -1);
        index.set("system", "J8-SYS", -1);
        index.set("createorg", "J8-EAST", -1);
        index.set("category", "1", -1);
        // The editor opens as the host's current view.
        index.click("formula");
        HostView editor = HOST.current();
        assertEquals("pa_fasfomulacalculation", editor.getEntityId());
        // Each click or pick appends to the formula, and the translation shows indicator names, so
        // J8I2 and J8I1 read as 成本 and 收入 in the assertion.
        editor.click("button_leftbracket");
        pick(editor, "J8I2");
        editor.click("button_add");
        pick(editor, "J8I1");
        editor.click("button_rightbracket");
        editor.click("button_division");
        pick(editor, "J8I1");
        assertEquals("( 成本 + 收入 ) / 收入", editor.getModel().getValue("text_formulatranslation"));

        // Setting the text directly bypasses the buttons; the missing right bracket makes is_valid
        // false.
        editor.set("text_formula", "(J8I2 + J8I1 / J8I1", -1);
        assertFalse((Boolean) editor.getModel().getValue("is_valid"));
        // Confirming an invalid formula prints an error and leaves the editor open. The text has
        // 19 characters, so column 20 in the message is the position just past its end, where the
        // right bracket was expected.
        editor.invokeOperation("confirm");
        assertEquals("[error] 语法错误:\r\n第 20 列缺少右括号“)”，与第 1 列的左括号“(”对应。", HOST.printed().get(HOST.printed().size() - 1));
        assertFalse(editor.isClosed());

        // A valid formula closes the editor and is written back to the indicator: indicator names
        // in formula, numbers in indexformula.
        editor.set("text_formula", "J8I2 / J8I1", -1);
        editor.invokeOperation("confirm");
        assertTrue(editor.isClosed());
        assertTrue(index.invokeOperation("save").isSuccess());
        index.close();
        // The form was opened new, so the saved id is looked up by number.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("pa_fasindex", "id",
                new QFilter[] {new QFilter("number", "=", "J8I9")}).get("id"), "pa_fasindex");
        assertEquals("成本 / 收入", stored.getString("formula"));
        assertEquals("J8I2 / J8I1", stored.getString("indexformula"));
        // The arguments keep the order they appear in the formula, J8I2 first.
        assertEquals(List.of("J8I2", "J8I1"), stored.getDynamicObjectCollection("indexformulaargs").stream()
                .map(row -> row.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList()));
    }

    /** The trial calculation of a composite indicator by org for a period with its growth rates (%), then in Qing. */
    @Test
    void trialCalculatesAnIndicatorAndShowsItInQing() {
        // Opens the stored indicator with id 98273.
        HostView index = ModelRows.open("pa_fasindex", 98273L);
        index.invokeOperation("trialcalculate");
        HostView report = HOST.current();
        assertEquals("pa_fasindex_testcalculate", report.getEntityId());
        // Removes parameter row 2 and sets row 1's value ids before refresh, so the report is
        // computed with the changed parameters.
        report.select(new String[] {"entryentityparams", "2"});
        report.invokeOperation("deleteentry");
        report.set("valueids", "98223", 1);
        // Comma-wrapped codes. The three chosen give the value columns after the indicator, which
        // reappear on the Qing page as _c00_, _c01_ and _c03_.
        report.set("comparisontypes", ",00,01,03,", -1);
        report.invokeOperation("refresh");
        // A zero divisor prints #DIV/0! in the report, while the Qing row below leaves that cell
        // empty. Each printed block is a header plus two rows, hence last(3).
        assertEquals(List.of("[report] pa_fasindex_testcalculate: 2 row(s)",
                "  0: 组织=华东  期间=2052年3期  毛利率=0.4000  同比增长率=6.6667  环比增长率=14.2857",
                "  1: 组织=华南  期间=2052年3期  毛利率=0.3333  同比增长率=#DIV/0!  环比增长率=33.3333"), last(3));

        report.invokeOperation("baritemapqing");
        HostView qing = HOST.current();
        assertEquals("pa_fasindex_qing", qing.getEntityId());
        assertEquals(List.of("[qing] 2 row(s)",
                "  0: _id_j8org=98201  j8org=华东  j8period=2052年3期  _c00_=0.4  _c01_=6.6667  _c03_=14.2857",
                "  1: _id_j8org=98202  j8org=华南  j8period=2052年3期  _c00_=0.3333  _c01_=  _c03_=33.3333"), last(3));
        qing.invokeOperation("save");
        // Saving the Qing page is checked by counting t_qing_bill rows in the sys route.
        Integer bills = DB.query(DBRoute.of("sys"), "select count(*) from t_qing_bill", rs -> rs.next() ? rs.getInt(1) : 0);
        assertEquals(1, bills);
        qing.close();
        report.close();
        index.close();
    }

    /** Clicks the editor's row of that indicator. */
    private static void pick(HostView editor, String number) {
        // Matches on indexnumber rather than position, so the order the editor lists indicators
        // doesn't matter; an unknown number fails the test.
        DynamicObjectCollection rows = editor.getModel().getEntryEntity("indexentry");
        for (int i = 0; i < rows.size(); i++) {
            if (number.equals(rows.get(i).getString("indexnumber"))) {
                editor.select(new String[] {"indexentry", String.valueOf(i)});
                return;
            }
        }
        throw new AssertionError("the editor offers no indicator " + number);
    }

    /**
     * The last count printed lines, read right after the step that printed them.
     */
    private static List<String> last(int count) {
        List<String> printed = HOST.printed();
        return printed.subList(printed.size() - count, printed.size());
    }
}
