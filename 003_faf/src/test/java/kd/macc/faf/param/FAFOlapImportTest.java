/*
 * Tests two imports into an analysis system: dimensions from a BCM model, through the dimension
 * list's bcm dialog, and measures from combinations of members of EPM dimensions, through the
 * faf_dimmember form. Each test seeds its own rows through ConsoleValues and uses its own system
 * id, SYSTEM for BCM and SYSTEM + 1 for EPM, so their rows don't mix. The helpers pick the first
 * row of a picker, choose a dimension and members for an entry row, find a row by field text, and
 * count rows by filter. Results are checked by querying the stored dimensions, mappings and
 * measures.
 */
package kd.macc.faf.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;
import kd.macc.faf.dto.ResultDTO;

/** Dimensions of a BCM model and measures from members of an EPM model's dimensions, imported into an analysis system. */
class FAFOlapImportTest {

    /**
     * Id of the BCM test's analysis system. SYSTEM + 1, 9404002, is the EPM test's; both match the
     * ids seeded in each test.
     */
    private static final long SYSTEM = 9_404_001L;

    @Test
    void importsBcmDimensionsAndDeletingOneRemovesItsMapping() {
        ConsoleValues.load("""
                {"pa_anasystemsetting": [{"id": 9404001, "number": "J4I1", "name": "合并分析"}],
                 "bcm_model": [{"id": 1840400000000100, "number": "J4CONS", "name": "集团合并"}],
                 "bcm_dimension": [
                   {"id": 1840400000000110, "number": "Scenario", "name": "情景", "model": 1840400000000100, "membermodel": "bcm_member"},
                   {"id": 1840400000000120, "number": "Currency", "name": "币种", "model": 1840400000000100, "membermodel": "bcm_member"}]}""", null);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("pa_dimension");
        // The system passed here is the one the imported dimension is then queried under.
        parameter.setCustomParam("anaSystemId", SYSTEM);
        HostView list = Host.get().open(parameter, null);
        // The bcm item opens the import dialog as the host's current view.
        list.itemClick("bcm", null);
        HostView select = Host.get().current();
        pickFirst(select, "system");
        // Finds Scenario by its number, so the pick doesn't depend on the order the dialog lists
        // dimensions. Only Scenario is imported, not Currency.
        select.select(new String[] {"entryentity", String.valueOf(row(select, "dimnumber", "Scenario"))});
        select.click("btnok");

        // queryOne on the system alone relies on the one dimension imported into it.
        DynamicObject dimension = QueryServiceHelper.queryOne("pa_dimension", "id,name,systemsource,dimensionsource",
                new QFilter[] {new QFilter("system", "=", SYSTEM)});
        assertEquals("情景", dimension.getString("name"));
        assertEquals("2", dimension.getString("systemsource"));
        // dimensionsource takes the seeded dimension's membermodel, bcm_member.
        assertEquals("bcm_member", dimension.getString("dimensionsource"));
        // The mapping is found by the new dimension's id and carries the BCM dimension number and
        // model id.
        DynamicObject mapping = QueryServiceHelper.queryOne("faf_cmdimmapping", "cmdimnumber,cmmodel,membermodel",
                new QFilter[] {new QFilter("dimension", "=", dimension.getLong("id"))});
        assertEquals("Scenario", mapping.getString("cmdimnumber"));
        assertEquals(1840400000000100L, mapping.getLong("cmmodel"));
        assertTrue(Host.get().printed().contains("[message] 成功保存1条维度"));

        // Deleting the imported dimension from the list also removes its mapping: none remain for
        // the system afterwards.
        list.select(new String[] {"0"});
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertEquals(0, count("faf_cmdimmapping", new QFilter("analysis_system", "=", SYSTEM)));
        list.close();
    }

