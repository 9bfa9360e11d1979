/*
 * Drives the analysis model form through ModelRows, whose rows are loaded once for the class, and
 * checks what the form saves or builds. One test fills the header, picks four dimensions and one
 * measure in the picker dialogs the add buttons open, saves, and reads the stored entries back.
 * The other opens an existing model, creates its data tables through a number dialog, checks the
 * metadata and index, then drops them and checks that the metadata, tables and stored table number
 * are gone. Both tests wait for BackgroundThreads to go idle after opening, before they touch the
 * form.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.form.HostView;
import kd.bos.standin.schedule.BackgroundThreads;

/** Designing an analysis model in its form, and creating and dropping its data tables from there. */
class FAFAnalysisModelEditTest {

    /**
     * Runs once for the class, so both tests work on the same loaded rows rather than reloading
     * them per test.
     */
    @BeforeAll
    static void rows() {
        ModelRows.load();
    }

    @Test
    void designsAModelByPickingDimensionsAndMeasures() {
        // Passing null here, where the table test passes a model id, gives a blank model to
        // design.
        HostView form = ModelRows.open("pa_analysismodel", null);
        // Waits for background work started by the opening, so the fields set next are not raced
        // by it.
        BackgroundThreads.awaitIdle();
        form.set("number", "j2design", -1);
        form.set("name", "设计模型", -1);
        form.set("analysis_system", String.valueOf(ModelRows.SYSTEM), -1);
        form.itemClick("add_dim", null);
        // afterCommand is called after each add click and before the picker is looked up as the
        // current view.
        form.afterCommand();
        HostView picker = ModelRows.current();
        assertEquals("pa_dimension", picker.getEntityId());
        // Rows 0 to 3 are picked, and the saved entry below expects them in that order as org,
        // period, account and channel.
        picker.select(new String[] {"0", "1", "2", "3"});
        picker.ok();
        form.itemClick("add_measure", null);
        form.afterCommand();
        ModelRows.current().select(new String[] {"0"});
        ModelRows.current().ok();
        // Both pickers were closed with ok, so control is back on the model form before the save.
        assertSame(form, ModelRows.current());
        form.invokeOperation("save");

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), "pa_analysismodel");
        List<String> dimensions = saved.getDynamicObjectCollection("dimension_entry").stream()
                .map(row -> row.getDynamicObject("dimension").getString("number") + ":" + row.getString("necessity_dim"))
                .collect(Collectors.toList());
        // Each entry reads as dimension number and necessity flag. Channel's flag is empty, so its
        // string ends at the colon: "channel:".
        assertEquals(List.of("org:0", "period:1", "account:2", "channel:"), dimensions);
        assertEquals("amount", saved.getDynamicObjectCollection("measure_entry").get(0).getDynamicObject("measure").getString("number"));
        // The test never sets the period type or account table, so these check values filled in by
        // the save or by the picked dimensions.
        assertEquals(92003L, saved.getLong("periodtype_id"));
        assertEquals(92006L, saved.getLong("accounttable_id"));
        form.close();
    }

    @Test
    void createsAndDropsTheModelsTables() {
        HostView form = ModelRows.open("pa_analysismodel", ModelRows.TABLE_MODEL);
        BackgroundThreads.awaitIdle();
        form.itemClick("create_table", null);
        HostView config = ModelRows.current();
        // J2-Table has upper case and a hyphen. After ok the dialog stays current, and no
        // pa_j2table_d metadata exists.
        config.getModel().setValue("number", "J2-Table");
        config.click("btnok");
        assertSame(config, ModelRows.current(), "a table number with upper case and '-' is refused");
        assertFalse(MetadataDao.checkNumber("pa_j2table_d"));

        // With a valid number the dialog closes, and the stored table number gets a dyn prefix:
        // j2table becomes dynj2table, with entities pa_dynj2table and pa_dynj2table_d.
        config.getModel().setValue("number", "j2table");
        config.click("btnok");
        assertSame(form, ModelRows.current());
        assertEquals("dynj2table", form.getModel().getValue("tablenumber"));
        assertTrue(MetadataDao.checkNumber("pa_dynj2table") && MetadataDao.checkNumber("pa_dynj2table_d"));
        // The lambda reads only the first matching row, so a one-name list shows that the detail
        // table has an index ending in SUMMARYID.
        assertEquals(List.of("IDX_PA_DYNJ2TABLE_DSUMMARYID"), DB.query(DBRoute.of("fias"),
                "select index_name from information_schema.indexes where table_name = 'T_PA_DYNJ2TABLE_D' and index_name like '%SUMMARYID'",
                rs -> rs.next() ? List.of(rs.getString(1)) : List.of()));

        // Right after the click, both metadata entries, every T_PA_DYNJ2TABLE table and the
        // model's table number must be gone.
        form.itemClick("drop_table", null);
        assertFalse(MetadataDao.checkNumber("pa_dynj2table") || MetadataDao.checkNumber("pa_dynj2table_d"));
        assertEquals(0, ModelRows.count("select count(*) from information_schema.tables where table_name like ?", "T_PA_DYNJ2TABLE%"));
        // Reloads from storage rather than reading the form, so the empty table number is checked
        // as saved.
        assertEquals("", BusinessDataServiceHelper.loadSingle(ModelRows.TABLE_MODEL, "pa_analysismodel").getString("tablenumber"));
        form.close();
    }
}
