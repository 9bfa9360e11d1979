/*
 * Tests export and import of an analysis system from the pa_anasystemsetting list. Each test loads
 * rows with ConsoleValues, then calls exportAndImport. That helper filters the list to one system
 * number, exports the system to a .dts file, uploads the file back to the list toolbar and returns
 * the last printed notification. A good import copies the system, its dimensions, enum entries and
 * measures under new ids and leaves the original in place. After a failed import only the rows
 * loaded before it remain.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;

/**
 * An analysis system exported from the systems' list to a .dts file and uploaded there again; an import that fails
 * removes what it saved.
 */
class FAFAnalysisSystemExImportPluginTest {

    /**
     * The whole class shares one Host, and its printed() and download() read the output of earlier
     * calls.
     */
    private static final Host HOST = Host.get();

    @Test
    void importsTheExportedSystemUnderNewIds() {
        ConsoleValues.load("""
                {"pa_anasystemsetting": [{"number": "J1EXP", "name": "导出体系"}],
                 "pa_dimension": [{"number": "j1exp_region", "name": "区域", "system": "J1EXP", "dimensiontype": "3"},
                                  {"number": "j1exp_product", "name": "产品", "system": "J1EXP", "dimensiontype": "6",
                                   "entryentityenums": [{"value": "a", "title": "A"}]}],
                 "pa_measure": [{"number": "j1exp_amount", "name": "金额", "system": "J1EXP"}]}""", null);
        Object original = ConsoleValues.reference("pa_anasystemsetting", "J1EXP");

        // The import keeps the number J1EXP, so two systems with that number exist afterwards.
        assertEquals("[tip] 导入成功", exportAndImport("J1EXP", "导出体系"));
        List<Object> systems = QueryServiceHelper.queryPrimaryKeys("pa_anasystemsetting",
                new QFilter[] {new QFilter("number", "=", "J1EXP")}, "id", -1);
        assertEquals(2, systems.size());
        // The query order is not relied on: whichever id is not the original is the imported copy.
        Object copy = systems.get(0).equals(original) ? systems.get(1) : systems.get(0);
        assertNotEquals(original, copy);
        // The copy's dimensions and measure are found by the copy's id, which shows the children
        // point at it. The product's enum value a survives the round trip.
        assertEquals(2, QueryServiceHelper.query("pa_dimension", "id", new QFilter[] {new QFilter("system", "=", copy)}).size());
        DynamicObject product = BusinessDataServiceHelper.loadSingle("pa_dimension", "id,entryentityenums.value",
                new QFilter[] {new QFilter("system", "=", copy), new QFilter("number", "=", "j1exp_product")});
        assertEquals("a", product.getDynamicObjectCollection("entryentityenums").get(0).getString("value"));
        assertEquals(1, QueryServiceHelper.query("pa_measure", "id", new QFilter[] {new QFilter("system", "=", copy)}).size());
    }

    /** A measure numbered like a dimension is refused on import: the system, the dimensions and the measure saved before go. */
    @Test
    void removesWhatAFailedImportSaved() {
        // The dimension amount and the measure amount share a number. volume is listed before
        // amount, and the counts below show that no second copy of it is left.
        ConsoleValues.load("""
                {"pa_anasystemsetting": [{"number": "J1BAD", "name": "坏体系"}],
                 "pa_dimension": [{"number": "amount", "name": "金额", "system": "J1BAD", "dimensiontype": "3"}],
                 "pa_measure": [{"number": "volume", "name": "数量", "system": "J1BAD"},
                                {"number": "amount", "name": "金额", "system": "J1BAD"}]}""", null);

        assertEquals("[error] 编码与该体系下的维度编码重复，请重新填写。度量amount[编码与该体系下的维度编码重复，请重新填写。]",
                exportAndImport("J1BAD", "坏体系"));
        // One row per number means only the loaded original remains, so the imported system,
        // dimension and measure were all removed.
        assertEquals(1, QueryServiceHelper.query("pa_anasystemsetting", "id", new QFilter[] {new QFilter("number", "=", "J1BAD")}).size());
        assertEquals(1, QueryServiceHelper.query("pa_dimension", "id", new QFilter[] {new QFilter("number", "=", "amount")}).size());
        assertEquals(1, QueryServiceHelper.query("pa_measure", "id", new QFilter[] {new QFilter("number", "=", "volume")}).size());
    }

    /**
     * In the systems' list: the system selected, exported (sysexport downloads its .dts), the file uploaded to the
     * toolbar; the notification the upload showed.
     */
    private static String exportAndImport(String number, String name) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("pa_anasystemsetting");
        // Filtering to the one number makes the wanted system row 0 of the list.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("number", "=", number));
        HostView list = HOST.open(parameter, null);
        list.select(new String[] {"0"});
        list.invokeOperation("sysexport");
        // The export file is looked up by the name export_sys-number-name.dts, for example
        // export_sys-J1EXP-导出体系.dts.
        list.upload("toolbarap", HOST.download("export_sys-" + number + "-" + name + ".dts"));
        // The last printed line is read after the upload, so it is the import's own tip or error.
        // The list is closed only after it is read.
        String shown = HOST.printed().get(HOST.printed().size() - 1);
        list.close();
        return shown;
    }
}
