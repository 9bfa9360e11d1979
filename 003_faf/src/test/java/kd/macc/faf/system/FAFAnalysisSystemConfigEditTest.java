package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;

/** The analysis-system workbench: its counts, the list each button shows, and the system opened by "edit". */
class FAFAnalysisSystemConfigEditTest {

    @Test
    void countsTheSystemsObjectsShowsTheirListsAndOpensTheSystem() {
        ConsoleValues.load("""
                {"pa_anasystemsetting": [{"number": "J1WB", "name": "工作台体系"}],
                 "pa_dimension": [{"number": "j1wb_a", "name": "A", "system": "J1WB", "dimensiontype": "3"},
                                  {"number": "j1wb_b", "name": "B", "system": "J1WB", "dimensiontype": "3"}],
                 "pa_measure": [{"number": "j1wb_m", "name": "M", "system": "J1WB"}]}""", null);
        Object system = ConsoleValues.reference("pa_anasystemsetting", "J1WB");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pa_anasystemconfig");
        parameter.setCustomParam("anaSystemId", system);
        HostView config = Host.get().open(parameter, null);

        assertEquals("工作台体系", ((Label) config.getControl("name")).getText());
        assertEquals("2", ((Label) config.getControl("label_dim_number")).getText());
        assertEquals("1", ((Label) config.getControl("label_metric_number")).getText());
        assertEquals("pa_dimension", config.forOperation("delete").getEntityId());
        config.click("metric_setting");
        assertEquals("pa_measure", config.forOperation("delete").getEntityId());

        config.click("edit");
        HostView edit = Host.get().current();
        assertEquals("pa_anasystemsetting", edit.getEntityId());
        assertEquals(system, edit.getModel().getDataEntity().getPkValue());
        edit.close();
        config.close();
    }
}
