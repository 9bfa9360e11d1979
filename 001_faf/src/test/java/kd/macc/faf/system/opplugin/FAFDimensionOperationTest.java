/*
 * Runs analysis dimensions (pa_dimension) through the save and delete operations and checks the
 * rules they apply. Each test stores its own analysis system, builds dimensions with newDimension,
 * and inspects the result messages and the stored rows. The tests cover four cases: a valid
 * dimension keeps its display fields, a number already used by a measure of the same system is
 * refused, a preset dimension can't be deleted, and an enum dimension used by a model saves again.
 * Setup rows are written directly with SaveServiceHelper.save, while the step under test goes
 * through OperationServiceHelper.executeOperate.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saving and deleting analysis dimensions through the platform's operation "save"/"delete" of pa_dimension. */
class FAFDimensionOperationTest {

    /**
     * This is the expected message when a dimension's number matches a measure of its own system.
     */
    private static final String DUPLICATE_MEASURE_NUMBER = "编码与该体系下的度量编码重复，请重新填写。";
    /**
     * This is the expected message when deleting a dimension whose isdefault is true.
     */
    private static final String PRESET_NOT_DELETABLE = "预置维度不能被删除。";

    @Test
    void savesAValidDimensionWithItsDisplayFields() {
        DynamicObject system = newSystem("r1_sys_save");
        DynamicObject dimension = newDimension(system, "r1_channel", "渠道");

        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_dimension",
                new DynamicObject[] {dimension}, OperateOption.create());

