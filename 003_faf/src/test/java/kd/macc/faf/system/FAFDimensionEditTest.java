/*
 * Tests the pa_dimension form. One test builds a new dimension and checks that choosing bd_period
 * as its source fills the type field and the group type. It also checks that the field picker
 * appends periodyear after the number and name rows, and that the chosen group is saved. The other
 * test opens a dimension that a mapping uses as its source and checks that renaming it is refused.
 * The open helper passes the system for a new dimension, or the key of an existing one.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;

/** The dimension form: its source sets the group type, the display-field picker adds fields, a used dimension is locked. */
class FAFDimensionEditTest {

    @Test
    void configuresAPeriodDimensionWithItsDisplayFields() {
        ConsoleValues.load("""
                {"pa_anasystemsetting": [{"number": "J1DIM", "name": "维度体系"}],
                 "bd_period_type": [{"number": "j1dimpt", "name": "自然年"}]}""", null);
        HostView form = open(null);
        // The number is typed as J1Period but read back as j1period, so the form lower-cases it on
        // change.
        form.set("number", "J1Period", -1);
        form.set("name", "期间", -1);
        // Setting only the source fills typefield and grouptype; the test never sets either.
        form.set("dimensionsource", "bd_period", -1);
        assertEquals("j1period", form.getModel().getValue("number"));
        assertEquals("periodtype", form.getModel().getValue("typefield"));
        assertEquals("bd_period_type", form.getModel().getValue("grouptype"));

        // newentry on advcontoolbarap opens the pa_basepropertyref picker rather than adding a row
        // directly.
        form.itemClick("newentry", "advcontoolbarap");
        HostView picker = Host.get().current();
        assertEquals("pa_basepropertyref", picker.getEntityId());
        picker.select(new String[] {"FieldTree", "periodyear"});
        picker.ok();
        // The group is given by the number j1dimpt, which matches the loaded bd_period_type row
        // checked after the save.
        form.set("group", "j1dimpt", -1);
        OperationResult saved = form.invokeOperation("save");

        assertTrue(saved.isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(saved.getSuccessPkIds().get(0), "pa_dimension");
        // The number and name rows come before periodyear without the test adding them, so the
        // form supplies them and appends the picked field.
        assertEquals(List.of("number", "name", "periodyear"), stored.getDynamicObjectCollection("dimensionentryentity")
                .stream().map(row -> row.getString("fieldnumber")).collect(Collectors.toList()));
        assertEquals("j1dimpt", stored.getDynamicObject("group").getString("number"));
        form.close();
    }

    @Test
    void refusesToChangeADimensionThatIsUsed() {
        // j1used is the mapping's source dimension and j1other its target, so j1used counts as
        // referenced.
        ConsoleValues.load("""
                {"pa_anasystemsetting": [{"number": "J1USE", "name": "引用体系"}],
                 "pa_dimension": [{"number": "j1used", "name": "渠道", "system": "J1USE", "dimensiontype": "3"},
                                  {"number": "j1other", "name": "客户", "system": "J1USE", "dimensiontype": "3"}],
                 "pa_mappingrelationship": [{"number": "j1m", "name": "映射", "anasystem": "J1USE",
                                             "sourcedim": ["j1used"], "targetdim": ["j1other"]}]}""", null);
        HostView form = open(ConsoleValues.reference("pa_dimension", "j1used"));
        // Only the name changes, yet the save must fail with the referenced-dimension error.
        form.set("name", "销售渠道", -1);
        OperationResult refused = form.invokeOperation("save");

        assertFalse(refused.isSuccess());
        assertEquals("维度已被引用，不允许修改基本信息。", refused.getAllErrorInfo().get(0).getMessage());
        form.close();
    }

    private static HostView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pa_dimension");
        // A new dimension has no key, so it gets the J1DIM system as a custom parameter instead;
        // an existing one is opened by key.
        if (pk == null) {
            parameter.setCustomParam("system", ConsoleValues.reference("pa_anasystemsetting", "J1DIM"));
        } else {
            parameter.setPkId(pk);
        }
        return Host.get().open(parameter, null);
    }
}
