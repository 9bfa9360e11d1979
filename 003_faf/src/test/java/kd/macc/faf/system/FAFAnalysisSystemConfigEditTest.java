/*
 * Loads two analysis systems with their dimensions, measures and a mapping, opens the
 * pa_anasystemconfig workbench for the first system, and checks what it shows and opens. The
 * system id goes in as the anaSystemId custom parameter. The counts, the list filters, the new
 * mapping and the edit form must all carry that same id.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;

/** The analysis-system workbench: its counts, the system's rows in the list each button shows, a new mapping's system, and the system opened by "edit". */
class FAFAnalysisSystemConfigEditTest {

    @Test
    void countsTheSystemsObjectsShowsTheirListsAndOpensTheSystem() {
        // J1WB owns two dimensions and one measure, while the other measure and the only mapping
        // belong to J1WB2. The workbench must therefore show 2 dimensions, 1 measure and 0
        // mappings.
        ConsoleValues.load("""
                {"pa_anasystemsetting": [{"number": "J1WB", "name": "工作台体系"}, {"number": "J1WB2", "name": "另一体系"}],
                 "pa_dimension": [{"number": "j1wb_a", "name": "A", "system": "J1WB", "dimensiontype": "3"},
                                  {"number": "j1wb_b", "name": "B", "system": "J1WB", "dimensiontype": "3"}],
                 "pa_measure": [{"number": "j1wb_m", "name": "M", "system": "J1WB"}, {"number": "j1wb_m2", "name": "M2", "system": "J1WB2"}],
                 "pa_mappingrelationship": [{"number": "j1wb_map", "name": "MAP", "anasystem": "J1WB2"}]}""", null);
        Object system = ConsoleValues.reference("pa_anasystemsetting", "J1WB");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pa_anasystemconfig");
        parameter.setCustomParam("anaSystemId", system);
        HostView config = Host.get().open(parameter, null);

        assertEquals("工作台体系", ((Label) config.getControl("name")).getText());
        assertEquals("2", ((Label) config.getControl("label_dim_number")).getText());
        assertEquals("1", ((Label) config.getControl("label_metric_number")).getText());
        // The workbench opens on the dimension list, so delete targets pa_dimension until a
        // setting button switches the list.
        assertEquals("pa_dimension", config.forOperation("delete").getEntityId());
        config.click("metric_setting");
        assertEquals("pa_measure", config.forOperation("delete").getEntityId());
        // The printed line shows that the list was filtered on the system field with this id, not
        // just that it holds one row.
        assertTrue(Host.get().printed().contains("[list] pa_measure: 1 row(s), filter system = " + system));
        config.click("mapping_setting");
        // Mappings are filtered on anasystem rather than system, and the J1WB2 mapping is
        // excluded, so zero rows show.
        assertTrue(Host.get().printed().contains("[list] pa_mappingrelationship: 0 row(s), filter anasystem = " + system));
        // A mapping created from the filtered list must come preset with the workbench's system.
        config.forOperation("new").invokeOperation("new");
        HostView mapping = Host.get().current();
        assertEquals(system, mapping.getModel().getDataEntity().getDynamicObject("anasystem").getPkValue());
        mapping.close();

        // edit opens the system's own pa_anasystemsetting record, keyed by the same id.
        config.click("edit");
        HostView edit = Host.get().current();
        assertEquals("pa_anasystemsetting", edit.getEntityId());
        assertEquals(system, edit.getModel().getDataEntity().getPkValue());
        edit.close();
        config.close();
    }
}
