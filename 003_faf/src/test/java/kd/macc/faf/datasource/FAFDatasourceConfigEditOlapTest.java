/*
 * Tests the data source config form for an EPM source. The parameter values are picked in a nested
 * setting dialog and shown as names, then an entry row takes a dimension from the dimension
 * picker. The saved record keeps the picked records as ids in a JSON tag and the dimension number
 * in the entry.
 */
package kd.macc.faf.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;
import kd.macc.faf.system.ModelRows;

/** An EPM data source: its parameters picked in the parameter setting, then a filter row on one of the model's dimensions. */
class FAFDatasourceConfigEditOlapTest {

    @Test
    void setsTheParametersAndPicksADimensionOfTheModel() {
        // Seeds one model, one dataset and one dimension of that model, and a parameter template.
        // In the template, the dataset parameter names system as the parameter it relies on, with
        // model as its filter field.
        ConsoleValues.load("""
                {"epm_model": [{"number": "J1EB", "name": "预算体系"}],
                 "epm_dataset": [{"number": "J1DS", "name": "预算数据集", "model": "J1EB"}],
                 "epm_dimension": [{"number": "J1Entity", "name": "组织", "model": "J1EB"}],
                 "pa_paramtemplate": [{"number": "epmparam", "name": "EPM参数", "entryentity": [
                   {"paramnumber": "system", "paramname": "体系", "datatype": "1", "objecttype": "epm_model", "isinput": true, "requesttype": "0"},
                   {"paramnumber": "dataset", "paramname": "数据集", "datatype": "1", "objecttype": "epm_dataset",
                    "requesttype": "0", "relyparamnumber": "system", "filter": "model"}]}]}""", null);
        HostView form = ModelRows.open("pa_datasourceconfig", null);
        form.set("number", "j1_ds", -1);
        form.set("name", "预算数据", -1);
        form.set("datasource_type", "6", -1);

        form.click("paramsrcname");
        // Kept in a variable because each picker opened from it becomes the host's current view.
        // After a picker's ok, the setting is clicked again through this reference.
        HostView setting = Host.get().current();
        setting.click("paramvalue", "0");
        Host.get().current().select(new String[] {"0"});
        Host.get().current().ok();
        // The dataset is picked second, after the system, since the dataset parameter relies on
        // the system value.
        setting.click("paramvalue", "1");
        Host.get().current().select(new String[] {"0"});
        Host.get().current().ok();
        setting.click("save");
        // The field shows the picked names joined by a comma, in parameter order; the ids go to
        // paramsrc_tag.
        assertEquals("预算体系,预算数据集", form.getModel().getValue("paramsrcname"));

        // The dimension field belongs to an entry row, so a row is added before it is clicked.
        form.invokeOperation("newentry");
        form.click("dimensionfield");
        HostView dimensions = Host.get().current();
        assertEquals("faf_dimensionselectf7", dimensions.getEntityId());
        // Row 0 of the picker's entryentity is expected to be J1Entity, the one seeded dimension,
        // as the last assertion checks.
        dimensions.select(new String[] {"entryentity", "0"});
        dimensions.ok();
        OperationResult saved = form.invokeOperation("save");

        assertTrue(saved.isSuccess());
        // Reloads from storage, so the assertions check what save wrote rather than the form's
        // model.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(saved.getSuccessPkIds().get(0), "pa_datasourceconfig");
        JSONObject params = JSON.parseObject(stored.getString("paramsrc_tag"));
        // The tag stores each picked record's id under its parameter's number, compared here with
        // the ids of the seeded rows.
        assertEquals(ConsoleValues.reference("epm_model", "J1EB"), params.getLong("system"));
        assertEquals(ConsoleValues.reference("epm_dataset", "J1DS"), params.getLong("dataset"));
        assertEquals("J1Entity", stored.getDynamicObjectCollection("entryentity").get(0).getString("dimensionnum"));
        form.close();
    }
}