        // The supplier builds the message text only when the assertion fails.
        assertTrue(result.isSuccess(), () -> ModelRows.messages(result).toString());
        assertEquals(1, result.getSuccessPkIds().size());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "pa_dimension");
        assertEquals("r1_channel", stored.getString("number"));
        assertEquals("渠道", stored.getString("name"));
        // Type "2" is the value newDimension sets, and the save keeps it.
        assertEquals("2", stored.getString("dimensiontype"));
        // isdefault was never set, so the stored dimension is not a preset one.
        assertFalse(stored.getBoolean("isdefault"));
        assertEquals(system.getPkValue(), stored.getDynamicObject("system").getPkValue());
        assertEquals("r1_sys_save", stored.getDynamicObject("system").getString("number"));
        DynamicObjectCollection fields = stored.getDynamicObjectCollection("dimensionentryentity");
        // The display fields come back in the order newDimension added them: number first, then
        // name.
        assertEquals(List.of("number", "name"),
                fields.stream().map(row -> row.getString("fieldnumber")).collect(Collectors.toList()));
        assertEquals(List.of("编码", "名称"),
                fields.stream().map(row -> row.getString("fieldname")).collect(Collectors.toList()));
    }

    /** A dimension may not take the number of a measure of its own analysis system; another system's measure doesn't matter. */
    @Test
    void refusesTheNumberOfAMeasureOfTheSameSystem() {
        DynamicObject system = newSystem("r1_sys_dup");
        DynamicObject otherSystem = newSystem("r1_sys_other");
        // Only system has a measure numbered r1_amount; otherSystem has none.
        newMeasure(system, "r1_amount");

        DynamicObject clashing = newDimension(system, "r1_amount", "金额");
        DynamicObject elsewhere = newDimension(otherSystem, "r1_amount", "金额");
        // Both dimensions go in one batch. Refusing one doesn't block the other, which is why one
        // saved key comes back alongside one message.
        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_dimension",
                new DynamicObject[] {clashing, elsewhere}, OperateOption.create());

        assertFalse(result.isSuccess());
        assertEquals(List.of(DUPLICATE_MEASURE_NUMBER), ModelRows.messages(result));
        assertFalse(exists("r1_amount", system));
        // The same number is accepted in another system, so the check is limited to the
        // dimension's own system.
        assertTrue(exists("r1_amount", otherSystem));
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    void refusesToDeleteAPresetDimension() {
        DynamicObject system = newSystem("r1_sys_del");
        DynamicObject preset = newDimension(system, "r1_org", "组织");
        // isdefault marks the dimension as preset. It is stored directly, before the delete
        // operation runs.
        preset.set("isdefault", true);
        SaveServiceHelper.save(new DynamicObject[] {preset});
        // The dimension is reloaded so that the delete works on the stored row.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(preset.getPkValue(), "pa_dimension");

        OperationResult result = OperationServiceHelper.executeOperate("delete", "pa_dimension",
                new DynamicObject[] {stored}, OperateOption.create());

        assertFalse(result.isSuccess());
        assertEquals(List.of(PRESET_NOT_DELETABLE), ModelRows.messages(result));
        // No key was deleted in this batch.
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(exists("r1_org", system));
    }

    /** An enum dimension that a model with its data table uses saves again unchanged, though an option has no title. */
    @Test
    void savesAReferencedEnumDimensionAgain() {
        DynamicObject dimension = newDimension(newSystem("r1_sys_enum"), "r1_level", "等级");
        // This makes the dimension type "6" with one option that has the value A but no title.
        dimension.set("dimensiontype", "6");
        dimension.getDynamicObjectCollection("entryentityenums").addNew().set("value", "A");
        SaveServiceHelper.save(new DynamicObject[] {dimension});
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("pa_analysismodel");
        // A model with a table number whose dimension entry holds this dimension is what makes the
        // dimension referenced. Only these two fields are set.
        model.set("tablenumber", "r1level");
        model.getDynamicObjectCollection("dimension_entry").addNew().set("dimension", dimension);
        SaveServiceHelper.save(new DynamicObject[] {model});

        // The dimension is reloaded and saved again without changes, and the save is expected to
        // succeed even though the option has no title.
        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_dimension",
                new DynamicObject[] {BusinessDataServiceHelper.loadSingle(dimension.getPkValue(), "pa_dimension")}, OperateOption.create());

        assertTrue(result.isSuccess(), () -> ModelRows.messages(result).toString());
    }

    private static DynamicObject newSystem(String number) {
        DynamicObject system = BusinessDataServiceHelper.newDynamicObject("pa_anasystemsetting");
        system.set("number", number);
        system.set("name", number);
        SaveServiceHelper.save(new DynamicObject[] {system});
        // The saved system is reloaded so callers get the stored row with its key.
        return BusinessDataServiceHelper.loadSingle(system.getPkValue(), "pa_anasystemsetting");
    }

    private static void newMeasure(DynamicObject system, String number) {
        DynamicObject measure = BusinessDataServiceHelper.newDynamicObject("pa_measure");
        measure.set("number", number);
        measure.set("name", number);
        measure.set("system", system);
        SaveServiceHelper.save(new DynamicObject[] {measure});
    }

    /** An assistant-data dimension with the display fields number and name, as the dimension form fills it. */
    private static DynamicObject newDimension(DynamicObject system, String number, String name) {
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
        dimension.set("number", number);
        dimension.set("name", name);
        dimension.set("system", system);
        // The type is "2" unless a test overwrites it.
        dimension.set("dimensiontype", "2");
        // The display fields are added in the order number, then name, which the save test expects
        // to get back.
        DynamicObjectCollection fields = dimension.getDynamicObjectCollection("dimensionentryentity");
        DynamicObject numberField = fields.addNew();
        numberField.set("fieldnumber", "number");
        numberField.set("fieldname", "编码");
        DynamicObject nameField = fields.addNew();
        nameField.set("fieldnumber", "name");
        nameField.set("fieldname", "名称");
        return dimension;
    }

    /**
     * Number and system are matched together, so the same number in another system doesn't count.
     */
    private static boolean exists(String number, DynamicObject system) {
        return QueryServiceHelper.exists("pa_dimension",
                new QFilter[] {new QFilter("number", "=", number), new QFilter("system", "=", system.getPkValue())});
    }
}
