/*
 * Tests the aggregation attribute dialog, opened with an entityName custom parameter that is
 * either a show class name or an entity id. The helper builds the show parameter for both tests.
 * The first test picks a row and reads the returned collection. The second reads the fields
 * offered for an entity, then expects a class name that resolves to nothing to throw on open.
 */
package kd.macc.faf.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;

/** Choosing attributes: those a show class offers (the period's year and quarter) or an entity's fields. */
class FAFAggregationAttributeFormPluginTest {

    @Test
    void returnsTheChosenPeriodAttributes() {
        HostView dialog = Host.get().open(parameter(FAFPeriodAttributeShow.class.getName()), null);
        DynamicObjectCollection offered = dialog.getModel().getEntryEntity("entryentity");
        // The order is checked because row 1, selected below, must be the yquarter row.
        assertEquals(List.of("year", "yquarter"), offered.stream().map(row -> row.getString("shownumber")).collect(Collectors.toList()));

        // Only row 1 is selected, so the returned collection holds the quarter attribute alone.
        dialog.select(new String[] {"entryentity", "1"});
        dialog.click("btnok");

        assertTrue(dialog.isClosed());
        // The closed dialog hands back the chosen rows, carrying the offered row's showname and
        // showdatatype.
        DynamicObjectCollection chosen = (DynamicObjectCollection) dialog.returnedData();
        assertEquals(1, chosen.size());
        DynamicObject quarter = chosen.get(0);
        assertEquals("年季", quarter.getString("showname"));
        assertEquals("3", quarter.getString("showdatatype"));
    }

    @Test
    void offersAnEntitysFieldsAndRefusesAnUnknownShowClass() {
        HostView dialog = Host.get().open(parameter("bd_accountview"), null);
        List<String> offered = dialog.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("shownumber")).collect(Collectors.toList());
        // containsAll rather than equality, since the entity may offer more fields; on failure,
        // the supplier prints the whole list. accounttable.number shows that a field of a
        // referenced entity is offered under a dotted path.
        assertTrue(offered.containsAll(List.of("number", "name", "accounttable", "accounttable.number")), offered::toString);
        dialog.close();

        // The failure comes from opening the dialog itself, and its message names
        // CustomShowFieldInterface.
        KDBizException unknown = assertThrows(KDBizException.class,
                () -> Host.get().open(parameter("kd.macc.faf.designer.NoSuchShow"), null));
        assertEquals("参数CustomShowFieldInterface需为继承CustomShowFieldInterface的代理类全类名", unknown.getMessage());
    }

    /**
     * Every dialog in this class is pa_aggregationattribute; only entityName varies.
     */
    private static FormShowParameter parameter(String entityName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pa_aggregationattribute");
        parameter.setCustomParam("entityName", entityName);
        return parameter;
    }
}
