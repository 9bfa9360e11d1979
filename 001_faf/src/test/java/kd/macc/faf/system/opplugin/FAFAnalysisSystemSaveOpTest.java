/*
 * Saves analysis systems (pa_anasystemsetting) with and without the bytemplate operation variable
 * and checks what the template save creates. With bytemplate set to "true", the save fills the new
 * system with dimensions, measures, two sync schemes and a model whose forms are generated, and it
 * reports createTabelFlag in its interaction context. newSystem builds an unsaved system and, when
 * given an application entity, uses the faf application as its module range. newRow stores a plain
 * base-data row. count returns how many rows of an entity have a field equal to a key.
 */
package kd.macc.faf.system.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saving an analysis system through the operation "save" of pa_anasystemsetting, plain and by template. */
class FAFAnalysisSystemSaveOpTest {

    @Test
    void savesByTemplateThePresetObjectsAndTheModelsTables() {
        // A period type and an account table are stored before the template save runs.
        newRow("bd_period_type", "j1pt");
        newRow("bd_accounttable", "j1at");
        // The application numbered faf is looked up in bos_devportal_bizapp and becomes the
        // system's modulerange.
        DynamicObject system = newSystem("J1TPL", "bos_devportal_bizapp");

        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_anasystemsetting",
                new DynamicObject[] {system}, byTemplate());

        assertTrue(result.isSuccess(), () -> ModelRows.messages(result).toString());
        Object id = system.getPkValue();
        // Counting by the system field shows the template gave this system 18 dimensions.
        assertEquals(18, count("pa_dimension", "system", id));
        // The query sorts by number, so the five measures come back in alphabetical order.
        assertEquals(List.of("beginning_balance", "current_period", "ending_balance", "quarter_to_date", "year_to_date"),
                QueryServiceHelper.query("pa_measure", "number", new QFilter[] {new QFilter("system", "=", id)}, "number")
                        .stream().map(row -> row.getString("number")).collect(Collectors.toList()));
        assertEquals(2, count("pa_syncdataschema", "model", id));
        DynamicObject model = QueryServiceHelper.queryOne("pa_analysismodel", "id,tablenumber",
                new QFilter[] {new QFilter("analysis_system", "=", id)});
        // The table number is "dyn" plus the system number in lower case: J1TPL gives dynj1tpl,
        // whose forms are pa_dynj1tpl and pa_dynj1tpl_d.
        assertEquals("dynj1tpl", model.getString("tablenumber"));
        assertTrue(MetadataDao.checkNumber("pa_dynj1tpl") && MetadataDao.checkNumber("pa_dynj1tpl_d"));
        // The flag is compared as the string "true".
        assertEquals("true", result.getInteractionContext().getCustShowParameter().get("createTabelFlag"));
    }

    /** A number that breaks the pattern is refused; a template without an application builds its sync schemes without one. */
    @Test
    void refusesABadNumberAndBuildsATemplateWithoutAnApplication() {
        // 1j1bad starts with a digit, which breaks the number rule. Only that one rule's message
        // is expected.
        OperationResult refused = OperationServiceHelper.executeOperate("save", "pa_anasystemsetting",
                new DynamicObject[] {newSystem("1j1bad", null)}, OperateOption.create());
        assertFalse(refused.isSuccess());
        assertEquals(List.of("编码必须由字母、下划线或数字组成，但第一个字符必须为字母，且总长度在19个字符以内"), ModelRows.messages(refused));

        // without an application the template's sync schemes are built with none
        DynamicObject noApp = newSystem("J1NOAPP", null);
        OperationResult saved = OperationServiceHelper.executeOperate("save", "pa_anasystemsetting",
                new DynamicObject[] {noApp}, byTemplate());
        assertTrue(saved.isSuccess(), () -> ModelRows.messages(saved).toString());
        List<DynamicObject> schemes = QueryServiceHelper.query("pa_syncdataschema", "bizapp",
                new QFilter[] {new QFilter("model", "=", noApp.getPkValue())});
        assertEquals(2, schemes.size());
        // getLong reads the schemes' unset bizapp reference as 0.
        assertTrue(schemes.stream().allMatch(scheme -> scheme.getLong("bizapp") == 0L));
    }

    private static OperateOption byTemplate() {
        OperateOption option = OperateOption.create();
        // The variable is passed as the string "true". The plain save uses an option without it.
        option.setVariableValue("bytemplate", "true");
        return option;
    }

    private static DynamicObject newSystem(String number, String appEntity) {
        DynamicObject system = BusinessDataServiceHelper.newDynamicObject("pa_anasystemsetting");
        system.set("number", number);
        system.set("name", number + "体系");
        if (appEntity != null) {
            // Only the id, number and name of the application numbered faf are loaded.
            system.set("modulerange", BusinessDataServiceHelper.loadSingle(appEntity, "id,number,name",
                    new QFilter[] {new QFilter("number", "=", "faf")}));
        }
        return system;
    }

    private static void newRow(String entity, String number) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("number", number);
        row.set("name", number);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /**
     * Rows are counted by fetching their ids and taking the size of the list.
     */
    private static int count(String entity, String field, Object id) {
        return QueryServiceHelper.query(entity, "id", new QFilter[] {new QFilter(field, "=", id)}).size();
    }
}