    @Test
    void importsMeasuresOfMemberCombinationsOnceEach() {
        // Channel has two child members and Product has one; each root member carries its
        // dimension's own number and has no parent.
        ConsoleValues.load("""
                {"pa_anasystemsetting": [{"id": 9404002, "number": "J4I2", "name": "预算分析"}],
                 "epm_model": [{"id": 1840400000000200, "number": "J4BGT", "name": "全面预算"}],
                 "epm_dimension": [
                   {"id": 1840400000000210, "number": "Channel", "name": "渠道", "model": 1840400000000200, "membermodel": "epm_member"},
                   {"id": 1840400000000220, "number": "Product", "name": "产品", "model": 1840400000000200, "membermodel": "epm_member"}],
                 "epm_member": [
                   {"id": 1840400000000211, "number": "Channel", "name": "渠道", "model": 1840400000000200, "dimension": 1840400000000210},
                   {"id": 1840400000000212, "number": "J4CH1", "name": "线上", "model": 1840400000000200, "dimension": 1840400000000210, "parent": 1840400000000211},
                   {"id": 1840400000000213, "number": "J4CH2", "name": "线下", "model": 1840400000000200, "dimension": 1840400000000210, "parent": 1840400000000211},
                   {"id": 1840400000000221, "number": "Product", "name": "产品", "model": 1840400000000200, "dimension": 1840400000000220},
                   {"id": 1840400000000222, "number": "J4P1", "name": "手机", "model": 1840400000000200, "dimension": 1840400000000220, "parent": 1840400000000221}]}""", null);
        HostView form = openMemberImport();
        // Entry row 0 takes dimension row 0 with member rows 1 and 2, which the assertions show
        // are J4CH1 and J4CH2. Entry row 1 takes J4P1. Crossing {J4CH1, J4CH2} with {J4P1} gives
        // two measures, 线上_手机 and 线下_手机, each with one mapping entry per dimension: four entries
        // in all.
        chooseMembers(form, 0, 0, "1", "2");
        // The second dimension needs its own entry row.
        form.invokeOperation("newentry");
        chooseMembers(form, 1, 1, "1");
        form.click("btnok");

        List<String> measures = new ArrayList<>();
        // Ordered by measure number, then entry seq, so the list compared below has a fixed order.
        for (DynamicObject row : QueryServiceHelper.query("faf_epmmeasuremapping",
                "measure.name,entryentity.epmdimnumber,entryentity.membernumber",
                new QFilter[] {new QFilter("analysis_system", "=", SYSTEM + 1)}, "measure.number,entryentity.seq")) {
            // Each line is measure name, dimension number and member number, for example
            // "线上_手机:Channel=J4CH1".
            measures.add(row.getString("measure.name") + ":" + row.getString("entryentity.epmdimnumber") + "=" + row.getString("entryentity.membernumber"));
        }
        assertEquals(List.of("线上_手机:Channel=J4CH1", "线上_手机:Product=J4P1", "线下_手机:Channel=J4CH2", "线下_手机:Product=J4P1"), measures);

        // the same combination again is refused, the measures stay as they are
        form = openMemberImport();
        // A fresh form on the same system. Picking 线上 with 手机 again repeats a stored combination.
        chooseMembers(form, 0, 0, "1");
        form.invokeOperation("newentry");
        chooseMembers(form, 1, 1, "1");
        form.click("btnok");
        // The refusal comes back as a ResultDTO with one failure and a message naming the
        // combination; the measure count stays at 2.
        ResultDTO refused = (ResultDTO) form.returnedData();
        assertEquals(1, refused.getFailure());
        assertEquals("所选维度成员(线上_手机)已在当前分析体系存在，不能重复生成", refused.getMessage());
        assertEquals(2, count("pa_measure", new QFilter("system", "=", SYSTEM + 1)));
    }

    private static HostView openMemberImport() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("faf_dimmember");
        parameter.setCustomParam("systemimport", "epm");
        // The target system for the measures; systemimport selects the EPM import.
        parameter.setCustomParam("analysis_system", SYSTEM + 1);
        HostView form = Host.get().open(parameter, null);
        // Fills system with the first row its picker offers before any dimension is chosen.
        pickFirst(form, "system");
        return form;
    }

    /** In the row, the dimension in that row of the dimension list and the members in those rows of the member picker. */
    private static void chooseMembers(HostView form, int row, int dimensionRow, String... memberRows) {
        form.select(new String[] {"entryentity", String.valueOf(row)});
        form.click("dimension");
        HostView dimensions = Host.get().current();
        dimensions.select(new String[] {String.valueOf(dimensionRow)});
        dimensions.ok();
        form.click("dimmember");
        HostView members = Host.get().current();
        // The selection starts with the tree entry's key, followed by the member row indexes; for
        // example, "1", "2" gives {treeentryentity, 1, 2}.
        String[] selection = new String[memberRows.length + 1];
        selection[0] = "treeentryentity";
        System.arraycopy(memberRows, 0, selection, 1, memberRows.length);
        members.select(selection);
        members.click("btnok");
    }

    private static void pickFirst(HostView form, String key) {
        // Clicks the field, then confirms row 0 of the picker it opens. Both calls go to the
        // host's current view, which is that picker until ok.
        form.click(key);
        Host.get().current().select(new String[] {"0"});
        Host.get().current().ok();
    }

    /** The row of the form's entry whose field holds the text. */
    private static int row(HostView view, String field, String text) {
        // Searches entryentity only; no match fails the test instead of returning -1.
        for (int i = 0; i < view.getModel().getEntryRowCount("entryentity"); i++) {
            if (text.equals(view.getModel().getValue(field, i))) {
                return i;
            }
        }
        throw new AssertionError("no row with " + field + " " + text);
    }

    private static int count(String entity, QFilter filter) {
        // Counts the matching rows by querying only their ids.
        return QueryServiceHelper.query(entity, "id", new QFilter[] {filter}).size();
    }
}
